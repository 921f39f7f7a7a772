/*
 * Tests HSVColorPaletteBar as a one-channel slider for hue, saturation or value. bar() lays each
 * bar out 300 px wide so a touch's x maps onto its range, and touch() sends MotionEvents at a
 * fixed y of 10. One test converts an RGB colour through every palette type; the other drags past
 * both ends and then back inside.
 */
package com.dorlarel.sticky.customize_view

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HSVColorPaletteBarTest {
    private fun bar(type: HSVColorPaletteBar.PaletteType): HSVColorPaletteBar {
        val bar = HSVColorPaletteBar(RuntimeEnvironment.getApplication(), null)
        bar.setPaletteType(type)
        bar.layout(0, 0, 300, 30)
        return bar
    }

    private fun touch(bar: HSVColorPaletteBar, action: Int, x: Float) {
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10f, 0))
    }

    @Test
    fun setRGBGivesBackTheColoursHueSaturationAndValue() {
        val color = Color.rgb(51, 102, 204)
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // PaletteType's declared order must match colorToHSV's H, S, V order, since index i picks
        // the expected component.
        HSVColorPaletteBar.PaletteType.values().forEachIndexed { i, type ->
            val bar = bar(type)
            bar.setRGB(color)
            assertEquals(hsv[i], bar.value, 0.001f)
        }
    }

    @Test
    fun touchPastEitherEndHoldsTheValueAtTheRangesEnd() {
        val hue = bar(HSVColorPaletteBar.PaletteType.H)
        var changes = 0
        hue.setOnTouchAndValueChange { changes++ }
        // x = -40 lies left of the bar and 900 lies far right of its 300 px width; both must clamp
        // to the range ends.
        touch(hue, MotionEvent.ACTION_DOWN, -40f)
        assertEquals(0f, hue.value, 0f)
        touch(hue, MotionEvent.ACTION_MOVE, 900f)
        assertEquals(360f, hue.value, 0f)
        // Each touch fires the listener once, even when clamped, giving two calls.
        assertEquals(2, changes)

        val saturation = bar(HSVColorPaletteBar.PaletteType.S)
        touch(saturation, MotionEvent.ACTION_DOWN, 900f)
        assertEquals(1f, saturation.value, 0f)
        touch(saturation, MotionEvent.ACTION_MOVE, 150f)
        // 150 is half of the 300 px width, so saturation should land near 0.5.
        assertTrue(saturation.value in 0.49f..0.51f)
    }
}
