package com.evdero.baseutils;

import com.evdero.goldtrain.MainActivity;
import com.evdero.shared.JSCall;
import android.app.Activity;
import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

/**
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast
 * arrives.
 */
public class AndroidNotifications extends BroadcastReceiver {

	public static String NotificationId = "nid";
	public static String NotificationTitle = "ntitle";
	public static String NotificationText = "ntext";
	public static String NotificationCode = "ncode";

	public static void scheduleLocalNotification(JSCall call, Activity activity) {
		Intent notificationIntent = new Intent(activity, AndroidNotifications.class);

		notificationIntent.putExtra(NotificationId, call.getInt("id", 0));
		notificationIntent.putExtra(NotificationTitle, call.getString("title", ""));
		notificationIntent.putExtra(NotificationText, call.getString("text", ""));
		notificationIntent.putExtra(NotificationCode, call.getString("code", ""));

		// The id is the request code, so each id has its own alarm, and a new schedule with the
		// same id replaces the pending alarm and its extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, call.getInt("id", 0), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Elapsed-realtime base, so device sleep counts and clock changes do not. 1000L keeps the
		// product in long: seconds=3600 gives +3,600,000 ms.
		long futureInMillis = SystemClock.elapsedRealtime() + (call.getInt("seconds", 0) * 1000L);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
	}

	/**
	 * Only clears notifications already shown; alarms that are still pending keep firing.
	 */
	public static void cancelAllLocalNotifications(Activity activity) {
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/**
	 * Cancels the pending alarm of the notification "id" and takes it away if it is shown.
	 */
	public static void cancelLocalNotification(JSCall call, Activity activity) {
		int id = call.getInt("id", 0);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, new Intent(activity, AndroidNotifications.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (pendingIntent != null) {
			((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
			pendingIntent.cancel();
		}
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	/**
	 * Asks for the notification permission where Android needs it (13 on) and answers whether it
	 * is granted now.
	 */
	public static void requestPermissions(JSCall call, Activity activity) {
		boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
				|| activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
		if (!granted) {
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
		}
		call.done("result", granted);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channel id "Channel" must exist on Android 8+ or the notification is not shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel("Channel", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "Channel");

		mBuilder.setContentTitle(intent.getStringExtra(NotificationTitle));
		mBuilder.setContentText(intent.getStringExtra(NotificationText));
		mBuilder.setSmallIcon(R.drawable.notification);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
		// A tap opens the game with the notification's code. The request code comes from the
		// truncated current time, so each tap intent differs and earlier notifications keep their
		// own intents.
		Intent game = new Intent(context, MainActivity.class).putExtra(NotificationCode, intent.getStringExtra(NotificationCode));
		mBuilder.setContentIntent(PendingIntent.getActivity(context, (int) System.currentTimeMillis(), game, PendingIntent.FLAG_IMMUTABLE));
		mBuilder.setAutoCancel(true);
		// A matching id replaces the visible notification; with no id extra the default is 0.
		notificationManager.notify(intent.getIntExtra(NotificationId, 0), mBuilder.build());
	}

}
