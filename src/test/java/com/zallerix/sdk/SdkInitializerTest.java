package com.zallerix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SdkInitializerTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences preferences = app.getSharedPreferences("ADKAppsMobileSDK", Context.MODE_PRIVATE);

  // the events of the impressions logged since the last call, taken from the started SendImpression services
  private List<String> loggedEvents()
  {
    List<String> events = new ArrayList<>();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null)
      events.add(Uri.parse(intent.getStringExtra("url")).getQueryParameter("event"));
    return events;
  }

  @Test
  public void initializeStoresIdsLogsFirstRunOnceAndSchedulesOnePoll()
  {
    SdkInitializer.initialize(app, "key-1");
    String userId = preferences.getString("UserId", "");
    assertEquals("key-1", preferences.getString("APIKey", null));
    // 36 characters is the length of a UUID's string form.
    assertEquals(36, userId.length());
    // Eight digits starting with 20, e.g. 20260101.
    assertTrue(preferences.getString("UserClass", "").matches("20\\d{6}"));
    assertTrue(preferences.getLong("UpTime", 0L) > 0L);
    assertEquals(List.of("first-run"), loggedEvents());

    // A second initialize replaces the key but keeps UserId and logs no first-run.
    SdkInitializer.initialize(app, "key-2");
    assertEquals("key-2", preferences.getString("APIKey", null));
    assertEquals(userId, preferences.getString("UserId", ""));
    assertEquals(List.of(), loggedEvents());
    List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    // Re-initializing replaces the poll alarm rather than adding a second one.
    assertEquals(1, alarms.size());
    // 8 hours is 28,800,000 ms between polls.
    assertEquals(8 * AlarmManager.INTERVAL_HOUR, alarms.get(0).getIntervalMs());
    assertEquals(PollService.class.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void enableCallsTurnTheirKindOnAndLogIt()
  {
    SdkInitializer.enablePushAds(app);
    // getBoolean defaults to true here, so false proves the flag was written.
    assertFalse(preferences.getBoolean("PushDisabled", true));
    assertTrue(preferences.getBoolean("IconDisabled", true));
    SdkInitializer.enableIconAds(app);
    assertFalse(preferences.getBoolean("IconDisabled", true));
    // The events come in the order of the calls.
    assertEquals(List.of("pushads_enabled", "iconads_enabled"), loggedEvents());
  }
}
