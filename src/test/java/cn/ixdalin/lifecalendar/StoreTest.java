/*
 * Checks the JSON store: an encode and decode round trip that must keep every field, a list of
 * altered documents that decoding must reject, category renaming and removal that carry through to
 * items, and saving that notifies listeners and can be read back by a new Store. Items come from
 * full(), which sets every field away from its default, so a field dropped on either side shows up
 * in the comparisons.
 */
package cn.ixdalin.lifecalendar;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static cn.ixdalin.lifecalendar.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static final LocalDate DAY = LocalDate.of(2026, 3, 1);

    /**
     * The two entries cover both entry shapes: a done entry completed one day later, and an
     * extended miss without a completion date.
     */
    private static Model.Item full() {
        Model.Item item = Host.item(Model.SUPPLEMENT, "Vitamin", DAY);
        item.category = "Health"; item.archived = true; item.keepOverdue = true; item.repeatDays = 3; item.fromCompletion = false;
        Model.Rule rule = item.rules.get(0);
        rule.on = 2; rule.off = 0; rule.every = 3; rule.onUnit = "months"; rule.loop = false; rule.extend = true;
        Model.record(item, DAY, Model.DONE, false, DAY.plusDays(1));
        Model.record(item, DAY.plusDays(3), Model.MISSED, true, null);
        return item;
    }

    @Test public void encodeThenDecodeKeepsEveryField() throws Exception {
        // Categories Work and a blank one go in; decoding drops the blank and adds Health, the
        // item's category, after the listed ones. offUnit was never set and comes back as days.
        String json = Store.encode(Collections.singletonList(full()), Arrays.asList("Work", ""));
        Model.Item item = Store.decode(json).get(0), expected = full();
        assertEquals(Arrays.asList(expected.name, expected.category, expected.kind, true, true, DAY, 3, false),
                Arrays.asList(item.name, item.category, item.kind, item.archived, item.keepOverdue, item.due, item.repeatDays, item.fromCompletion));
        Model.Rule rule = item.rules.get(0);
        assertEquals(Arrays.asList(DAY, 2, 0, 3, "months", "days", false, true),
                Arrays.asList(rule.start, rule.on, rule.off, rule.every, rule.onUnit, rule.offUnit, rule.loop, rule.extend));
        assertEquals(DAY.plusDays(1), item.entries.get(0).completedOn);
        assertTrue(item.entries.get(1).extend);
        assertNull(item.entries.get(1).completedOn);
        assertEquals(Arrays.asList("Work", "Health"), Store.decodeCategories(json));
    }

    /**
     * Lets each case be a lambda that throws org.json's checked JSONException.
     */
    interface Change { void apply(JSONObject root) throws Exception; }

    /**
     * Each case starts from a valid two-item document, alters it, and expects decodeCategories to
     * throw, so that call has to validate the whole document and not only its category list; the
     * document text serves as the failure message.
     */
    private static void refused(Change change) throws Exception {
        JSONObject root = new JSONObject(Store.encode(Arrays.asList(full(), Host.item(Model.TASK, "Cat food", DAY))));
        change.apply(root);
        assertThrows(root.toString(), Exception.class, () -> Store.decodeCategories(root.toString()));
    }

    private static JSONObject item(JSONObject root, int index) { return root.optJSONArray("items").optJSONObject(index); }

    /**
     * The cases in order: a wrong format tag, version 2, a second item reusing the first id, an
     * unknown kind, no rules, a rule with on 0, an entry repeating the other entry's date, a done
     * entry with a null completedOn, a task due in 1999, and a blank category.
     */
    @Test public void decodeRefusesWhatItCannotTrust() throws Exception {
        refused(root -> root.put("format", "other"));
        refused(root -> root.put("version", 2));
        refused(root -> item(root, 1).put("id", item(root, 0).optString("id")));
        refused(root -> item(root, 0).put("kind", "habit"));
        refused(root -> item(root, 0).put("rules", new JSONArray()));
        refused(root -> item(root, 0).optJSONArray("rules").optJSONObject(0).put("on", 0));
        refused(root -> item(root, 0).optJSONArray("entries").optJSONObject(1).put("date", DAY.toString()));
        refused(root -> item(root, 0).optJSONArray("entries").optJSONObject(0).put("completedOn", JSONObject.NULL));
        refused(root -> item(root, 1).put("due", "1999-12-31"));
        refused(root -> root.put("categories", new JSONArray().put(" ")));
    }

    /**
     * Renaming keeps the category's place in the list and rewrites the items using it; removing
     * leaves those items with an empty category.
     */
    @Test public void categoriesRenameAndRemoveAlongWithTheirItems() throws Exception {
        Store store = Host.store();
        store.items.add(full());
        store.categories.addAll(Arrays.asList("Work", "Health"));
        store.renameCategory("Health", "Body");
        assertEquals(Arrays.asList("Work", "Body"), store.categories);
        assertEquals("Body", store.items.get(0).category);
        store.removeCategory("Body");
        assertEquals(Collections.singletonList("Work"), store.categories);
        assertEquals("", store.items.get(0).category);
    }

    /**
     * The listener receives the very store that saved, and a Store built afresh from the app
     * context must encode identically, which shows that save persisted both items and categories.
     */
    @Test public void saveThenANewStoreReadsTheSameAndListenersHear() throws Exception {
        Store store = Host.store();
        store.items.add(full());
        store.categories.add("Work");
        Store[] heard = new Store[1];
        Store.Listener listener = saved -> heard[0] = saved;
        Store.listen(listener);
        store.save();
        Store.unlisten(listener);
        assertEquals(store, heard[0]);
        Store read = new Store(app());
        assertEquals(store.encode(), read.encode());
    }
}
