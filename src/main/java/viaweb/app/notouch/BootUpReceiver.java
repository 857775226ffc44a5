package viaweb.app.notouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs when a boot broadcast is delivered. When the unlock screen's reset dialog stored the reset
 * flag, it puts the password back to the default and clears the flag; otherwise it writes nothing.
 */
public final class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both arguments are rejected when null, so the system must supply a context and an
        // intent.
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        // The file name has to match the one PhoneCallListener reads, which is why both take it
        // from LockSettings.
        SharedPreferences prefs = context.getSharedPreferences(LockSettings.getDataPrefsName(), Context.MODE_PRIVATE);
        if (prefs.getBoolean(LockSettings.getResetPasswordKey(), false)) {
            prefs.edit().putString(LockSettings.getCurrentPassKey(), LockSettings.getDefaultPassword())
                    .putBoolean(LockSettings.getResetPasswordKey(), false).commit();
        }
    }
}
