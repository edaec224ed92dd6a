/*
 * Pads a view clear of the system bars, as a plain function and as a View extension.
 */
package top.norrafen.player.ui

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** 内容让开状态栏和导航栏：在视图原有内边距上加上系统栏的尺寸。 */
fun applySystemBarInsets(view: View) {
    // The padding is read once here, so repeated inset passes add to the original values instead
    // of stacking.
    val left = view.paddingLeft
    val top = view.paddingTop
    val right = view.paddingRight
    val bottom = view.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
        insets
    }
    ViewCompat.requestApplyInsets(view)
}

/**
 * Both functions would otherwise compile to the same static JVM signature.
 */
@JvmName("applySystemBarInsetsTo")
fun View.applySystemBarInsets() = applySystemBarInsets(this)
