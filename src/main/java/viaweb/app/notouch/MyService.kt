/*
 * Runs a foreground service that places a draggable toggle button in a system overlay window and
 * uses it to lock or unlock the screen. onCreate restores the saved lock flag and position from
 * shared preferences, builds and wires the overlay, adds it to the window manager, and posts the
 * ongoing notification. A double tap on the button calls toggleLock. That either switches state
 * directly through updateState into showButton or hideButton, or launches UnlockActivity.
 * showButton and hideButton rewrite the window flags and persist the locked flag, which
 * startPolling and a restarted onCreate read back. onStartCommand shrinks the button and stops the
 * service, or grows it, depending on intent extras, and onDestroy removes the overlay.
 */
package viaweb.app.notouch

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.telephony.TelephonyManager
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.Toast
import android.widget.ToggleButton
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.daimajia.easing.Glider
import com.daimajia.easing.Skill
import org.jetbrains.anko.sdk25.coroutines.onTouch
import java.util.Calendar

class MyService : Service() {

    /**
     * Handles to the latest fade-in and delayed fade-out from startAnimations. They stay
     * uninitialized until the first call, so the overlay touch handler relies on its catch and
     * hideButton checks isInitialized.
     */
    lateinit var inAnimation: YoYo.YoYoString
    lateinit var outAnimation: YoYo.YoYoString

    /**
     * Holds the locked flag, the show/hide label and the button position under "params.x" and
     * "params.y". The single editor below is reused for every write, and each write is committed
     * synchronously.
     */
    lateinit var prefs: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    lateinit var toggleButton: ToggleButton
    /**
     * Container that is actually added to the window manager, so every updateViewLayout and
     * removeView targets it rather than the inflated view.
     */
    private var layout: LinearLayout? = null
    private var windowManager: WindowManager? = null
    lateinit var view: View
    /**
     * Reset on each ACTION_UP and set true when that tap completes a double tap, which suppresses
     * the delayed hint toast after a toggle.
     */
    var isMoving: Boolean = false
    /**
     * Drives the status bar polling loop; onDestroy clears every callback it holds.
     */
    private val mainHandler = Handler()

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences(LockSettings.getDataPrefsName(), Context.MODE_PRIVATE)

        //Initialize Editor object to make changes to settings easily
        editor = prefs.edit()

        // Reset the show/hide action to its default
        editor.putString(LockSettings.getShowHideAction(), LockSettings.getHideLockLabel()).commit()

        //Create instance of the current windowManager to show, move and destroy the button view
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        layout = LinearLayout(this)

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null root, so the XML root's own layout params are not applied before
        // the view is attached to layout.
        view = inflater.inflate(R.layout.button_interface, null).also({ layout!!.addView(it) })

        // get the button from the layout
        toggleButton = view.findViewById(R.id.toggleButton)
        // Restores the lock state saved by showButton/hideButton, so a restarted service comes
        // back locked, replays the fade cycle and keeps the status bar collapsed again.
        val running = prefs.getBoolean(LockSettings.getLockedKey(), false)

        // Mirrors the persisted state: a service restarted while locked starts checked, replays
        // the fade cycle and, on Android O and above, resumes collapsing the status bar.
        toggleButton.isChecked = running
        if (running) {
            startAnimations(toggleButton)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startPolling()
        }


        //Set button position to last saved location
        var params = createLayoutParams(toggleButton.isChecked)
        // Defaults are 0 and 100 when no drag has ever saved a position.
        params.x = prefs.getInt("params.x", 0)
        params.y = prefs.getInt("params.y", 100)

        // The touch handlers and addView use this reference; the windowManager field is used only
        // in onDestroy.
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Touching the overlay fades the button back in unless the fade out is already running
        layout!!.onTouch { v, event ->
            try {
                val action = event.action
                if (action == MotionEvent.ACTION_DOWN) {
                    // If no animation has started yet, reading outAnimation throws, and the catch
                    // below starts the fade cycle anyway.
                    if (!outAnimation.isStarted)
                        startAnimations(toggleButton)
                }
            } catch (e: Exception) {
                startAnimations(toggleButton)
            }
        }

        // Keeps per-gesture state. Down records the start positions, up detects double taps
        // against lastTap, and move drags the overlay only while unlocked.
        toggleButton.setOnTouchListener(object : View.OnTouchListener {
            private var touchX: Float = 0f
            private var touchY: Float = 0f
            // Unset until the first ACTION_UP, so on that first tap the comparison below throws
            // and is swallowed, meaning the first tap can never count as a double tap.
            lateinit var lastTap: Calendar
            private var startX: Int = 0
            private var startY: Int = 0
            private var lastAction: Int = 0

            override fun onTouch(v: View, event: MotionEvent): Boolean {

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // params is the captured var that move events replace, so each drag starts
                        // from the latest dragged position.
                        startX = params.x
                        startY = params.y

                        touchX = event.rawX
                        touchY = event.rawY
                    }
                    MotionEvent.ACTION_UP -> {
                        isMoving = false
                        // Runs 601 ms later, just past the 600 ms double-tap window. For example,
                        // with taps at 0 and 900 ms, the first runnable finds isMoving false at
                        // 601 ms and shows the hint (restarting the fade if locked). With taps at
                        // 0 and 400 ms, the second tap toggles and sets isMoving true first, so no
                        // hint appears.
                        Handler().postDelayed({
                            if (!isMoving) {
                                if (toggleButton.isChecked) {
                                    Toast.makeText(this@MyService, "double tap to unlock", Toast.LENGTH_SHORT).show()
                                    startAnimations(toggleButton)
                                } else {
                                    Toast.makeText(this@MyService, "double tap to lock", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }, 601)

                        try {
                            val now = Calendar.getInstance().timeInMillis
                            // For example, ups at 1000 and 1450 ms differ by 450 ms, which is
                            // under 600, so the lock toggles. lastTap is then reset to 1450, so a
                            // third up at 1800 ms would toggle again.
                            if (now - lastTap.timeInMillis < 600) {
                                toggleLock(toggleButton, wm, params)
                                isMoving = true
                            }
                        } catch (e: Exception) {
                        }

                        lastTap = Calendar.getInstance()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Drags are refused while locked; returning false leaves the event
                        // unconsumed.
                        if (toggleButton.isChecked)
                            return false
                        // The new position is the start position plus the finger offset. For
                        // example, startX 50 with rawX moving from 200 to 260 gives x 110.
                        params = createLayoutParams(toggleButton.isChecked)
                        params.x = startX + (event.rawX - touchX).toInt()
                        params.y = startY + (event.rawY - touchY).toInt()

                        //Record button params for restoring later
                        editor.putInt("params.x", params.x)
                        editor.putInt("params.y", params.y)
                        editor.commit()

                        wm.updateViewLayout(layout, params)
                    }
                    else -> return false
                }
                lastAction = event.action
                return true
            }
        })
        //Push the button to the window system
        try {
            // If adding the overlay throws, the code falls back to clicking MainActivity's
            // mainButton, and shows a toast if that also fails.
            wm.addView(layout, params)
        } catch (e: Exception) {
            try {
                MainActivity.mainButton.callOnClick()
            } catch (e2: Exception) {
                Toast.makeText(this, "Exception", Toast.LENGTH_SHORT).show()
            }

        }
        //Show a notification in the taskbar to serve as a persistent indicator and method of returning to the activity
        startForegroundNotification(this)
    }

    fun getLayout(): LinearLayout? {
        return layout
    }

    /**
     * The channel must exist before startForeground on Android O and above, because
     * buildNotification targets channel "No touch". Id 101 is reused by onDestroy.
     */
    fun startForegroundNotification(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationChannelHelper(ctx).createChannel()
        startForeground(101, buildNotification(ctx))
    }

    /**
     * Called after toggleLock has already flipped the button: checked locks via showButton,
     * unchecked unlocks via hideButton.
     */
    private fun updateState(wm: WindowManager, toggleB: ToggleButton, params: WindowManager.LayoutParams) {
        if (toggleB.isChecked)
            showButton(params, wm, toggleB)
        else
            hideButton(params, wm, toggleB)
    }

    /**
     * Both fades start together on the same view: fade-in runs from 0 to 1000 ms and fade-out from
     * 8000 to 9000 ms. Earlier handles are replaced without being stopped.
     */
    private fun startAnimations(toggleB: ToggleButton) {
        inAnimation = YoYo.with(Techniques.FadeIn).duration(1000).playOn(toggleB)
        outAnimation = YoYo.with(Techniques.FadeOut).duration(1000).delay(8000).playOn(toggleB)
    }

    /**
     * The channel id literal must match NotificationChannelHelper.channelId for the notification
     * to show on Android O and above.
     */
    private fun buildNotification(context: Context): Notification {
        val contentView = buildNotificationViews(context)

        return NotificationCompat.Builder(context, "No touch")
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setAutoCancel(false)
            .setOngoing(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setCustomContentView(contentView)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Active")
            .build()

    }

    //For 8.0, we need to present a notification channel for our notification to make it through
    class NotificationChannelHelper(private val context: Context) {

        /**
         * NotificationChannel exists only from API 26, so startForegroundNotification calls this
         * only on Android O and above.
         */
        fun createChannel() {
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = channelDescription
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(false)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        companion object {
            private val channelId = "No touch"
            private val channelName = "No touch Primary"
            private val channelDescription = "description"
        }
    }

    private fun buildNotificationViews(context: Context): RemoteViews {
        // Both PendingIntents use request code 0 and flags 0, and they target different activity
        // classes. The label shown defaults to the hide label that onCreate resets on each start.
        val contentView = RemoteViews(context.packageName, R.layout.custom_notification)
        val broadcastIntent = Intent("Download_Cancelled")
        broadcastIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val switchIntent = Intent(context, TransparentActivity::class.java)
        val hidePendingSwitchIntent = PendingIntent.getActivity(context, 0, switchIntent, 0)

        val settingsIntent = Intent(context, MainActivity::class.java)
        val hidePendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, 0)

        //Connect a custom layout icon and lay intent for option to hide/show the button
        contentView.setOnClickPendingIntent(R.id.show_hide_icon, hidePendingSwitchIntent)

        //Notification base used to bring the app to the foreground when clicked
        contentView.setOnClickPendingIntent(R.id.ll_notificationbase, hidePendingIntent)

        //Set corresponding text for visibility toggle
        contentView.setTextViewText(
            R.id.show_hide_icon,
            prefs.getString(LockSettings.getShowHideAction(), LockSettings.getHideLockLabel())
        )

        return contentView
    }

    /**
     * Builds fresh lock-mode params with FLAG_LOCAL_FOCUS_MODE and the saved position instead of
     * using the params argument; these match createLayoutParams(true).
     */
    private fun showButton(params: WindowManager.LayoutParams, wm: WindowManager, toggleB: ToggleButton) {
        //Return params to default values
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
            WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )
        //Restore button position to last saved value
        params.x = prefs.getInt("params.x", 0)
        params.y = prefs.getInt("params.y", 100)


        //Progressively fade out button
        YoYo.with(Techniques.FadeOut).duration(700).playOn(toggleB)

        //Apply the locked params to the button
        wm.updateViewLayout(layout, params)

        //Mark the button as locked
        editor.putBoolean(LockSettings.getLockedKey(), true).commit()

        //On Android O and above, keep collapsing the status bar while locked
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startPolling()
    }

    /**
     * Collapses the status bar every 100 ms. The loop ends after the first run that finds
     * lockedKey false, or when the service is destroyed.
     */
    private fun startPolling() {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                // Each run collapses before checking the flag, so one collapse still happens after
                // an unlock.
                LockSettings.collapseStatusBar(this@MyService)
                if (prefs.getBoolean(LockSettings.getLockedKey(), false)) {
                    mainHandler.postDelayed(this, 100)
                }
            }
        }, 100)
    }

    /**
     * Builds unlock-mode params with FLAG_NOT_FOCUSABLE and the saved position, matching
     * createLayoutParams(false).
     */
    private fun hideButton(params: WindowManager.LayoutParams, wm: WindowManager, toggleB: ToggleButton) {
        // Return overlay params to default values
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )

        //Return button to last saved location
        params.x = prefs.getInt("params.x", 0)
        params.y = prefs.getInt("params.y", 100)

        //Apply the unlocked params to the button
        wm.updateViewLayout(layout, params)

        //Stop in and out animations in case they are currently running; none has run before the first fade
        if (::outAnimation.isInitialized) {
            // Both handles are always assigned together in startAnimations, so checking one covers
            // both.
            outAnimation.stop()
            inAnimation.stop()
        }

        //Fade in the button
        YoYo.with(Techniques.FadeIn).duration(700).playOn(toggleB)

        //Mark the button as unlocked
        editor.putBoolean(LockSettings.getLockedKey(), false).commit()
    }

    /**
     * Scales both axes from 1 to 0.1 over 1200 ms with BackEaseOut easing; onStartCommand waits
     * 1200 ms before stopSelf so this finishes first.
     */
    private fun shrinkButton(toggleB: ToggleButton) {
        val shrinkSet = AnimatorSet()

        val scaleX = Glider.glide(Skill.BackEaseOut, 1200f, ObjectAnimator.ofFloat(toggleB, "scaleX", 1f, 0.1f))
        val scaleY = Glider.glide(Skill.BackEaseOut, 1200f, ObjectAnimator.ofFloat(toggleB, "scaleY", 1f, 0.1f))
        shrinkSet.playTogether(scaleX, scaleY)
        shrinkSet.setDuration(1200).start()
    }

    /**
     * Reverse of shrinkButton, scaling both axes from 0.1 back to 1 over 1200 ms.
     */
    private fun growButton(toggleB: ToggleButton) {
        val growSet = AnimatorSet()

        val scaleX = Glider.glide(Skill.BackEaseOut, 1200f, ObjectAnimator.ofFloat(toggleB, "scaleX", 0.1f, 1f))
        val scaleY = Glider.glide(Skill.BackEaseOut, 1200f, ObjectAnimator.ofFloat(toggleB, "scaleY", 0.1f, 1f))
        growSet.playTogether(scaleX, scaleY)
        growSet.setDuration(1200).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops polling even if the locked flag is still true. The flag stays persisted, so a
        // restart resumes the lock.
        mainHandler.removeCallbacksAndMessages(null)

        //Remove the button from the window manager
        try {
            // Exceptions are swallowed, for example when addView had failed and the layout was
            // never attached.
            windowManager!!.removeView(layout)
        } catch (e: Exception) {
        }


        // When the switch-on key is set, the same notification id 101 is posted as a plain
        // notification after the foreground state ends.
        if (prefs.getBoolean(LockSettings.getSwitchOnKey(), false)) {
            buildNotification(this)

            // Using the NotificationManager class you can notify the user of events
            // That happen in the background.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Builds a notification and issues it.
            notificationManager.notify(101, buildNotification(this))
            Log.d("vw", "notification posted")
        }
    }

    /**
     * A null intent or missing extras throws inside the try and is ignored, leaving START_STICKY
     * as the result. After the system restarts the service, onCreate restores state from
     * preferences.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val status = intent!!.extras!!["status"]
            if (status == LockSettings.getUpdateNotificationAction()) {
                // When the stored label equals the show label, the button shrinks and the service
                // stops 1200 ms later; otherwise it grows. The foreground notification is then
                // rebuilt so its label reflects the preference.
                if (prefs.getString(LockSettings.getShowHideAction(), LockSettings.getHideLockLabel()) == LockSettings.getShowLockLabel()) {
                    shrinkButton(toggleButton)
                    Handler().postDelayed({
                        try {
                            stopSelf()
                        } catch (e: Exception) {
                        }
                    }, 1200L)
                } else {
                    growButton(toggleButton)
                }
                startForegroundNotification(this)
            }
            // A "stop" status stops the service directly, independent of the notification update
            // branch.
            if (status == "stop")
                stopSelf()
        } catch (e: Exception) {
        }

        return START_STICKY
    }

    /**
     * The button flips first, so the check below sees the new state. Switching to locked always
     * goes direct. Unlocking goes direct only if the password is disabled, or if the keyguard is
     * showing and the phone is not ringing. For example, when locked with the password enabled and
     * no keyguard, the result is false, so UnlockActivity is launched and no window params or
     * stored flag are changed here.
     */
    private fun toggleLock(toggleb: ToggleButton, wm: WindowManager, params: WindowManager.LayoutParams) {
        toggleb.isChecked = !toggleb.isChecked

        val disabled = prefs.getBoolean(LockSettings.getDisablePasswordKey(), false)
        val myKM = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val telephonyManager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val callState = telephonyManager.callState
        val isPhoneCalling = callState == TelephonyManager.CALL_STATE_RINGING

        val directUnlock = disabled or toggleb.isChecked or (myKM.inKeyguardRestrictedInputMode() && !isPhoneCalling)

        if (directUnlock) {
            updateState(wm, toggleb, params)
            Log.d("vw", "direct unlock")
        } else {
            val intent = Intent(this@MyService, UnlockActivity::class.java)
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            Log.d("vw", "unlock activity")
            startActivity(intent)
        }
    }

    /**
     * Locked params use FLAG_LOCAL_FOCUS_MODE and unlocked params use FLAG_NOT_FOCUSABLE. The
     * window type is TYPE_APPLICATION_OVERLAY on Android O and above and TYPE_SYSTEM_ERROR
     * earlier. No position is set, so callers assign x and y.
     */
    private fun createLayoutParams(isLocked: Boolean): WindowManager.LayoutParams {
        return if (isLocked)
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            )
        else
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            )
    }
}
