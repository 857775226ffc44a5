/*
 * Robolectric tests of the lock overlay service: where the overlay appears and which notification
 * it posts, dragging it and saving its position, the double-tap lock and unlock rules, and the
 * update and stop status requests. Each test starts the service through
 * LockSettings.startLockService and then builds the service from that queued intent, so the
 * service receives exactly the extras the app sends. Touches are synthesised MotionEvents sent to
 * toggleButton. Timed behaviour is driven by idling the main looper.
 */
package viaweb.app.notouch

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MyServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(LockSettings.getDataPrefsName(), Context.MODE_PRIVATE)

    private fun startService(): MyService {
        LockSettings.startLockService(app)
        // nextStartedService takes the intent that startLockService queued. create and
        // startCommand then run onCreate and onStartCommand with that intent.
        return Robolectric.buildService(MyService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
    }

    private fun touch(service: MyService, action: Int, x: Float = 0f, y: Float = 0f) {
        service.toggleButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    private fun tap(service: MyService) {
        touch(service, MotionEvent.ACTION_DOWN)
        touch(service, MotionEvent.ACTION_UP)
    }

    /**
     * The overlay's params are window params, and their x and y hold its position on screen.
     */
    private fun params(service: MyService) = service.getLayout()!!.layoutParams as WindowManager.LayoutParams

    @Test
    fun startShowsOverlayAtSavedPositionWithNotification() {
        val service = startService()
        // With nothing saved, the overlay starts at x 0, y 100.
        assertEquals(0, params(service).x)
        assertEquals(100, params(service).y)
        assertTrue(service.getLayout()!!.isAttachedToWindow)

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(101, shadowOf(service).lastForegroundNotificationId)
        // The notification's RemoteViews are inflated into a throwaway parent so the label can be
        // read. With no saved action, the label is the hide label.
        val shown = notification.contentView.apply(app, FrameLayout(app))
        assertEquals(LockSettings.getHideLockLabel(), shown.findViewById<TextView>(R.id.show_hide_icon).text)
    }

    @Test
    fun dragWhileUnlockedMovesAndSavesPosition() {
        val service = startService()
        // Down at (10, 10) and a move to (40, 60) give a delta of (30, 50). Added to the start
        // position (0, 100), this gives (30, 150), which is both saved and applied to the window.
        touch(service, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(service, MotionEvent.ACTION_MOVE, 40f, 60f)
        assertEquals(30, prefs.getInt("params.x", -1))
        assertEquals(150, prefs.getInt("params.y", -1))
        assertEquals(30, params(service).x)
        assertEquals(150, params(service).y)
    }

    @Test
    fun doubleTapLocksSingleTapOnlyHints() {
        val service = startService()
        tap(service)
        // A lone tap is judged only after the double-tap window has passed. Idling 601 ms lets
        // that step run and post the hint toast, and the tap does not lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(601))
        assertEquals("double tap to lock", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean(LockSettings.getLockedKey(), false))

        // A new service has its own last tap, so the single tap above is not counted here.
        val locking = startService()
        tap(locking)
        tap(locking)
        assertTrue(prefs.getBoolean(LockSettings.getLockedKey(), false))
        // Two taps on the same service lock it: the flag is saved and the button shows checked.
        assertTrue(locking.toggleButton.isChecked)

        // Locked: drags are refused.
        touch(locking, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(locking, MotionEvent.ACTION_MOVE, 40f, 60f)
        // -1 means nothing was saved, because the locked service ignored the move.
        assertEquals(-1, prefs.getInt("params.x", -1))

        // A destroyed service stops keeping the status bar collapsed.
        locking.onDestroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // After the service is destroyed and two seconds have been idled, no task is left
        // scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun doubleTapWhileLockedOpensUnlockScreenOrUnlocksWhenPasswordDisabled() {
        // The locked flag is saved before start, so the new service comes up checked.
        prefs.edit().putBoolean(LockSettings.getLockedKey(), true).commit()
        val service = startService()
        assertTrue(service.toggleButton.isChecked)
        tap(service)
        tap(service)
        // While a password is required, the double tap only opens the unlock screen, and the flag
        // stays locked.
        assertEquals(UnlockActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(prefs.getBoolean(LockSettings.getLockedKey(), false))

        prefs.edit().putBoolean(LockSettings.getDisablePasswordKey(), true).commit()
        val direct = startService()
        tap(direct)
        tap(direct)
        // With the password disabled, the double tap unlocks directly and opens no screen.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(prefs.getBoolean(LockSettings.getLockedKey(), true))

        // Locked and unlocked by the same service before any fade has run.
        val again = startService()
        tap(again)
        tap(again)
        // Real time, not looper time, separates the two pairs, so they count as two double taps:
        // one that locks and one that unlocks.
        Thread.sleep(600)
        tap(again)
        tap(again)
        assertFalse(prefs.getBoolean(LockSettings.getLockedKey(), true))
    }

    @Test
    fun stopAndUpdateNotificationStatuses() {
        val service = startService()
        // With the show label saved, the update makes the service fade the button to 0.1 scale and
        // stop itself.
        prefs.edit().putString(LockSettings.getShowHideAction(), LockSettings.getShowLockLabel()).commit()
        LockSettings.sendUpdateNotification(app)
        // The update intent is taken from the queue and passed to the running service by hand.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        // 1200 ms of looper time lets the scale animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals(0.1f, service.toggleButton.scaleX, 0.001f)
        assertTrue(shadowOf(service).isStoppedBySelf)

        val shown = startService()
        LockSettings.sendUpdateNotification(app)
        shown.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        // Started after the first update, this service stays at full scale and keeps running after
        // its own update.
        assertEquals(1f, shown.toggleButton.scaleX, 0.001f)
        assertFalse(shadowOf(shown).isStoppedBySelf)

        LockSettings.stopLockService(app)
        // stopLockService queues a stop status, and delivering it makes the service stop itself.
        shown.onStartCommand(shadowOf(app).nextStartedService, 0, 3)
        assertTrue(shadowOf(shown).isStoppedBySelf)
    }
}
