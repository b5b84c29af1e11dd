/*
 * Turns a free-text list of names into distinct trimmed names, then clones a template item once
 * per name. names validates the input and produces the list that create consumes. create uses copy
 * so each new item holds freshly built Rule objects rather than the template's own.
 */
package cn.ixdalin.lifecalendar;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Batch {
    public static List<String> names(String value) {
        // LinkedHashSet drops repeats after trimming and keeps first-seen order, e.g. "x; y; x"
        // gives [x, y].
        Set<String> names = new LinkedHashSet<>();
        // Runs of CR, LF and ASCII or full-width commas and semicolons count as one separator; a
        // leading separator still yields an empty piece, skipped below.
        for (String piece : value.split("[\\r\\n,，;；]+")) {
            String name = piece.trim();
            if (name.isEmpty()) continue;
            // length counts UTF-16 units, so a character outside the BMP uses two of the 80.
            if (name.length() > 80) throw new IllegalArgumentException("每个名称最多80个字");
            names.add(name);
        }
        if (names.isEmpty()) throw new IllegalArgumentException("请填写至少一个名称");
        // The cap counts distinct names, so 150 copies of one name pass.
        if (names.size() > 100) throw new IllegalArgumentException("每次最多添加100项");
        return new ArrayList<>(names);
    }

    public static Model.Rule copy(Model.Rule source) {
        Model.Rule copied = new Model.Rule();
        copied.start = source.start;
        copied.on = source.on;
        copied.off = source.off;
        copied.every = source.every;
        copied.onUnit = source.onUnit;
        copied.offUnit = source.offUnit;
        copied.loop = source.loop;
        copied.extend = source.extend;
        return copied;
    }

    public static List<Model.Item> create(Model.Item template, List<String> names) {
        List<Model.Item> items = new ArrayList<>();
        for (String name : names) {
            Model.Item item = new Model.Item();
            item.name = name;
            item.kind = template.kind;
            item.category = template.category;
            item.due = template.due;
            item.repeatDays = template.repeatDays;
            item.fromCompletion = template.fromCompletion;
            item.keepOverdue = template.keepOverdue;
            for (Model.Rule rule : template.rules) item.rules.add(copy(rule));
            items.add(item);
        }
        return items;
    }
}
