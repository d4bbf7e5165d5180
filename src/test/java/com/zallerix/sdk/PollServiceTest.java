package com.zallerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PollServiceTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The same preferences file that the SDK reads and writes.
   */
  private final SharedPreferences preferences = app.getSharedPreferences("ADKAppsMobileSDK", Context.MODE_PRIVATE);
  private final ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));

  @Before
  public void startAdServer()
    throws Exception
  {
    ExampleApp.startAdServer();
  }

  private void poll()
  {
    Robolectric.buildIntentService(PollService.class, new Intent(app, PollService.class)).create().handleIntent();
  }

  @Test
  public void pollSchedulesPushAdsInPlaceOfTheLastPollsAndPlacesIconShortcut()
  {
    SdkInitializer.enablePushAds(app);
    SdkInitializer.enableIconAds(app);
    // the last poll left two push alarms
    preferences.edit().putInt("MaxAdId", 2).commit();
    // Request codes 1 and 2 match how a poll numbers its push alarms, so the next poll must cancel
    // both.
    for (int adId = 1; adId <= 2; adId++)
      ((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0L, PendingIntent.getBroadcast(app, adId, new Intent(app, PushReceiver.class), 0));
    poll();
    assertEquals(1, preferences.getInt("MaxAdId", 0));
    // A single alarm shows that both old ones were cancelled and only the new one, under code 1,
    // remains.
    assertEquals(1, alarms.getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
    assertEquals(1, shadowOf(alarm.operation).getRequestCode());
    assertTrue(shadowOf(alarm.operation).getSavedIntent().getStringExtra("ad").contains("Weekend sale"));
    Intent shortcut = ExampleApp.shortcuts(app).get(0);
    Bitmap icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
    assertEquals("Puzzle Quest", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    // The shortcut carries the scaled bitmap, at the size getIconSizes gives, not the downloaded
    // one.
    assertEquals(48, icon.getWidth());
    assertEquals(48, icon.getHeight());
    // The default of -1 tells an unwritten date apart from a stored one.
    assertTrue(preferences.getLong("LastIconDate", -1L) > 0L);
  }

  @Test
  public void firedPushAlarmShowsNotificationAndIconsStayOffUntilEnabled()
    throws Exception
  {
    // Icons keep their default of disabled in this test.
    SdkInitializer.enablePushAds(app);
    poll();
    assertEquals(List.of(), ExampleApp.shortcuts(app));
    // PollService schedules no poll alarm itself, so the only alarm here is the push ad's.
    alarms.getScheduledAlarms().get(0).operation.send();
    // The broadcast reaches PushReceiver only once the main looper idles.
    shadowOf(Looper.getMainLooper()).idle();
    Notification notification = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    assertEquals("Weekend sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Half price on all shoes until Sunday", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Fresh preferences hold no earlier dates, so the limiter let the first push through.
    assertTrue(preferences.getLong("LastPushDate", -1L) > 0L);
  }
}
