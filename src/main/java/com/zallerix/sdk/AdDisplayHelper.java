/*
 * Static helpers for showing an ad: posting it as a system notification that opens the ad's URL
 * when tapped, choosing a launcher icon size from the screen density, and fetching an icon bitmap
 * over the network. The methods share no state and can be called in any order. getIconSizes and
 * downloadIcon swallow their failures and return a fallback (the 36x36 size or a null bitmap),
 * while showNotification catches only vibration failures.
 */
package com.zallerix.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

final class AdDisplayHelper
{
  /**
   * LAUNCHER is the only value, and it is the only placement for which getIconSizes computes a
   * density-based size.
   */
  public static enum PlacementType
  {
    LAUNCHER
  }

  public static int showNotification(Context context, Ad ad)
  {
    // Math.random() is below 1.0, so the cast truncates to an id from 0 to 99; a repeated id makes
    // notify update the earlier notification instead of adding one.
    int notificationId = (int)(100.0D * Math.random());
    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = new Notification(android.R.drawable.star_big_on, ad.title, System.currentTimeMillis());
    // FLAG_AUTO_CANCEL removes the notification once the user taps it.
    notification.flags = Notification.FLAG_AUTO_CANCEL;
    // Tapping fires a one-shot ACTION_VIEW intent for ad.url, and using notificationId as the
    // request code keeps the pending intents of notifications with different ids apart.
    notification.setLatestEventInfo(context, ad.title, ad.description, PendingIntent.getActivity(context, notificationId, new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)), PendingIntent.FLAG_ONE_SHOT));
    notificationManager.notify(notificationId, notification);
    // Vibration is best effort: any exception, such as a missing vibrate permission, is caught so
    // the already posted notification's id is still returned.
    try
    {
      ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300L);
    }
    catch (Exception exception)
    {
      String message = "Vibrate failed: " + exception.getMessage();
      SdkUtils.noop();
    }
    return notificationId;
  }

  /**
   * Returns {width, height} in pixels; the array starts at 36x36, which is what callers get for a
   * placement other than LAUNCHER or when reading the display metrics throws.
   */
  public static int[] getIconSizes(Context context, PlacementType placementType)
  {
    int[] sizes = { 36, 36 };
    try
    {
      switch (placementType)
      {
      default:
        break;
      case LAUNCHER:
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // The known densities map to fixed sizes, and any other density is scaled in the default
        // branch, e.g. 320 dpi gives 48 * 320 / 160 = 96 and 213 dpi gives 10224 / 160 = 63 after
        // integer division.
        switch (metrics.densityDpi)
        {
        default:
          // 48 pixels at 160 dpi, as in the cases below
          sizes[0] = 48 * metrics.densityDpi / 160;
          sizes[1] = sizes[0];
          break;
        case 240:
          sizes[0] = 72;
          sizes[1] = 72;
          break;
        case 160:
          sizes[0] = 48;
          sizes[1] = 48;
          break;
        case 120:
          sizes[0] = 36;
          sizes[1] = 36;
          break;
        }
        break;
      }
    }
    catch (Exception exception)
    {
      exception.toString();
      SdkUtils.noop();
    }
    return sizes;
  }

  /**
   * Returns the decoded bitmap, or null when url is null or any step throws;
   * BitmapFactory.decodeStream itself also returns null for data it cannot decode.
   */
  public static Bitmap downloadIcon(String url)
  {
    Bitmap bitmap = null;
    try
    {
      if (url != null)
      {
        InputStream stream;
        try
        {
          String message = "Getting icon from " + url;
          SdkUtils.noop();
          stream = new URL(url).openStream();
        }
        catch (MalformedURLException exception)
        {
          exception.toString();
          SdkUtils.noop();
          stream = null;
        }
        catch (IOException exception)
        {
          exception.toString();
          stream = null;
          SdkUtils.noop();
        }
        bitmap = BitmapFactory.decodeStream(new SkippingInputStream(stream));
        stream.close();
      }
    }
    catch (Exception exception)
    {
      exception.toString();
      SdkUtils.noop();
    }
    return bitmap;
  }

  // Network streams may skip 0 bytes before the end; this keeps skipping so BitmapFactory can decode them.
  private static final class SkippingInputStream extends FilterInputStream
  {
    public SkippingInputStream(InputStream stream)
    {
      super(stream);
    }

    /**
     * Returns the bytes actually skipped, which is less than count only at end of stream or when
     * the wrapped skip throws; a count of zero or less skips nothing.
     */
    @Override
    public final long skip(long count)
      throws IOException
    {
      long skipped = 0L;
      while (skipped < count)
      {
        try
        {
          long step = this.in.skip(count - skipped);
          if (step == 0L)
          {
            // nothing skipped: read one byte to tell a stall from the end of the stream
            if (read() < 0)
              return skipped;
            // The byte consumed by read() counts as one skipped byte.
            step = 1L;
          }
          skipped += step;
          continue;
        }
        catch (Exception exception)
        {
          exception.toString();
          SdkUtils.noop();
        }
        // Reached only after an exception, so the bytes skipped so far are returned instead of the
        // error propagating.
        break;
      }
      return skipped;
    }
  }
}
