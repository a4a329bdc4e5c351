/*
 * Inflates activity_liveness into a host activity under the library theme and forces a 720 by 1280
 * layout pass. It then checks that the views the screen looks up exist with the expected parent
 * types. Next it drives the LivenessUIView overlay with a normalised face rect, the small scan
 * stage and the error status, and lets posted work run. After one draw it checks which scanning
 * animation is visible and how wide it is.
 */
package com.solsato.lib.liveness.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The liveness screen's layout behind the gate: the views the screen and its pieces look up, and the overlay at work. */
@RunWith(RobolectricTestRunner::class)
class LivenessLayoutTest {

    @Test
    fun layoutHoldsTheViewsAndTheOverlayFollowsTheFaceOval() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The theme is set before setContentView, so the inflated views resolve their attributes
        // against it.
        activity.setTheme(com.solsato.lib.ui.R.style.Theme_Solsato_NoActionBar)
        activity.setContentView(R.layout.activity_liveness)
        // The root is reached as drawView's parent, which holds only while drawView sits directly
        // under the root ConstraintLayout.
        val root = activity.findViewById<ConstraintLayout>(R.id.drawView).parent as ConstraintLayout
        // A test activity gets no real layout pass, so this explicit measure and layout gives the
        // overlay the 720 px width the size check below depends on.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)

        val overlay = activity.findViewById<LivenessUIView>(R.id.drawView)
        assertTrue(activity.findViewById<TextView>(R.id.textTips).layoutParams is ConstraintLayout.LayoutParams)
        assertTrue(activity.findViewById<View>(R.id.viewLivenessInfo).layoutParams is ConstraintLayout.LayoutParams)
        assertTrue(activity.findViewById<View>(com.solsato.lib.ui.R.id.popup_view) is ConstraintLayout)
        assertTrue(activity.findViewById<View>(com.solsato.lib.ui.R.id.view_loading) != null)

        // The rect spans 0.15 to 0.85 of the width, so the oval is 0.7 × 720 = 504 px wide.
        overlay.setFaceNormalizedRect(RectF(0.15f, 0.2f, 0.85f, 0.7f))
        overlay.updateUiStage(UiStage.SmallScanStage)
        overlay.setUIStatus(UiStatus.ErrorStatus)
        // Idling runs anything the overlay posted to the main looper, so the visibility and layout
        // params read below are settled.
        shadowOf(Looper.getMainLooper()).idle()
        overlay.draw(Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)))

        val small = overlay.findViewById<LottieAnimationView>(R.id.animation_scanning_2_small)
        val large = overlay.findViewById<LottieAnimationView>(R.id.animation_scanning_2_large)
        assertEquals(View.VISIBLE, small.visibility)
        assertEquals(View.GONE, large.visibility)
        // The oval is 70% of 720 px wide; the animation is 1.1 times the oval less its 20 px padding.
        assertEquals(((0.7f * 720 - 20) * 1.1f).toInt(), small.layoutParams.width)
    }
}
