/*
 * Works out what each tracked item shows on a calendar day. An entry recorded for a date always
 * wins. Otherwise phase walks a supplement's rule cycles and taskDate walks a task's done entries
 * forward. state combines these into a status string, which label and symbol turn into display
 * text.
 */
package cn.ixdalin.lifecalendar;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public final class Model {
    public static final String TASK = "task", SUPPLEMENT = "supplement", LOG = "log";
    public static final String DONE = "done", MISSED = "missed";

    /**
     * kind decides what state reads: due, repeatDays and fromCompletion for tasks, and rules for
     * supplements. Written through record, entries holds at most one entry per date, sorted by
     * date.
     */
    public static class Item {
        public String id = UUID.randomUUID().toString(), name = "", category = "", kind = SUPPLEMENT;
        public boolean keepOverdue = false, archived = false;
        public LocalDate due = LocalDate.now();
        public int repeatDays = 0;
        public boolean fromCompletion = true;
        public List<Rule> rules = new ArrayList<>();
        public List<Entry> entries = new ArrayList<>();
    }
    /**
     * on and off are lengths in onUnit and offUnit, where only "months" differs from days. every
     * spaces the scheduled days inside the active span, so every=2 marks days 0, 2, 4 from the
     * cycle start.
     */
    public static class Rule {
        public LocalDate start = LocalDate.now();
        public int on = 60, off = 15, every = 1;
        public String onUnit = "days", offUnit = "days";
        public boolean loop = true, extend = false;
    }
    public static class Entry {
        public LocalDate date, completedOn; public String status; public boolean extend;
        public Entry(LocalDate d, String s, boolean e, LocalDate c){date=d;status=s;extend=e;completedOn=c;}
    }
    public static class Phase {
        public String type = "none"; public LocalDate cycleStart,end,nextStart; public boolean scheduled,defaultExtend;
    }

    public static Entry entry(Item item, LocalDate date){for(Entry entry:item.entries)if(entry.date.equals(date))return entry;return null;}
    /**
     * Returns the latest completion among done entries, ignoring any completed after through, or
     * null when none qualify.
     */
    public static LocalDate lastDone(Item item, LocalDate through){
        return item.entries.stream()
                .filter(entry->DONE.equals(entry.status)&&entry.completedOn!=null&&!entry.completedOn.isAfter(through))
                .map(entry->entry.completedOn).max(LocalDate::compareTo).orElse(null);
    }
    /**
     * Any entry on the same date is replaced, so a null status just clears that day.
     */
    public static void record(Item item, LocalDate date, String status, boolean extend, LocalDate completedOn){item.entries.removeIf(entry->entry.date.equals(date));if(status!=null)item.entries.add(new Entry(date,status,extend,completedOn));item.entries.sort(Comparator.comparing(entry->entry.date));}
    public static LocalDate add(LocalDate date,int amount,String unit){return "months".equals(unit)?date.plusMonths(amount):date.plusDays(amount);}
    public static Rule ruleAt(Item item,LocalDate date){return item.rules.stream().filter(rule->!rule.start.isAfter(date)).max(Comparator.comparing(rule->rule.start)).orElse(null);}
    public static Phase phase(Item item, LocalDate date){
        Phase p=new Phase(); Rule rule=ruleAt(item,date); if(rule==null)return p; LocalDate cycle=rule.start;
        // 标记为顺延的漏服记录会把本轮服用期往后推一个间隔
        List<Entry> missed=item.entries.stream().filter(e->MISSED.equals(e.status)&&e.extend).sorted(Comparator.comparing(e->e.date)).collect(Collectors.toList());
        // ruleAt only returns rules starting on or before date, so this loop runs at least once.
        // Example: start day 0, on 60 days, off 15, every 1, one extended miss on day 10. The
        // active span then ends on day 61, so day 61 is pause and day 76 starts the next cycle.
        while(!cycle.isAfter(date)){LocalDate active=add(cycle,rule.on,rule.onUnit);for(Entry entry:missed)if(!entry.date.isBefore(cycle)&&entry.date.isBefore(active)&&ChronoUnit.DAYS.between(cycle,entry.date)%rule.every==0)active=active.plusDays(rule.every);LocalDate next=add(active,rule.off,rule.offUnit);p.cycleStart=cycle;p.end=active;p.nextStart=rule.loop?next:null;p.defaultExtend=rule.extend;if(date.isBefore(active)){p.type="active";p.scheduled=ChronoUnit.DAYS.between(cycle,date)%rule.every==0;return p;}if(date.isBefore(next)){p.type="pause";return p;}if(!rule.loop){p.type="ended";return p;}cycle=next;}
        return p;
    }
    /**
     * Example: due day 0, repeatDays 7, done on day 0 but completed on day 2, today day 5. With
     * fromCompletion it returns day 9, otherwise day 7.
     */
    public static LocalDate taskDate(Item item, LocalDate today){LocalDate date=item.due;if(item.repeatDays<=0)return date;for(int i=0;i<50000;i++){Entry entry=entry(item,date);if(entry==null||!DONE.equals(entry.status))return date;LocalDate base=item.fromCompletion?entry.completedOn:date;LocalDate next=base.plusDays(item.repeatDays);if(next.isAfter(today))return next;date=next;}throw new IllegalStateException("重复记录过多");}
    public static String state(Item item, LocalDate date, LocalDate today){
        Entry entry=entry(item,date); if(entry!=null)return entry.status;
        // Ended days and unscheduled active days give "none". A past scheduled day with no entry
        // is "unknown".
        if(SUPPLEMENT.equals(item.kind)){Phase phase=phase(item,date);if("pause".equals(phase.type))return"pause";if(!phase.scheduled)return"none";if(date.isBefore(today))return"unknown";return date.equals(today)?"pending":"planned";}
        // Passing date as today makes a task occupy only the date its walk stops on.
        if(TASK.equals(item.kind))return date.equals(taskDate(item,date))?(date.isBefore(today)?"overdue":"pending"):"none";
        return"none";
    }
    public static boolean isOccurrence(String s){return !"none".equals(s)&& !"pause".equals(s);}
    /**
     * Missed and overdue share one label. Any other string maps to empty text, as in symbol.
     */
    public static String label(String s){switch(s){case"done":return"已完成";case"missed":return"未完成";case"pause":return"暂停";case"unknown":return"未确认";case"pending":return"待记录";case"planned":return"计划";case"overdue":return"未完成";default:return"";}}
    public static String symbol(String s){switch(s){case"done":return"✓";case"missed":return"×";case"pause":return"—";case"unknown":return"?";case"pending":case"planned":return"○";case"overdue":return"!";default:return"";}}
}
