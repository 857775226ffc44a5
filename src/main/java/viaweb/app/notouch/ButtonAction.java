/*
 * A broadcast receiver that ignores every broadcast: onReceive only runs the Kotlin null check on
 * context, and never checks or reads intent.
 */
package viaweb.app.notouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class ButtonAction extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkParameterIsNotNull(context, "context");
    }
}
