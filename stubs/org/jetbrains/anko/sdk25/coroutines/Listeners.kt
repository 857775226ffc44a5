// Stand-in for Anko's sdk25 coroutine listeners (Anko is not served here): each sets the view's
// real listener and runs the handler on the calling (main) thread.
package org.jetbrains.anko.sdk25.coroutines

import android.view.MotionEvent
import android.view.View

fun View.onClick(handler: (v: View?) -> Unit) = setOnClickListener { handler(it) }

fun View.onTouch(returnValue: Boolean = false, handler: (v: View, event: MotionEvent) -> Unit) =
    setOnTouchListener { v, event -> handler(v, event); returnValue }
