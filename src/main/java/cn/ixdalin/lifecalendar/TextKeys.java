/*
 * Maps a fixed Chinese UI text to its Android string resource ID, so code holding a literal
 * Chinese text can get the resource that other locales can replace. All work happens in one static
 * method that switches on the exact text and returns the matching `R.string` constant. It returns
 * 0 for null or for any text without a case. There is no state, so calls can come from any thread
 * in any order.
 */
package cn.ixdalin.lifecalendar;

/**
 * Final, package-private holder with one static method and no fields; there is nothing to
 * construct or configure before calling `find`.
 */
final class TextKeys {
    /**
     * Returns the `R.string` ID for `zh` only when `zh` equals one case label character for
     * character, else 0. Callers must treat 0 as "no resource" and not pass it to resource
     * lookups. Android's generated resource IDs are nonzero, so 0 cannot collide with a real
     * entry.
     */
    static int find(String zh) {
        // Needed because a `switch` on a null `String` throws `NullPointerException`; with this
        // guard, null gives the same 0 as an unknown text.
        if (zh == null) return 0;
        // A string `switch` compares `hashCode` and then `equals`, so matching is exact. It is
        // case-sensitive, with no trimming, no prefix or substring matching, and no normalisation
        // of full-width or half-width characters. Java rejects duplicate case constants at compile
        // time, so each text can appear in only one case.
        switch (zh) {
            case "\u9e3d\u4e86\u4e48":
                return R.string.app_name;
            case "\u9e3d\u4e86\u4e48 · \u4eca\u65e5\u6e05\u5355":
                return R.string.widget_name;
            case "\u4eca\u5929\u7684\u4e8b\u9879\uff0c\u70b9\u51fb\u8bb0\u5f55":
                return R.string.widget_description;
            // The whole mixed-script text is the key, including the spaces around the slash.
            // Passing only one half of it returns 0.
            case "\u8bed\u8a00 / Language":
                return R.string.language;
            case "\u8ddf\u968f\u7cfb\u7edf":
                return R.string.follow_system;
            // The escaped middle dot and the single spaces on both sides are part of the key. A
            // caller that joins the two halves with other spacing gets 0.
            case "\u65b0\u7248\u5df2\u4e0b\u8f7d \u00b7 \u70b9\u6b64\u5b89\u88c5":
                return R.string.update_downloaded;
            case "\u8bb0\u5f55\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6":
                return R.string.read_error_title;
            // The trailing newline belongs to the key, so the same sentence without `\n` returns
            // 0. Remove or add the newline at both the caller and this case, or the lookup fails.
            case "原文件已保留，请先不要卸载应用。\n":
                return R.string.read_error_body;
            case "关闭":
                return R.string.close;
            case "未能保存：":
                return R.string.save_failed;
            // The plus sign here is the full-width character followed by a space. This key is
            // distinct from the bare `添加` key further down, and each maps to its own resource.
            case "＋ 添加":
                return R.string.add_short;
            case "日历":
                return R.string.calendar;
            case "事项":
                return R.string.items;
            case "设置":
                return R.string.settings;
            case "今天":
                return R.string.today;
            // Single-character keys such as this one and the next two are matched whole. A longer
            // text that merely contains the character, such as a date label, returns 0.
            case "月":
                return R.string.month;
            case "周":
                return R.string.week;
            case "日":
                return R.string.day;
            case "全部事项":
                return R.string.all_items;
            // The legend key keeps its symbols and the runs of three spaces between entries.
            // Collapsing the spacing at the call site breaks the match.
            case "✓ 完成   × 未完成   ? 未确认   — 暂停   ○ 计划":
                return R.string.legend;
            case "从一件小事开始，点右上角添加。":
                return R.string.empty_start;
            case "这天没有安排，点击事项可补记生活记录。":
                return R.string.empty_day;
            case "之前没办完":
                return R.string.overdue_group;
            case "还没有记录":
                return R.string.no_records;
            // Distinct from the plain `暂停` status key and from `暂停时长`. Keys that share characters
            // never fall through to one another.
            case "计划暂停":
                return R.string.planned_pause;
            case "撤销":
                return R.string.undo;
            // Three related keys exist: this toggle label, the ` · 顺延` suffix and the bare `顺延`
            // word. Each must be passed exactly as written to reach its own resource.
            case "顺延 · 点此切换":
                return R.string.extend_toggle;
            case "不顺延 · 点此切换":
                return R.string.fixed_toggle;
            case "吃了":
                return R.string.taken;
            case "做了":
                return R.string.did_it;
            case "今天完成":
                return R.string.done_today;
            case "当天完成":
                return R.string.done_that_day;
            // Bare `完成` is a separate key from `今天完成`, `当天完成` and `已完成`. For example, `已完成`
            // reaches `status_done`, not `done`.
            case "完成":
                return R.string.done;
            case "没吃":
                return R.string.not_taken;
            // This key starts with a space, as a suffix meant to be appended after a name. The
            // caller must pass the fragment itself, with the leading space, not the name plus
            // suffix.
            case " · 已归档":
                return R.string.archived_suffix;
            case "补剂周期":
                return R.string.supplement_cycle;
            case "普通待办":
                return R.string.ordinary_task;
            case "生活记录":
                return R.string.life_log;
            case "详情":
                return R.string.details;
            case "记一次":
                return R.string.log_once;
            case "实际记录不能选未来日期":
                return R.string.no_future_log;
            case "添加补剂、待办或生活记录，慢慢建立自己的日历。":
                return R.string.empty_items;
            case "修改周期":
                return R.string.edit_cycle;
            case "不重复":
                return R.string.no_repeat;
            case "过期后继续在今天提示":
                return R.string.overdue_today;
            case "补记":
                return R.string.backfill;
            case "这天没有服用安排":
                return R.string.no_dose;
            case "请在待办的原定日期操作":
                return R.string.use_due_date;
            case "历史记录":
                return R.string.history;
            // Also a suffix fragment with a leading space. Passing `顺延` without the leading ` · `
            // selects the `extend` case instead.
            case " · 顺延":
                return R.string.extended_suffix;
            case "恢复事项":
                return R.string.restore_item;
            case "归档事项":
                return R.string.archive_item;
            case "恢复到日历？":
                return R.string.restore_question;
            case "归档后不再显示在今天，记录仍保留在事项详情。":
                return R.string.archive_explain;
            case "取消":
                return R.string.cancel;
            case "确定":
                return R.string.confirm;
            case "名称（可一次添加多项）":
                return R.string.names_label;
            case "批量名称":
                return R.string.batch_names;
            case "每行一项，也可用逗号分隔；本次共用下方设置。重复名称只保留一次。":
                return R.string.batch_help;
            case "记录方式":
                return R.string.choose_kind;
            case "补剂 · 按周期记录":
                return R.string.kind_supplement;
            case "待办 · 按日期办事":
                return R.string.kind_task;
            case "生活记录 · 上次是什么时候":
                return R.string.kind_log;
            // The example keys hold embedded `\n` separators between lines. The whole multi-line
            // text must match, not one example line.
            case "买猫粮\n预约清洁":
                return R.string.task_examples;
            case "换床单\n给猫剪指甲":
                return R.string.log_examples;
            case "原定日期":
                return R.string.due_label;
            case "重复间隔（天，0表示不重复）":
                return R.string.repeat_label;
            case "从实际完成日期起算下一次":
                return R.string.from_completion;
            case "过期后继续提示":
                return R.string.keep_overdue;
            case "发生时记一次，历史会自动出现在日历。":
                return R.string.log_explain;
            case "添加":
                return R.string.add;
            case "维生素\n鱼油\n镁":
                return R.string.supplement_examples;
            case "首次开始日期":
                return R.string.first_start;
            case "新周期生效日期":
                return R.string.new_cycle_date;
            case "从所选日期开始新周期；之前的规则和记录保留。":
                return R.string.cycle_change_help;
            case "服用时长":
                return R.string.on_duration;
            // Unit keys are single words. A formatted duration such as `5天` does not match here
            // and is covered only by the `%1$d天` template key.
            case "天":
                return R.string.days_unit;
            case "个日历月":
                return R.string.months_unit;
            case "暂停时长":
                return R.string.off_duration;
            case "每隔多少天执行一次（1表示每天）":
                return R.string.interval_label;
            case "暂停后开始下一轮":
                return R.string.loop_cycle;
            case "漏吃默认顺延（每次仍可修改）":
                return R.string.extend_default;
            case "填写时长后显示周期日期":
                return R.string.cycle_preview_hint;
            case "添加补剂":
                return R.string.add_supplement;
            case "保存":
                return R.string.save;
            case "新规则不能覆盖过去日期":
                return R.string.past_rule_error;
            case "所选日期已有记录，请从下一天开始新周期":
                return R.string.existing_record_error;
            case "事项已不存在":
                return R.string.item_missing;
            case "周期已保存":
                return R.string.cycle_saved;
            case "请检查输入：":
                return R.string.check_input;
            case "应用更新":
                return R.string.app_update;
            case "检查更新":
                return R.string.check_update;
            case "外观":
                return R.string.appearance;
            case "页面和小组件独立选色，不影响桌面图标。":
                return R.string.color_help;
            case "灰绿":
                return R.string.moss;
            case "雾蓝":
                return R.string.blue;
            case "灰紫":
                return R.string.purple;
            case "豆沙":
                return R.string.rose;
            case "燕麦":
                return R.string.apricot;
            case "暖灰":
                return R.string.graphite;
            case "自选颜色":
                return R.string.custom_color;
            case "数据保存在这台手机":
                return R.string.local_data;
            case "建议定期导出备份。卸载应用会删除本地记录。":
                return R.string.backup_help;
            case "导出备份":
                return R.string.export_backup;
            // The key ends with a hyphen and works as a prefix fragment. A full name with a date
            // or extension appended after it returns 0.
            case "鸽了么-":
                return R.string.backup_prefix;
            case "导入备份":
                return R.string.import_backup;
            case "每日提醒":
                return R.string.daily_reminder;
            case "暂未开启":
                return R.string.disabled;
            case "设置时间":
                return R.string.set_time;
            case "关闭提醒":
                return R.string.disable_reminder;
            case "节电模式可能推迟提醒，可在手机设置中允许本应用后台运行。":
                return R.string.battery_help;
            case "桌面组件":
                return R.string.widgets;
            case "添加到桌面":
                return R.string.add_widget;
            case "也可长按桌面空白处 → 小组件 → 鸽了么 · 今日清单。":
                return R.string.widget_help;
            case "组件已注册，尚未添加到桌面":
                return R.string.widget_registered;
            case "系统暂未识别组件，请确认使用最新安装包":
                return R.string.widget_unknown;
            case "节假日与调休":
                return R.string.holidays_title;
            // Long sentence keys match only when every character, including the full-width
            // punctuation and the quotation marks, is identical. Editing the wording at the call
            // site without editing this label makes the lookup return 0.
            case "已收录中国大陆2026年官方休班安排。“休”表示公布的假期，“班”表示周末补班；普通周末不额外标字。":
                return R.string.holidays_help;
            case "查看官方安排":
                return R.string.official_holidays;
            case "鸽了么 · 颜色预览":
                return R.string.color_preview;
            case "拖动选择颜色":
                return R.string.choose_color;
            case "明暗":
                return R.string.brightness;
            case "应用":
                return R.string.apply;
            case "桌面未接受添加请求，请从桌面小组件列表添加":
                return R.string.widget_rejected;
            case "当前桌面不支持直接添加，请长按桌面 → 小组件 → 鸽了么":
                return R.string.widget_manual;
            case "文件不可写":
                return R.string.file_write_error;
            case "备份已导出":
                return R.string.backup_exported;
            case "文件不可读":
                return R.string.file_read_error;
            case "备份超过10MB":
                return R.string.backup_too_large;
            // The full-width comma, semicolon and full stop here differ from their ASCII forms.
            // Typing ASCII punctuation at the caller breaks the match.
            case "将合并到当前记录。同名ID的已有事项会跳过，不覆盖；不同ID保留为独立事项。":
                return R.string.merge_help;
            case "合并":
                return R.string.merge;
            case "备份已合并":
                return R.string.backup_merged;
            case "操作未完成：":
                return R.string.operation_failed;
            case "‹ 返回鸽了么":
                return R.string.back_app;
            case "更新会保留事项和历史记录。首次更新时，手机可能需要您允许鸽了么安装更新。":
                return R.string.update_help;
            case "未允许安装，下载的更新已保留":
                return R.string.install_denied;
            case "检查是否有新版本":
                return R.string.check_new;
            case "立即更新":
                return R.string.update_now;
            case "安装更新":
                return R.string.install_update;
            case "重试":
                return R.string.retry;
            case "请在手机设置中允许鸽了么安装应用更新":
                return R.string.allow_install;
            case "鸽了么更新":
                return R.string.update_file;
            case "没有找到系统安装程序，更新文件已保留":
                return R.string.installer_missing;
            case "今天暂无安排 · 打开日历":
                return R.string.widget_empty;
            case "打开日历":
                return R.string.open_calendar;
            case "读取失败 · 打开应用检查":
                return R.string.widget_error;
            case "每日记录提醒":
                return R.string.notification_channel;
            case "今天的小事，记一下":
                return R.string.notification_title;
            case "打开鸽了么，记录今天的事项与生活。":
                return R.string.notification_body;
            case "更新信息与此应用不匹配":
                return R.string.update_mismatch;
            case "更新信息不完整":
                return R.string.update_incomplete;
            case "新版已下载，可直接安装":
                return R.string.update_ready;
            case "更新服务还未接通，当前无法在线检查。":
                return R.string.update_unconfigured;
            case "正在检查更新…":
                return R.string.checking;
            case "新版需要更高版本的安卓系统":
                return R.string.android_too_old;
            case "已经是最新版本":
                return R.string.up_to_date;
            case "旧的下载文件无法清理，请稍后重试":
                return R.string.cache_error;
            case "正在下载…":
                return R.string.downloading;
            case "安装包大小与发布信息不一致":
                return R.string.size_mismatch;
            case "下载不完整，请重试":
                return R.string.download_incomplete;
            case "无法保存更新文件":
                return R.string.update_save_error;
            case "下载完成，已核对安装包":
                return R.string.download_verified;
            case "无法创建更新目录":
                return R.string.update_dir_error;
            case "安装包大小校验失败":
                return R.string.size_error;
            case "安装包校验失败，请重新下载":
                return R.string.hash_error;
            case "安装包版本或应用标识不正确":
                return R.string.package_error;
            case "安装包签名不一致，已停止更新":
                return R.string.signature_error;
            case "无法核对签名":
                return R.string.signature_missing;
            case "更新地址必须使用 HTTPS":
                return R.string.https_required;
            case "更新地址跳转无效":
                return R.string.redirect_error;
            // Keys with format specifiers are templates. The caller must pass the unformatted
            // template and format the resulting resource afterwards. For example, `服务器返回 %1$d`
            // gives `server_status`, while the already formatted `服务器返回 404` gives 0.
            case "服务器返回 %1$d":
                return R.string.server_status;
            case "更新地址跳转过多":
                return R.string.redirect_many;
            case "更新信息过大":
                return R.string.metadata_large;
            case "网络超时，请稍后重试":
                return R.string.network_timeout;
            case "无法连接更新服务，请检查网络":
                return R.string.network_error;
            case "请稍后重试":
                return R.string.try_later;
            case "备份格式不支持":
                return R.string.backup_format;
            case "事项数量超出限制":
                return R.string.too_many_items;
            case "事项数据不完整":
                return R.string.item_invalid;
            case "重复间隔无效":
                return R.string.repeat_invalid;
            case "周期规则无效":
                return R.string.rule_invalid;
            case "补剂缺少周期":
                return R.string.cycle_missing;
            case "记录无效":
                return R.string.record_invalid;
            case "日期须在2000至2100年":
                return R.string.date_range;
            case "每个名称最多80个字":
                return R.string.name_length;
            case "请填写至少一个名称":
                return R.string.name_required;
            case "每次最多添加100项":
                return R.string.batch_limit;
            case "重复记录过多":
                return R.string.record_limit;
            case "已完成":
                return R.string.status_done;
            case "未完成":
                return R.string.not_completed;
            // `暂停` maps to the status resource. Any longer text containing it, such as a duration
            // label, needs its own case.
            case "暂停":
                return R.string.status_paused;
            case "未确认":
                return R.string.status_unknown;
            case "待记录":
                return R.string.status_pending;
            case "计划":
                return R.string.status_planned;
            case "元旦":
                return R.string.holiday_new_year;
            case "春节":
                return R.string.holiday_spring;
            case "清明节":
                return R.string.holiday_qingming;
            case "劳动节":
                return R.string.holiday_labor;
            case "端午节":
                return R.string.holiday_dragon;
            case "中秋节":
                return R.string.holiday_midautumn;
            case "国庆节":
                return R.string.holiday_national;
            // `班` and `休` are single-character badge keys. They are distinct from `调休补班`, which
            // has its own case.
            case "班":
                return R.string.badge_work;
            case "休":
                return R.string.badge_rest;
            case "调休补班":
                return R.string.makeup_workday;
            // Template key whose argument comes first. The `%1$s` placeholder is matched as
            // literal text, not as a pattern.
            case "%1$s假期":
                return R.string.holiday_detail;
            case "发现新版 %1$s · 查看更新":
                return R.string.update_banner;
            // The leading `+` is a plain ASCII plus here, not the full-width one used in the
            // add-button key.
            case "+%1$d项":
                return R.string.more_items;
            case "%1$d年休班表暂未收录":
                return R.string.holidays_unavailable;
            case "上次 %1$s · 距今 %2$d天":
                return R.string.last_done;
            case "原定 %1$s":
                return R.string.due_date;
            case "实际 %1$s完成":
                return R.string.completed_on;
            case "漏吃默认%1$s，记录后可切换":
                return R.string.missed_default;
            case "顺延":
                return R.string.extend;
            case "不顺延":
                return R.string.no_extend;
            case "已保存 · 本轮结束 %1$s · 下轮 %2$s":
                return R.string.saved_cycle;
            case "服用 %1$s，暂停 %2$s；每 %3$d 天一次":
                return R.string.cycle_summary;
            case "本轮结束 %1$s · 下轮 %2$s":
                return R.string.cycle_dates;
            case "每%1$d天重复":
                return R.string.repeat_days;
            case "数值须在%1$d至%2$d之间":
                return R.string.number_range;
            case "添加待办":
                return R.string.add_task;
            case "添加生活记录":
                return R.string.add_log;
            case "已添加 %1$d 项":
                return R.string.added_items;
            case "本轮服用至 %1$s":
                return R.string.cycle_until;
            case "下轮开始 %1$s":
                return R.string.next_cycle;
            case "本轮后结束":
                return R.string.no_next_cycle;
            case "当前版本 %1$s · 更新时保留所有记录":
                return R.string.version_preserve;
            // Zero-padded two-digit specifiers are part of the key. The same text written with
            // `%1$d:%2$d` returns 0.
            case "每天 %1$02d:%2$02d 提醒":
                return R.string.reminder_time;
            case "已添加 %1$d 个桌面组件":
                return R.string.widget_count;
            case "鸽了么 %1$s · 个人试用版":
                return R.string.app_version;
            case "导入 %1$d 个事项":
                return R.string.import_count;
            case "当前版本 %1$s":
                return R.string.current_version;
            // `%%` is two literal percent signs in this key. It becomes one percent sign only
            // after formatting, so the caller must pass the template with both.
            case "正在下载 %1$d%%":
                return R.string.download_progress;
            case "新版本 %1$s":
                return R.string.new_version;
            case "上次检查 %1$s":
                return R.string.last_checked;
            case "%1$s · 今天":
                return R.string.widget_today;
            case "还有 %1$d 项 · 打开日历":
                return R.string.widget_more;
            case "暂时无法检查更新：%1$s":
                return R.string.check_failed;
            case "更新未下载完成：%1$s":
                return R.string.download_failed;
            case "%1$d天":
                return R.string.duration_days;
            // The counted-months template and the fixed `1个月` key below are separate. `1个月`
            // reaches `duration_month_one`, while `%1$d个月` reaches `duration_months`.
            case "%1$d个月":
                return R.string.duration_months;
            case "1个月":
                return R.string.duration_month_one;
            case "请检查输入或文件后重试":
                return R.string.generic_error;
            // The key contains a slash between two numeric placeholders. A formatted month/day
            // pair such as `农历1/15` does not match.
            case "农历%1$d/%2$d":
                return R.string.lunar_short;
            case "元宵节":
                return R.string.festival_lantern;
            case "七夕":
                return R.string.festival_qixi;
            case "重阳节":
                return R.string.festival_double_ninth;
            case "腊八节":
                return R.string.festival_laba;
            case "除夕":
                return R.string.festival_eve;
            // Solar-term and festival names are separate exact keys, one case per name. Adding a
            // new name means adding a case and a matching resource.
            case "小寒":
                return R.string.term_minor_cold;
            case "大寒":
                return R.string.term_major_cold;
            case "立春":
                return R.string.term_spring;
            case "雨水":
                return R.string.term_rain;
            case "惊蛰":
                return R.string.term_insects;
            case "春分":
                return R.string.term_spring_equinox;
            case "谷雨":
                return R.string.term_grain_rain;
            case "立夏":
                return R.string.term_summer;
            case "小满":
                return R.string.term_grain_buds;
            case "芒种":
                return R.string.term_grain_ear;
            case "夏至":
                return R.string.term_summer_solstice;
            case "小暑":
                return R.string.term_minor_heat;
            case "大暑":
                return R.string.term_major_heat;
            case "立秋":
                return R.string.term_autumn;
            case "处暑":
                return R.string.term_end_heat;
            case "白露":
                return R.string.term_white_dew;
            case "秋分":
                return R.string.term_autumn_equinox;
            case "寒露":
                return R.string.term_cold_dew;
            case "霜降":
                return R.string.term_frost;
            case "立冬":
                return R.string.term_winter;
            case "小雪":
                return R.string.term_minor_snow;
            case "大雪":
                return R.string.term_major_snow;
            case "冬至":
                return R.string.term_winter_solstice;
            // Widget-related keys here are matched the same way as all others. There is no
            // grouping by screen, only by exact text.
            case "小组件跟随主题色":
                return R.string.widget_follow_theme;
            case "今日 %1$d 项 · 已完成 %2$d 项":
                return R.string.widget_summary;
            case "完成 %1$s":
                return R.string.widget_check;
            case "撤销 %1$s":
                return R.string.widget_uncheck;
            case "今天暂无安排":
                return R.string.widget_empty_short;
            case "页面颜色":
                return R.string.page_color;
            case "小组件颜色":
                return R.string.widget_color;
            case "下载连接中断。已保留进度，可重试继续下载，或使用浏览器下载。":
                return R.string.connection_interrupted;
            case "下载服务器返回的数据不完整或不一致，请重新下载。":
                return R.string.update_response_invalid;
            case "使用浏览器下载":
                return R.string.browser_download;
            case "未找到可用的浏览器":
                return R.string.browser_missing;
            // In this template the second argument appears before the first. Because the
            // specifiers carry explicit indices, formatting the resource with (percent, attempt)
            // still places each value correctly. For example, (40, 1) reads attempt 1/2 and 40%.
            case "连接中断，正在重试（%2$d/2）· 已下载 %1$d%%":
                return R.string.download_reconnecting;
            case "删除":
                return R.string.delete_item;
            case "删除“%1$s”？":
                return R.string.delete_item_title;
            // The long full-width sentence has to match in full, including the closing full stop.
            case "将删除整个事项、所有日期的安排和历史记录，无法撤销。若想保留历史，请取消并在详情中选择归档。":
                return R.string.delete_item_explain;
            case "事项已删除":
                return R.string.item_deleted;
            // Differs from the `今日 %1$d 项 · 已完成 %2$d 项` key above only by the trailing ` · 上下滑动`.
            // Each text reaches its own resource.
            case "今日 %1$d 项 · 已完成 %2$d 项 · 上下滑动":
                return R.string.widget_scroll_summary;
            case "分类":
                return R.string.category;
            case "全部分类":
                return R.string.all_categories;
            case "未分类":
                return R.string.uncategorized;
            case "管理分类":
                return R.string.manage_categories;
            case "新建分类":
                return R.string.new_category;
            case "分类名称":
                return R.string.category_name;
            case "例如：健康、家务、工作":
                return R.string.category_examples;
            // Validation messages are plain keys with no placeholders, so they can be passed as
            // written.
            case "请填写不重复的分类名称":
                return R.string.category_invalid;
            case "重命名":
                return R.string.rename_category;
            case "删除分类":
                return R.string.delete_category;
            case "分类下的事项将移至“未分类”，事项和历史记录都会保留。":
                return R.string.delete_category_help;
            case "归类事项":
                return R.string.assign_items;
            // Any text without a case, including the empty string and formatted output of a
            // template, falls here and gets 0.
            default:
                return 0;
        }
    }
}
