/*
 * Lets the user set the lock password and change two stored lock options, and shows a banner ad.
 * onCreate opens the private preferences file and makes one editor, which every later handler
 * uses; that is why both fields are lateinit and must not be read before onCreate runs. Each write
 * commits at once. Switching on the call option may need the phone-state permission. The
 * permission request is sent with code 1, and the stored value is written only when
 * onRequestPermissionsResult receives a grant.
 */
package viaweb.app.notouch

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText
import org.jetbrains.anko.alert
import org.jetbrains.anko.checkBox
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.noButton
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.yesButton
import viaweb.app.notouch.ResourceIds.ViewIds

class PasswordActivity : AppCompatActivity() {

    /**
     * Created on first lookup. Maps a view id to the view found for it, so findViewById runs once
     * per id.
     */
    private var viewCache: HashMap<Int,View>? = null

    /**
     * MobileAds is initialised with the app id before the request is built, and the ad is then
     * loaded into the adView1 view.
     */
    private fun loadAds(){
        MobileAds.initialize(applicationContext,LockSettings.getAdAppId())
        val adRequest = AdRequest.Builder()
                .build()
        val adView =findCachedView(ViewIds.adView1) as AdView
        adView.loadAd(adRequest)
    }

    /**
     * When a lookup result is null, the null is stored but the check below treats it as a miss, so
     * the next call for that id searches again.
     */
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

    lateinit var pref: SharedPreferences

    lateinit var editor: SharedPreferences.Editor

    /**
     * If the permission is already granted, the checkbox state is written now. If not, the request
     * with code 1 is sent and the write waits for onRequestPermissionsResult. The toast always
     * reports the checkbox state, whichever branch runs.
     */
    fun applyExceptCallSetting(){
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            // The setting is stored once the permission result arrives
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        1)

        } else {
            // Permission has already been granted
            editor.putBoolean(LockSettings.getCallExceptionKey(),(findCachedView(ViewIds.except_call) as CheckBox).isChecked).commit()

        }
        var text:String
        if((findCachedView(ViewIds.except_call) as CheckBox).isChecked){
            text = "Enabled"
        }else{
            text = "Disabled"
        }
        val toast = Toast.makeText(this,text, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Accepts the text only if it is at least two characters long after trimming. For example, " a
     * " trims to "a", which has length 1 and is rejected. On success the password is committed and
     * the activity closes.
     */
    fun savePassword(){
        val pass = (findCachedView(ViewIds.new_password) as ShowHidePasswordEditText).text.toString().trim()
        if(pass.length>1){
            editor.putString(LockSettings.getCurrentPassKey(),pass).commit()
            val toast = Toast.makeText(this,"password updated", Toast.LENGTH_SHORT)
            toast.show()
            finish()
        }else{
            val toast = Toast.makeText(this,"password must be minimum two digit length", Toast.LENGTH_LONG)
            toast.show()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_password)
        pref = this.getSharedPreferences(LockSettings.getDataPrefsName(), Context.MODE_PRIVATE)
        editor = pref.edit()
        // The default is true when the key is absent, so the notice appears on every start until
        // the user ticks the box and presses yes.
        if(pref.getBoolean(LockSettings.getShowDefaultPasswordKey(),true)){
            alert("Your default password is '${LockSettings.getDefaultPassword()}'. You can change it to a new password anytime","Information"){
                // Holds the checkbox built inside customView so that the yes handler can read its
                // state later.
                var box:CheckBox? = null
                customView {
                    verticalLayout {
                        box = checkBox("Don't show this again") {
                            isChecked = false
                        }.lparams(width = matchParent, height = wrapContent) {
                            margin = dip(10)
                            leftMargin = dip(15)
                        }
                    }
                }

                yesButton {

                    if(box?.isChecked == true)
                        editor.putBoolean(LockSettings.getShowDefaultPasswordKey(),false).commit()
                }
                // The no button only closes the dialog; the notice will appear again next time.
                noButton {  }
            }.show()
        }
        (findCachedView(ViewIds.btn_setpassword) as Button).setOnClickListener {
            savePassword()
        }


        (findCachedView(ViewIds.except_call) as CheckBox).setOnClickListener {
            applyExceptCallSetting()
        }

        // The checkbox starts unchecked when nothing is stored, and each click writes its new
        // state at once.
        val disablePass = pref.getBoolean(LockSettings.getDisablePasswordKey(),false);
        (findCachedView(ViewIds.disable_password) as CheckBox).isChecked = disablePass
        (findCachedView(ViewIds.disable_password) as CheckBox).setOnClickListener{
            editor.putBoolean(LockSettings.getDisablePasswordKey(),(findCachedView(ViewIds.disable_password) as CheckBox).isChecked).commit()
            val text = if ((findCachedView(ViewIds.disable_password) as CheckBox).isChecked) "Sure! We will not ask you again " else "password activated"
            val toast = Toast.makeText(this,text, Toast.LENGTH_SHORT)
            toast.show()
        }

        val cb =findCachedView(ViewIds.except_call)  as CheckBox
        cb.isChecked = pref.getBoolean(LockSettings.getCallExceptionKey(),false);
        (findCachedView(ViewIds.new_password) as ShowHidePasswordEditText).setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            // If the event is a key-down event on the "enter" button
            if (event.action == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                savePassword()
            }
            // Returning false leaves the key event unconsumed. Saving happens only on the key-down
            // event, so the matching key-up does not save a second time.
            false
        })
        loadAds()


    }

    /**
     * Only request code 1, the one sent from applyExceptCallSetting, is handled here.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()) {
                    // On a grant, the state of the call checkbox is stored. If the result arrays
                    // are empty, nothing is stored and the box keeps its current state.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED){

                        editor.putBoolean(LockSettings.getCallExceptionKey(),(findCachedView(ViewIds.except_call) as CheckBox).isChecked).commit()

                    } else {

                        // Permission denied, so the setting is switched off again
                        (findCachedView(ViewIds.except_call) as CheckBox).isChecked = false;
                    }
                }

            }
            else -> {
                // Ignore all other requests.
            }
        }
    }
}
