/*
 * Cancels the pulse animation when its view leaves the window; attaching does nothing.
 */
package co.zw.niaxatechnologies.client

import android.animation.ObjectAnimator
import android.view.View

class PulseStopListener(private val pulse: ObjectAnimator) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit
    override fun onViewDetachedFromWindow(v: View) = pulse.cancel()
}
