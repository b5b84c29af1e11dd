/*
 * Handles a widget tap: it opens the home screen or applies the record action carried by the
 * intent, shows a toast if either step throws, and in every case refreshes the widgets and
 * finishes.
 */
package cn.ixdalin.lifecalendar;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public final class WidgetActionActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The openHome extra is checked first, so it wins even when the action is also
            // WIDGET_RECORD.
            if (getIntent().getBooleanExtra("openHome", false)) {
                startActivity(TodayWidget.homeIntent(this));
            } else if ("cn.ixdalin.lifecalendar.WIDGET_RECORD".equals(getIntent().getAction())) {
                TodayWidget.applyAction(this, getIntent());
            }
        } catch (Exception ignored) {
            Toast.makeText(this, I18n.s(this, R.string.save_failed), Toast.LENGTH_LONG).show();
        } finally {
            // Runs after success or failure, so widgets are redrawn and the activity closes either
            // way.
            TodayWidget.updateAll(this);
            finish();
        }
    }
}
