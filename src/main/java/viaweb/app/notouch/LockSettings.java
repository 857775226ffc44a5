/*
 * Provides the shared preferences file name and the key strings and labels used across the lock
 * app, plus helpers that control MyService. The start, stop and update helpers each build an
 * explicit MyService intent and send it with startService, putting the action in the "status"
 * extra. The service's own start handling therefore decides what each request does. BootUpReceiver
 * and PhoneCallListener read keys through these getters, so readers and writers share the same
 * strings.
 */
package viaweb.app.notouch;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public final class LockSettings {

  public static final String getSwitchOnKey() {
      return switchOnKey;
  }

  public static final void startLockService(Context ctx) {
      // A null ctx makes the Kotlin check throw before any intent is built; the other helpers here
      // check their context the same way.
      Intrinsics.checkParameterIsNotNull(ctx, "ctx");
      Intent startIntent = new Intent(ctx, MyService.class);
      startIntent.putExtra("status", "start");
      Log.d("vw", "start service");
      ctx.startService(startIntent);
  }

  public static final String getStopedByCallKey() {
      return stopedByCallKey;
  }

  public static final void sendUpdateNotification(Context ctx) {
      Intrinsics.checkParameterIsNotNull(ctx, "ctx");
      Intent startIntent = new Intent(ctx, MyService.class);
      // The status extra carries the updateNotificationAction string, "update notification", so
      // the service gets this exact text rather than "start".
      startIntent.putExtra("status", LockSettings.getUpdateNotificationAction());
      Log.d("vw", "start service");
      ctx.startService(startIntent);
  }

  public static final String getCurrentPassKey() {
      return currentPassKey;
  }

  /**
   * Stopping goes through startService with status "stop" rather than stopService, so the running
   * service receives the request and shuts itself down. PhoneCallListener instead calls
   * stopService directly and sends no status extra.
   */
  public static final void stopLockService(Context ctx) {
      Intrinsics.checkParameterIsNotNull(ctx, "ctx");
      Intent stopIntent = new Intent(ctx, MyService.class);
      stopIntent.putExtra("status", "stop");
      Log.d("vw", "stop service");
      ctx.startService(stopIntent);
  }

  public static final String getDataPrefsName() {
      return dataPrefsName;
  }

  /**
   * Collapses the notification shade by reflection on the hidden StatusBarManager, using the
   * object that the "statusbar" system service name returns. API 17 and later expose
   * collapsePanels and earlier releases expose collapse, so the method name is chosen by SDK
   * level.
   */
  public static final void collapseStatusBar(Context context) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      try {
          Object statusbarService = context.getSystemService("statusbar");
          Class statusbarManager = Class.forName("android.app.StatusBarManager");
          Method method;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
              method = statusbarManager.getMethod("collapsePanels");
          } else {
              method = statusbarManager.getMethod("collapse");
          }

          // invoke passes statusbarService as the target, so the method runs on the system's
          // status bar manager instance.
          method.invoke(statusbarService);
      } catch (ClassNotFoundException e) {
          e.printStackTrace();
      } catch (NoSuchMethodException e) {
          e.printStackTrace();
      } catch (IllegalArgumentException e) {
          e.printStackTrace();
      } catch (IllegalAccessException e) {
          e.printStackTrace();
      } catch (InvocationTargetException e) {
          e.printStackTrace();
      }

  }

  public static final String getLockedKey() {
      return lockedKey;
  }

  public static final String getWrongCountKey() {
      return wrongCountKey;
  }

  public static final String getResetPasswordKey() {
      return resetPasswordKey;
  }


  /**
   * These strings are the names stored in the preference file. Changing one, including the
   * "swhichOn" spelling, leaves values saved under the old name unread.
   */
  private static String switchOnKey = "swhichOn";
  private static String stopedByCallKey = "stopedByCall";
  private static String currentPassKey = "currentpass";
  private static String dataPrefsName = "MYDATA";
  private static String lockitKey = "lockit";
  private static String lockedKey = "locked";
  private static String wrongCountKey = "wrongCount";
  /**
   * BootUpReceiver reads this flag at boot and clears it in the same commit that restores the
   * default password.
   */
  private static String resetPasswordKey = "resetpassword";

  private static String disablePasswordKey = "disablePassword";

  public static final String getDisablePasswordKey() {
      return disablePasswordKey;
  }

  /**
   * BootUpReceiver writes this value back as the current password whenever the reset flag is set
   * at boot.
   */
  private static final String defaultPassword = "0000";

  public static final String getDefaultPassword() {
      return defaultPassword;
  }

  private static final String showDefaultPasswordKey = "showDefaultpassword";

  public static final String getShowDefaultPasswordKey() {
      return showDefaultPasswordKey;
  }

  private static final String runningState = "running";

  /**
   * The key contains a space, and PhoneCallListener reads the call-exception flag under exactly
   * this string.
   */
  private static final String callExceptionKey = "call exception";

  public static final String getCallExceptionKey() {
      return callExceptionKey;
  }

  private static final String adAppId = "ca-app-pub-0000000000000000~0000000000";

  public static final String getAdAppId() {
      return adAppId;
  }

  private static final String showHideAction = "ShowHide";

  public static final String getShowHideAction() {
      return showHideAction;
  }

  private static final String showLockLabel = "Show Lock";

  public static final String getShowLockLabel() {
      return showLockLabel;
  }

  private static final String hideLockLabel = "Hide Lock";

  public static final String getHideLockLabel() {
      return hideLockLabel;
  }

  /**
   * sendUpdateNotification places this string in the status extra, so the service sees it in place
   * of "start" or "stop".
   */
  private static final String updateNotificationAction = "update notification";

  public static final String getUpdateNotificationAction() {
      return updateNotificationAction;
  }
}
