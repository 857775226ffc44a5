package viaweb.app.notouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Registers a call-state listener when the first phone-state broadcast arrives, so the lock can
 * pause and resume around calls.
 */
public class IncomingCall extends BroadcastReceiver {

    private static PhoneCallListener phoneListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The telephony service is fetched from the receiving context on every call, rather
            // than cached.
            TelephonyManager telephony = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            // One listener is registered per process, on the first broadcast. It reads preferences
            // through the context it was given.
            if (phoneListener == null) {
                phoneListener = new PhoneCallListener(context);
                // LISTEN_CALL_STATE limits the callbacks to onCallStateChanged. Other phone events
                // are not delivered.
                telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            // Any failure is logged here and the broadcast is not retried.
            Log.e("Phone Receive Error", " " + e);
        }
    }
}
