package viaweb.app.notouch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import kotlin.jvm.internal.Intrinsics;

/**
 * Pauses the lock service while the phone rings and resumes it when the phone returns to idle. The
 * pause is remembered in preferences.
 */
public final class PhoneCallListener extends PhoneStateListener {

    private Context context;

    /**
     * A context is required for both the preference reads and the service intents.
     */
    public PhoneCallListener(Context ctx) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");

        this.context = ctx;

    }

    /**
     * Stops MyService directly, without the "stop" status extra that LockSettings sends.
     */
    private final void stopLockService() {
        Intent stopServiceIntent = new Intent(context, MyService.class);
        context.stopService(stopServiceIntent);
    }

    /**
     * No status extra is attached, so the service receives an intent that carries no command.
     */
    private final void startLockService() {
        Intent startServiceIntent = new Intent(context, MyService.class);
        context.startService(startServiceIntent);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        try {
            // Each write below opens its own editor.
            SharedPreferences prefs = context.getSharedPreferences(LockSettings.getDataPrefsName(),
                    Context.MODE_PRIVATE);
            boolean locked = prefs.getBoolean(LockSettings.getLockedKey(), false);
            boolean switchOn = prefs.getBoolean(LockSettings.getSwitchOnKey(), false);
            // The key used here is the string returned by getCallExceptionKey, "call
            // exception". Whatever sets this flag must write under that same string.
            boolean exceptCall = prefs.getBoolean(LockSettings.getCallExceptionKey(), false);
            boolean stoppedByCall = prefs.getBoolean(LockSettings.getStopedByCallKey(), false);

            // The && operators bind tighter than ||, so this reads as (locked && switched on &&
            // call exception enabled) || stopped-by-call. The stopped-by-call flag alone is enough
            // to let the idle state restart the service, even if the settings changed during the
            // call.
            if (locked && switchOn && exceptCall || stoppedByCall) {
                // Ringing pauses the lock; idle resumes it
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    stopLockService();
                    // commit writes synchronously, so the flag is stored before the next
                    // call-state callback reads it. Off-hook changes nothing.
                    prefs.edit().putBoolean(LockSettings.getStopedByCallKey(), true).commit();
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // Resuming clears the flag, so a later idle event does nothing unless the
                    // settings condition holds again.
                    startLockService();
                    prefs.edit().putBoolean(LockSettings.getStopedByCallKey(), false).commit();
                }
            }
        } catch (Exception e) {
        }


    }
}
