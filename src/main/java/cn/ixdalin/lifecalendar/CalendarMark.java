/*
 * A Drawable that paints one string centred in its bounds with a fixed colour and text size,
 * starting with bounds size wide and size + 2 tall so it can serve as a compound drawable without
 * further setup.
 */
package cn.ixdalin.lifecalendar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

final class CalendarMark extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String value;

    CalendarMark(String value, int color, int size) {
        this.value = value;
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        setBounds(0, 0, size, size + 2);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Subtracting half of ascent + descent from the vertical centre centres the glyph box, the
        // same method CalendarItemText uses.
        canvas.drawText(value, bounds.exactCenterX(), bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f, paint);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Only glyph pixels are painted and the rest stays transparent, hence TRANSLUCENT.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
