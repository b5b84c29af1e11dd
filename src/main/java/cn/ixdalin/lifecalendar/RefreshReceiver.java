/*
 * Keeps widgets refreshed each day and posts an optional daily reminder by chaining one-shot
 * alarms. schedule arms an alarm for the next local midnight and, when the "remind" setting is on,
 * a second one at the stored hour and minute. onReceive calls TodayWidget.updateAll, posts the
 * reminder notification for the reminder action when permitted, and then calls schedule again,
 * because each alarm fires only once.
 */
package cn.ixdalin.lifecalendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class RefreshReceiver extends BroadcastReceiver {
	private static final String REFRESH = "cn.ixdalin.lifecalendar.REFRESH";
	private static final String REMIND = "cn.ixdalin.lifecalendar.REMIND";
	private static PendingIntent intent(Context context, String action) {
		// Request code 2 for the reminder and 1 otherwise. Together with FLAG_UPDATE_CURRENT, this
		// lets rescheduling replace the existing alarm instead of adding one, and lets cancel find
		// it.
		return PendingIntent.getBroadcast(context, action.equals(REMIND)?2:1, new Intent(context, RefreshReceiver.class).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	public static void schedule(Context context) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarms == null) return;
		ZoneId zone = ZoneId.systemDefault();
		// Start of tomorrow in the device zone; at 23:10 this is the coming 00:00.
		long midnight = LocalDate.now().plusDays(1L).atStartOfDay(zone).toInstant().toEpochMilli();
		alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, midnight, intent(context, REFRESH));
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Cancel first so that turning the setting off also removes an already armed reminder.
		alarms.cancel(intent(context, REMIND));
		if (prefs.getBoolean("remind", false)) {
			ZonedDateTime at = LocalDate.now().atTime(prefs.getInt("hour", 20), prefs.getInt("minute", 0)).atZone(zone);
			// A time not after now moves to tomorrow: at 21:00 with the default 20:00, the
			// reminder fires tomorrow at 20:00.
			if (!at.isAfter(ZonedDateTime.now())) at = at.plusDays(1L);
			alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toInstant().toEpochMilli(), intent(context, REMIND));
		}
	}
	@Override public void onReceive(Context context, Intent intent) {
		TodayWidget.updateAll(context);
		// The notification is posted only for the reminder action, and on API 33+ only with
		// POST_NOTIFICATIONS granted; otherwise widgets still update and alarms are re-armed.
		if (REMIND.equals(intent.getAction()) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				manager.createNotificationChannel(new NotificationChannel("daily", I18n.s(context, R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
				PendingIntent open = PendingIntent.getActivity(context, 20, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// Fixed id 1, so each new reminder replaces the previous one.
				manager.notify(1, new Notification.Builder(context, "daily").setSmallIcon(R.drawable.ic_app).setContentTitle(I18n.s(context, R.string.notification_title)).setContentText(I18n.s(context, R.string.notification_body)).setContentIntent(open).setAutoCancel(true).build());
			}
		}
		schedule(context);
	}
}
