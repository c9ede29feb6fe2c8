/*
 * Tests local notifications from scheduling to display and tap. Scheduling sets an alarm, and
 * sending that alarm's PendingIntent shows the notification. The notification's tap intent starts
 * MainActivity, which reports the code to localNotification listeners. Alarms and shown
 * notifications are read from the application's shadowed system services, which every Game in a
 * test shares. Unscheduling, cancelling all and the permission request are checked against the
 * same services.
 */
package com.evdero

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import com.evdero.goldtrain.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * These are getters, so each read sees the alarms and notifications as they are at that
     * moment.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Test
    fun scheduledNotificationShowsAndItsTapOpensTheGame() {
        val game = Game()
        // Trigger times are elapsed realtime plus the given seconds, so 60 seconds gives now +
        // 60000 ms.
        val now = SystemClock.elapsedRealtime()
        game.call("androidnotifications.schedulelocalnotification", "\"id\":1,\"seconds\":60,\"title\":\"Gold\",\"text\":\"Come back\",\"code\":\"daily\"")
        game.call("androidnotifications.schedulelocalnotification", "\"id\":2,\"seconds\":3600,\"title\":\"Train\",\"text\":\"Ready\",\"code\":\"train\"")
        assertEquals(listOf(now + 60_000, now + 3_600_000), alarms.map { it.triggerAtTime }.sorted())

        // Sending the alarm's PendingIntent runs what the alarm would run, and the notification
        // then shows under the id given when scheduling.
        alarms.first { it.triggerAtTime == now + 60_000 }.operation!!.send()
        idle()
        val shown = notifications.getNotification(1)
        assertEquals("Gold", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Channel", shown.channelId)

        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The tap intent starts a new Game, and the code reaches the listener after the pause and
        // resume.
        val opened = Game(tap)
        val heard = opened.call("android.listenforevent", "\"event\":\"localNotification\"")
        opened.controller.pause().resume()
        assertEquals("daily", heard().single().getString("code"))

        // Unscheduling removes only the alarm with that id. Unscheduling id 1, whose notification
        // was shown, also removes that notification.
        game.call("androidnotifications.unschedulelocalnotification", "\"id\":2")
        assertEquals(listOf(now + 60_000), alarms.map { it.triggerAtTime })
        game.call("androidnotifications.unschedulelocalnotification", "\"id\":1")
        assertTrue(alarms.isEmpty())
        assertEquals(0, notifications.size())
    }

    @Test
    fun cancelAllClearsShownNotifications() {
        val game = Game()
        game.call("androidnotifications.schedulelocalnotification", "\"id\":3,\"seconds\":1,\"title\":\"A\"")
        alarms.single().operation!!.send()
        idle()
        assertEquals(1, notifications.size())
        game.call("androidnotifications.cancelalllocalnotifications")
        assertEquals(0, notifications.size())
    }

    @Test
    fun permissionIsAskedForUntilGranted() {
        val game = Game()
        // The request answers false until POST_NOTIFICATIONS is granted, and true afterwards.
        assertFalse(game.call("androidnotifications.requestnotificationpermission")().single().getBoolean("result"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(game.call("androidnotifications.requestnotificationpermission")().single().getBoolean("result"))
    }
}
