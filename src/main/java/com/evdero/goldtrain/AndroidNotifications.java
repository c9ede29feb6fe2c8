package com.evdero.goldtrain;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

/**
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast
 * arrives.
 */
public class AndroidNotifications extends BroadcastReceiver {

	public static String NotificationId = "nid";
	public static String NotificationTitle = "ntitle";
	public static String NotificationText = "ntext";

	public static void scheduleLocalNotification(JSCall call, Activity activity) {
		Intent intent = new Intent(activity, MainActivity.class);
		Intent notificationIntent = new Intent(activity, AndroidNotifications.class);

		notificationIntent.putExtra(NotificationId, call.getInt("id", 0));
		notificationIntent.putExtra(NotificationTitle, call.getString("title", ""));
		notificationIntent.putExtra(NotificationText, call.getString("text", ""));

		// Request code 0 plus FLAG_UPDATE_CURRENT means every schedule reuses one PendingIntent,
		// so a new schedule replaces the pending alarm and its extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Elapsed-realtime base, so device sleep counts and clock changes do not. 1000L keeps the
		// product in long: seconds=3600 gives +3,600,000 ms.
		long futureInMillis = SystemClock.elapsedRealtime() + (call.getInt("seconds", 0) * 1000L);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
	}

	/**
	 * Only clears notifications already shown; alarms that are still pending keep firing.
	 */
	public static void cancelAllLocalNotifications(JSCall call, Activity activity) {
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Channel id "Channel" must exist on Android 8+ or the notification is not shown.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "Channel");

		mBuilder.setContentTitle(intent.getStringExtra(NotificationTitle));
		mBuilder.setContentText(intent.getStringExtra(NotificationText));
		mBuilder.setSmallIcon(R.drawable.notification);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
		// The request code comes from the truncated current time, so each tap intent differs and
		// earlier notifications keep their own intents.
		mBuilder.setContentIntent(PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0));
		mBuilder.setAutoCancel(true);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A matching id replaces the visible notification; with no id extra the default is 0.
		notificationManager.notify(intent.getIntExtra(NotificationId, 0), mBuilder.build());
	}

}
