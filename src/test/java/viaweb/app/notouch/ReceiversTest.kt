/*
 * Robolectric tests of the app's receivers and call handling. Boot resets the password only when
 * the reset flag is set. Incoming calls stop and later restart the lock service only under the
 * call-exception setting. ButtonAction is registered for its explicit intent. Broadcasts go
 * through the application, and the main looper is idled so the receivers have run before the
 * asserts.
 */
package viaweb.app.notouch

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(LockSettings.getDataPrefsName(), Context.MODE_PRIVATE)

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun bootResetsThePasswordOnlyWhenFlagged() {
        prefs.edit().putString(LockSettings.getCurrentPassKey(), "secret").commit()
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Without the reset flag, a boot keeps the stored password.
        assertEquals("secret", prefs.getString(LockSettings.getCurrentPassKey(), null))

        prefs.edit().putBoolean(LockSettings.getResetPasswordKey(), true).commit()
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // With the flag set, boot writes the default password and clears the flag, so later boots
        // keep whatever is stored.
        assertEquals(LockSettings.getDefaultPassword(), prefs.getString(LockSettings.getCurrentPassKey(), null))
        assertFalse(prefs.getBoolean(LockSettings.getResetPasswordKey(), true))
    }

    private fun ring(state: Int) {
        // Setting the call state on the shadow TelephonyManager notifies its registered listeners,
        // and idling lets them run.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun callsPauseTheLockWhenLockedSwitchedOnAndExcepted() {
        prefs.edit().putBoolean(LockSettings.getLockedKey(), true).putBoolean(LockSettings.getSwitchOnKey(), true).commit()
        broadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        broadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        ring(TelephonyManager.CALL_STATE_RINGING)
        // While locked and switched on, a ringing call without the call exception does not stop
        // the service.
        assertNull(shadowOf(app).nextStoppedService)
        assertFalse(prefs.getBoolean(LockSettings.getStopedByCallKey(), false))

        prefs.edit().putBoolean(LockSettings.getCallExceptionKey(), true).commit()
        ring(TelephonyManager.CALL_STATE_IDLE)
        // Empties the started-service queue, so the later assert sees only the restart that
        // follows the call.
        while (shadowOf(app).nextStartedService != null) Unit
        ring(TelephonyManager.CALL_STATE_RINGING)
        // Exactly one stop is queued, it is for MyService, and the stopped-by-call flag records
        // it.
        assertEquals(MyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(shadowOf(app).nextStoppedService)
        assertTrue(prefs.getBoolean(LockSettings.getStopedByCallKey(), false))

        ring(TelephonyManager.CALL_STATE_IDLE)
        // Back to idle, the service is started again and the flag is cleared.
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(prefs.getBoolean(LockSettings.getStopedByCallKey(), true))
    }

    @Test
    fun buttonActionTakesItsBroadcast() {
        val intent = Intent().setComponent(ComponentName(app, ButtonAction::class.java))
        // The manifest must map this explicit intent to ButtonAction. Sending it then only has to
        // run without throwing.
        assertEquals(ButtonAction::class.java.name, app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name)
        broadcast(intent)
    }
}
