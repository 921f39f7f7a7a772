package com.dorlarel.sticky.customize_view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * One bar of the colour palette: the gradient of its component (hue, saturation or value) across
 * its width with the other two held, and a thumb at the value. A touch or drag sets the value.
 */
class HSVColorPaletteBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * The ordinal indexes hsv, so the order H, S, V must match the array.
     */
    enum class PaletteType { H, S, V }

    private var paletteType = PaletteType.H
    // 色相 0..360, 彩度 0..1, 明度 0..1
    private val hsv = floatArrayOf(0f, 1f, 1f)
    private var thumbColor = Color.DKGRAY
    private var onTouchAndValueChange: (() -> Unit)? = null
    private val barPaint = Paint()
    private val thumbPaint = Paint()

    /** The component this bar edits. */
    val value: Float
        get() = hsv[paletteType.ordinal]

    fun setPaletteType(type: PaletteType) {
        paletteType = type
        invalidate()
    }

    /**
     * colorToHSV drops alpha, so only the hue, saturation and value are kept.
     */
    fun setRGB(color: Int) {
        Color.colorToHSV(color, hsv)
        invalidate()
    }

    fun setH(h: Float) {
        hsv[0] = h
        invalidate()
    }

    fun setS(s: Float) {
        hsv[1] = s
        invalidate()
    }

    fun setV(v: Float) {
        hsv[2] = v
        invalidate()
    }

    /**
     * toInt keeps the low 32 bits, so 0xFF444444L gives the same ARGB Int.
     */
    fun setThumbColor(color: Long) {
        thumbColor = color.toInt()
        invalidate()
    }

    fun setOnTouchAndValueChange(listener: () -> Unit) {
        onTouchAndValueChange = listener
    }

    private fun maxValue(): Float {
        return if (paletteType == PaletteType.H) 360f else 1f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The hue bar needs its six corners; saturation and value are linear between two ends.
        val steps = if (paletteType == PaletteType.H) 6 else 1
        val colors = IntArray(steps + 1) { i ->
            val point = hsv.copyOf()
            point[paletteType.ordinal] = maxValue() * i / steps
            Color.HSVToColor(point)
        }
        barPaint.shader = LinearGradient(0f, 0f, width.toFloat(), 0f, colors, null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), barPaint)

        // For example, hue 240 on a 300 px bar puts the thumb at x = 200.
        val x = value / maxValue() * width
        // The thumb is 2 dp each side of x, 4 dp wide in all.
        val halfThumb = 2 * resources.displayMetrics.density
        thumbPaint.color = thumbColor
        canvas.drawRect(x - halfThumb, 0f, x + halfThumb, height.toFloat(), thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Both down and move set the value, so a tap jumps to the spot. Returning true keeps
            // the move events coming.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // バーの外に出ても端の値に留める
                hsv[paletteType.ordinal] = (event.x / width).coerceIn(0f, 1f) * maxValue()
                invalidate()
                // The listener runs after the value is stored, so reading value inside it gives
                // the new one.
                onTouchAndValueChange?.invoke()
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
