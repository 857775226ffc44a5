/*
 * Each launch switches the stored show/hide value between the two lock labels. When the key is
 * missing, the hide label is read, so the first launch always takes the hide path. On that path
 * the show label is stored, an update notification is sent, a "Lock Hidden" toast is shown and the
 * activity finishes without inflating a layout. On the other path the layout and ad are shown and
 * back is blocked. After 3 seconds, back is allowed again, the close icon appears, the text
 * changes to "Activated" and the notification is sent.
 */
package viaweb.app.notouch

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import viaweb.app.notouch.ResourceIds.ViewIds

class TransparentActivity : Activity() {

    private var viewCache: HashMap<Int,View>? = null
    fun findCachedView(vId:Int):View?{
        if(viewCache==null){
            viewCache = HashMap()
        }
        var vRef = viewCache!![vId]
        if(vRef==null){
            vRef = findViewById(vId)
            viewCache!![vId] = vRef
        }
        return vRef
    }

    /**
     * Set to false while the activating message is shown; onBackPressed ignores the back key until
     * it is true again.
     */
    private var backAllowed = true
    /**
     * The close icon is given its listener first and then hidden. It stays hidden until the
     * delayed task in showActivatingMessage makes it visible.
     */
    private fun setupViews(){
        setContentView(R.layout.activity_transparent)
        (findCachedView(ViewIds.img_close) as ImageView).setOnClickListener{
            finish()
        }

        val adView =findCachedView(ViewIds.adView2) as AdView
        loadAd(adView)
        (findCachedView(ViewIds.img_close) as ImageView).visibility = View.INVISIBLE
        showActivatingMessage("Icon Hidden")
    }

    private fun loadAd(view: AdView) {
        MobileAds.initialize(applicationContext, LockSettings.getAdAppId())
        val adRequest = AdRequest.Builder()
                .build()
        view.loadAd(adRequest)
    }

    fun setBackAllowed(allowed:Boolean){
        this.backAllowed = allowed
    }

    override fun onBackPressed() {
        if(backAllowed){
            super.onBackPressed()
        }
    }

    /**
     * The value passed is 80% of the screen height in pixels, cut to an integer. For example, a
     * height of 1920 gives 1536.
     */
    private fun showActivatingMessage(msg:String){
        setBackAllowed(false)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val dialog = d.a.a.a(this)
        Log.d("vw",height.toString())
        dialog.a((0.8*height).toInt())
        dialog.a(msg)
        Handler().postDelayed({
            // This method will be executed once the timer is over
            setBackAllowed(true)
            // Any exception thrown by these view updates or by the notification call is caught and
            // dropped, so the delayed task ends without effect on the activity.
            try{
                (findCachedView(ViewIds.img_close) as ImageView).visibility = View.VISIBLE
                (findCachedView(ViewIds.tv_activating) as TextView).text = "Activated"
                LockSettings.sendUpdateNotification(this)

            }catch (e:Exception) {
            }

        }, 3000)

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pref = this.getSharedPreferences(LockSettings.getDataPrefsName(), Context.MODE_PRIVATE)
        val editor = pref.edit()
        // When nothing is stored yet, the hide label is used, so the comparison below is false and
        // the else branch runs.
        val s = pref.getString(LockSettings.getShowHideAction(), LockSettings.getHideLockLabel())
        if(s== LockSettings.getShowLockLabel()){
            editor.putString(LockSettings.getShowHideAction(), LockSettings.getHideLockLabel()).commit()
            setupViews()

        }
        else {
            editor.putString(LockSettings.getShowHideAction(), LockSettings.getShowLockLabel()).commit()
            LockSettings.sendUpdateNotification(this)
            val toast = Toast.makeText(this,"Lock Hidden", Toast.LENGTH_SHORT)
            toast.show()
            finish()

        }
    }
}
