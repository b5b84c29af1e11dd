/*
 * Persists all items and the category list as one JSON document written through an AtomicFile, and
 * validates the same format when loading or importing. The constructor decodes the file if it
 * exists. Callers then change the public items and categories lists and call save, which writes
 * the whole document and then notifies every registered listener. encode and decode are static so
 * backups can use them without a Store. decode rejects the entire document at the first invalid
 * value instead of skipping bad records.
 */
package cn.ixdalin.lifecalendar;

import android.content.Context;
import android.util.AtomicFile;

import cn.ixdalin.lifecalendar.Model.Entry;
import cn.ixdalin.lifecalendar.Model.Item;
import cn.ixdalin.lifecalendar.Model.Rule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
	interface Listener { void changed(Store store); }
	/**
	 * Static and copy-on-write, so listeners are shared by every Store and may unlisten while
	 * changed() is being delivered.
	 */
	private static final Set<Listener> listeners = new CopyOnWriteArraySet<>();
	static void listen(Listener listener) { listeners.add(listener); }
	static void unlisten(Listener listener) { listeners.remove(listener); }
	private final AtomicFile file;
	public List<Item> items = new ArrayList<>();
	public List<String> categories = new ArrayList<>();
	public Store(Context context) throws Exception {
		file = new AtomicFile(new File(context.getFilesDir(), "life-calendar-v1.json"));
		// If the file is absent both lists stay empty; a decode failure is thrown from the
		// constructor.
		if (file.getBaseFile().exists()) { String source = new String(file.readFully(), StandardCharsets.UTF_8); items = decode(source); categories = decodeCategories(source, items); }
	}
	/**
	 * Linear scan by id; returns null when no item matches.
	 */
	public Item find(String id) { return items.stream().filter(i -> i.id.equals(id)).findFirst().orElse(null); }
	public synchronized void save() throws Exception {
		// Encoding happens before the file is opened, so a JSON error never leaves a write
		// half-started.
		byte[] bytes = encode(items, categories).getBytes(StandardCharsets.UTF_8);
		FileOutputStream out = null;
		try { out = file.startWrite(); out.write(bytes); file.finishWrite(out); }
		catch (Exception e) { if (out != null) file.failWrite(out); throw e; }
		for (Listener listener : listeners) listener.changed(this);
	}
	/**
	 * Exports with only the categories that the items themselves use.
	 */
	public static String encode(List<Item> items) throws JSONException { return encode(items, Collections.emptyList()); }
	public String encode() throws JSONException { return encode(items, categories); }
	public static String encode(List<Item> items, List<String> categories) throws JSONException {
		// categoryNames merges the stored list with the categories items use, so no item category
		// is missing from the array.
		JSONObject root = new JSONObject(); root.put("categories", new JSONArray(categoryNames(items, categories))); root.put("format", "ixdalin-life-calendar"); root.put("version", 1);
		JSONArray array = new JSONArray(); root.put("items", array);
		for (Item item : items) {
			JSONObject obj = new JSONObject(); array.put(obj); obj.put("id", item.id); obj.put("name", item.name); obj.put("kind", item.kind); obj.put("category", item.category); obj.put("archived", item.archived); obj.put("keepOverdue", item.keepOverdue); obj.put("due", item.due.toString()); obj.put("repeatDays", item.repeatDays); obj.put("fromCompletion", item.fromCompletion);
			JSONArray rules = new JSONArray(); obj.put("rules", rules);
			for (Rule r : item.rules) { JSONObject o = new JSONObject(); rules.put(o); o.put("start", r.start.toString()); o.put("on", r.on); o.put("off", r.off); o.put("onUnit", r.onUnit); o.put("offUnit", r.offUnit); o.put("every", r.every); o.put("loop", r.loop); o.put("extend", r.extend); }
			JSONArray entries = new JSONArray(); obj.put("entries", entries);
			// A missing completedOn is written as JSON null, which decode detects with isNull.
			for (Entry e : item.entries) { JSONObject o = new JSONObject(); entries.put(o); o.put("date", e.date.toString()); o.put("status", e.status); o.put("extend", e.extend); o.put("completedOn", e.completedOn == null ? JSONObject.NULL : e.completedOn.toString()); }
		}
		return root.toString(2);
	}
	public static List<Item> decode(String source) throws Exception {
		JSONObject root = new JSONObject(source);
		// A missing format or version key throws JSONException; any other format or version throws
		// IOException.
		if (!"ixdalin-life-calendar".equals(root.getString("format")) || root.getInt("version") != 1) throw new IOException("备份格式不支持");
		JSONArray array = root.getJSONArray("items"); if (array.length() > 1000) throw new IOException("事项数量超出限制");
		List<Item> result = new ArrayList<>(); Set<String> ids = new HashSet<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i); Item item = new Item();
			// The category is optional, trimmed, and at most 30 characters.
			item.id = o.getString("id"); item.name = o.getString("name"); item.kind = o.getString("kind"); item.category = o.optString("category", "").trim(); if (item.category.length() > 30) throw new IOException("Invalid category");
			// The id must be non-blank and unique in the document, the name non-blank and at most
			// 80 characters, and the kind one of the three listed values.
			if (item.id.trim().isEmpty() || !ids.add(item.id) || item.name.trim().isEmpty() || item.name.length() > 80 || !Arrays.asList("supplement", "task", "log").contains(item.kind)) throw new IOException("事项数据不完整");
			// Absent fromCompletion defaults to true; absent archived and keepOverdue default to
			// false, and repeatDays to 0.
			item.archived = o.optBoolean("archived"); item.keepOverdue = o.optBoolean("keepOverdue"); item.due = date(o.getString("due")); item.repeatDays = o.optInt("repeatDays"); item.fromCompletion = o.optBoolean("fromCompletion", true);
			if (item.repeatDays < 0 || item.repeatDays > 3660) throw new IOException("重复间隔无效");
			Set<LocalDate> starts = new HashSet<>(); JSONArray rules = o.getJSONArray("rules");
			// Each rule needs every field. Start dates must be unique within an item, on must be
			// 1..3660, off 0..3660, every 1..366, and each unit must be days or months.
			for (int j = 0; j < rules.length(); j++) { JSONObject v = rules.getJSONObject(j); Rule r = new Rule(); r.start = date(v.getString("start")); r.on = v.getInt("on"); r.off = v.getInt("off"); r.every = v.getInt("every"); r.onUnit = v.getString("onUnit"); r.offUnit = v.getString("offUnit"); r.loop = v.getBoolean("loop"); r.extend = v.getBoolean("extend"); if (!starts.add(r.start) || r.on < 1 || r.on > 3660 || r.off < 0 || r.off > 3660 || r.every < 1 || r.every > 366 || !Arrays.asList("days", "months").contains(r.onUnit) || !Arrays.asList("days", "months").contains(r.offUnit)) throw new IOException("周期规则无效"); item.rules.add(r); }
			if ("supplement".equals(item.kind) && item.rules.isEmpty()) throw new IOException("补剂缺少周期");
			Set<LocalDate> dates = new HashSet<>(); JSONArray entries = o.getJSONArray("entries");
			// Entry dates must be unique per item, status must be done or missed, and a done entry
			// must carry completedOn.
			for (int j = 0; j < entries.length(); j++) { JSONObject v = entries.getJSONObject(j); LocalDate date = date(v.getString("date")); String status = v.getString("status"); LocalDate completed = v.isNull("completedOn") ? null : date(v.getString("completedOn")); if (!dates.add(date) || !Arrays.asList("done", "missed").contains(status) || "done".equals(status) && completed == null) throw new IOException("记录无效"); item.entries.add(new Entry(date, status, v.optBoolean("extend"), completed)); }
			result.add(item);
		}
		return result;
	}
	/**
	 * Listed names come first, then item categories, with order of first appearance kept and
	 * empties dropped: list [A, B] with items using C and A yields [A, B, C].
	 */
	private static List<String> categoryNames(List<Item> items, List<String> categories) {
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (String name : categories) if (!name.isEmpty()) names.add(name);
		for (Item item : items) if (!item.category.isEmpty()) names.add(item.category);
		return new ArrayList<>(names);
	}
	public static List<String> decodeCategories(String source) throws Exception { return decodeCategories(source, decode(source)); }
	private static List<String> decodeCategories(String source, List<Item> items) throws Exception {
		// The array is optional; without it, category names come only from items.
		JSONArray array = new JSONObject(source).optJSONArray("categories");
		List<String> names = new ArrayList<>();
		if (array != null) {
			if (array.length() > 1000) throw new IOException("Too many categories");
			for (int i = 0; i < array.length(); i++) {
				String name = array.getString(i).trim();
				if (name.isEmpty() || name.length() > 30) throw new IOException("Invalid category");
				// Repeated names are dropped silently instead of rejected.
				if (!names.contains(name)) names.add(name);
			}
		}
		return categoryNames(items, names);
	}
	public void renameCategory(String before, String after) {
		int index = categories.indexOf(before);
		if (index >= 0) categories.set(index, after);
		// Only updates memory; save must be called to persist.
		for (Item item : items) if (before.equals(item.category)) item.category = after;
	}
	public void removeCategory(String name) {
		categories.remove(name);
		// Items in the removed category become uncategorized ("").
		for (Item item : items) if (name.equals(item.category)) item.category = "";
	}
	/**
	 * Parses ISO yyyy-MM-dd and throws on bad text or a year outside 2000..2100; decode lets
	 * either exception propagate.
	 */
	public static LocalDate date(String text) { LocalDate date = LocalDate.parse(text); if (date.getYear() < 2000 || date.getYear() > 2100) throw new IllegalArgumentException("日期须在2000至2100年"); return date; }
}
