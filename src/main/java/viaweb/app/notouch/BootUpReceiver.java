package viaweb.app.notouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs when a boot broadcast is delivered. It only opens an editor on the shared data preferences
 * and writes nothing.
 */
public final class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both arguments are rejected when null, so the system must supply a context and an
        // intent.
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        // Mode 0 is Context.MODE_PRIVATE. The file name has to match the one PhoneCallListener
        // reads, which is why both take it from LockSettings.
        context.getSharedPreferences(LockSettings.getDataPrefsName(), 0).edit();
    }
}
