// Stand-in for the parts of the Anko library that the app calls (Anko is not served here):
// alert dialogs built on the framework's AlertDialog, a small layout DSL, find, dip and the
// layout-size constants.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

var ViewGroup.MarginLayoutParams.margin: Int
    get() = leftMargin
    set(value) = setMargins(value, value, value, value)

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

@Suppress("UNCHECKED_CAST")
fun <T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

class AlertBuilder(val ctx: Context) {
    internal val builder = AlertDialog.Builder(ctx)

    fun positiveButton(text: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(text: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): DialogInterface = builder.show()
}

fun AlertBuilder.customView(dsl: ViewManager.() -> Unit) {
    builder.setView(FrameLayout(ctx).apply(dsl))
}

fun AlertBuilder.yesButton(handler: (dialog: DialogInterface) -> Unit) = positiveButton("Yes", handler)

fun AlertBuilder.noButton(handler: (dialog: DialogInterface) -> Unit) = negativeButton("No", handler)

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: AlertBuilder.() -> Unit): AlertBuilder =
    AlertBuilder(this).apply { builder.setMessage(message).setTitle(title); init() }

private fun <T : View> ViewManager.addTo(view: T, init: T.() -> Unit): T {
    view.init()
    // In this stub each child is added with wrap-content size after init has run, so any params
    // set by lparams inside init are replaced. Anko adds the child and keeps the params it already
    // has.
    addView(view, ViewGroup.LayoutParams(wrapContent, wrapContent))
    return view
}

fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit): _LinearLayout =
    addTo(_LinearLayout((this as ViewGroup).context), init)

fun ViewManager.checkBox(text: CharSequence?, init: CheckBox.() -> Unit): CheckBox =
    addTo(CheckBox((this as ViewGroup).context).apply { this.text = text }, init)

@Suppress("ClassName")
open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    init {
        orientation = VERTICAL
    }

    fun <T : View> T.lparams(width: Int, height: Int, init: LinearLayout.LayoutParams.() -> Unit): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}
