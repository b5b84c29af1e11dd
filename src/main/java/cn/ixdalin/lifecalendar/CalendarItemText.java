/*
 * A TextView that paints its own single line without calling super.onDraw: the name, cut to fit
 * between the compound paddings and vertically centred, then an optional status drawable at the
 * right edge. setStatus installs the drawable as the right compound drawable so the view reserves
 * padding for it, and onDraw draws it by hand.
 */
package cn.ixdalin.lifecalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

final class CalendarItemText extends TextView {
    static final int NAME_SIZE_SP = 10;

    CalendarItemText(Context context) { super(context); }

    /**
     * Bounds must already be set (CalendarMark sets them in its constructor), since padding and
     * placement in onDraw both use them.
     */
    void setStatus(Drawable status) { setCompoundDrawables(null, null, status, null); }

    /**
     * Clamped so a view narrower than its paddings, or not yet laid out, gives 0 rather than a
     * negative width.
     */
    int nameWidth() { return Math.max(0, getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight()); }

    CharSequence visibleName() {
        CharSequence name = getText();
        CharSequence ellipsized = TextUtils.ellipsize(name, getPaint(), nameWidth(), TextUtils.TruncateAt.END);
        if (name.length() > 0) {
            // Uses the whole first code point, so a surrogate pair is never split.
            String first = name.subSequence(0, Character.charCount(Character.codePointAt(name, 0))).toString();
            // In a very narrow cell ellipsize can return only the ellipsis or nothing; if the
            // first character alone fits, it is shown instead.
            if (!ellipsized.toString().startsWith(first) && getPaint().measureText(first) <= nameWidth()) return first;
        }
        return ellipsized;
    }

    @Override protected void onDraw(Canvas canvas) {
        getPaint().setColor(getCurrentTextColor());
        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        float baseline = getPaddingTop()
                + (getHeight() - getPaddingTop() - getPaddingBottom() - metrics.ascent - metrics.descent) / 2f;
        int save = canvas.save();
        // The clip stops overlong text from running into the status area.
        canvas.clipRect(getCompoundPaddingLeft(), 0, getCompoundPaddingLeft() + nameWidth(), getHeight());
        canvas.drawText(visibleName().toString(), getCompoundPaddingLeft(), baseline, getPaint());
        canvas.restoreToCount(save);
        Drawable status = getCompoundDrawables()[2];
        if (status == null) return;
        save = canvas.save();
        // Right-aligned inside the right padding and vertically centred; the translate assumes the
        // drawable's bounds start at 0,0.
        canvas.translate(getWidth() - getPaddingRight() - status.getBounds().width(),
                (getHeight() - status.getBounds().height()) / 2f);
        status.draw(canvas);
        canvas.restoreToCount(save);
    }
}
