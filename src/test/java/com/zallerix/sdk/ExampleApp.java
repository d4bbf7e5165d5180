package com.zallerix.sdk;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

// The start: plays an app that calls the SDK, and Android, which runs the SDK's services and fires its alarms.
// Prints what a user would see. Run with: mvn -q test -Dtest=ExampleApp
@RunWith(RobolectricTestRunner.class)
public class ExampleApp
{
  private static int adServerPort;

  // starts the stand-in ad server once and sends the SDK's HTTPS requests to it, trusting its certificate
  static void startAdServer()
    throws Exception
  {
    if (adServerPort == 0)
    {
      adServerPort = AdServer.start(0);
      TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagers.init(AdServer.keyStore());
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, trustManagers.getTrustManagers(), null);
      // This applies to every HttpsURLConnection in the JVM.
      HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }
    System.setProperty("https.proxyHost", "localhost");
    System.setProperty("https.proxyPort", String.valueOf(adServerPort));
  }

  // runs each service that was started, as Android would
  @SuppressWarnings("unchecked")
  static void runStartedServices(Application app)
    throws ClassNotFoundException
  {
    Intent intent;
    // Services started while one runs join the queue, so the loop ends only when none is left.
    while ((intent = shadowOf(app).getNextStartedService()) != null)
      Robolectric.buildIntentService((Class<IntentService>)Class.forName(intent.getComponent().getClassName()), intent).create().handleIntent();
  }

  // the launcher shortcuts that were placed
  static List<Intent> shortcuts(Application app)
  {
    // Other broadcasts, such as those to PushReceiver, are left out.
    return shadowOf(app).getBroadcastIntents().stream().filter(intent -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())).collect(Collectors.toList());
  }

  @Test
  public void run()
    throws Exception
  {
    startAdServer();
    Application app = RuntimeEnvironment.getApplication();
    // Per SdkInitializerTest, this schedules the 8-hour poll alarm and logs first-run.
    SdkInitializer.initialize(app, "example-api-key");
    SdkInitializer.enablePushAds(app);
    SdkInitializer.enableIconAds(app);
    // Runs the impression services that the initialize and enable calls started.
    runStartedServices(app);
    ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
    // At this point the poll alarm is the only one scheduled.
    ShadowAlarmManager.ScheduledAlarm pollAlarm = alarms.getScheduledAlarms().get(0);
    pollAlarm.operation.send();
    // Runs the PollService that the poll alarm's intent started.
    runStartedServices(app);
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
    {
      // Only the push alarms that the poll just set are fired.
      if (alarm != pollAlarm)
        alarm.operation.send();
    }
    // Broadcasts to PushReceiver are delivered on the main looper, so they run only once it idles.
    shadowOf(Looper.getMainLooper()).idle();
    // Runs any services that the receivers started.
    runStartedServices(app);
    for (Notification notification : shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
      System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    for (Intent shortcut : shortcuts(app))
    {
      Bitmap icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
      System.out.println("shortcut: " + shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + " (icon " + icon.getWidth() + "x" + icon.getHeight() + ")");
    }
  }
}
