/*
 * Supplies a collection widget's rows. The factory caches the active items and the date they were
 * computed for, and refreshes both in onDataSetChanged. It then builds each row and its stable id
 * from that cached list through TodayWidget.
 */
package cn.ixdalin.lifecalendar;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** TodayWidget's row source before Android 12; later versions take the rows inline. */
public final class WidgetListService extends RemoteViewsService {
    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new RemoteViewsFactory() {
            private List<Model.Item> items = new ArrayList<>();
            // Kept alongside the list so that rows are drawn for the same day they were selected
            // for, even past midnight, until the next refresh.
            private LocalDate today = LocalDate.now();

            @Override public void onCreate() {}

            @Override public void onDataSetChanged() {
                today = LocalDate.now();
                // A store that fails to read lists nothing; the widget's summary shows the error.
                try { items = TodayWidget.activeItems(WidgetListService.this, today); }
                catch (Exception e) { items = new ArrayList<>(); }
            }

            @Override public void onDestroy() {}
            @Override public int getCount() { return items.size(); }
            @Override public RemoteViews getViewAt(int position) {
                return TodayWidget.itemView(WidgetListService.this, items.get(position), today);
            }
            @Override public RemoteViews getLoadingView() { return null; }
            @Override public int getViewTypeCount() { return 1; }
            // Ids come from the item id, so with hasStableIds the host can keep rows matched
            // across refreshes.
            @Override public long getItemId(int position) { return TodayWidget.stableId(items.get(position).id); }
            @Override public boolean hasStableIds() { return true; }
        };
    }
}
