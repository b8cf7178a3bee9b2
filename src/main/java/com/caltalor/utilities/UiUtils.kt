/*
 * Adjusts views through reflection and view lookup. It sets an EditText's cursor drawable through
 * a private TextView field, and stretches the toolbar's third child to full height.
 */
package com.caltalor.utilities

import android.support.annotation.DrawableRes
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.ActionBarContainer
import android.support.v7.widget.Toolbar
import android.widget.EditText
import android.widget.TextView
import com.daimajia.easing.R

object UiUtils {

    fun setCursorDrawableRes(et: EditText, @DrawableRes cursor: Int) {
        // The field is looked up by name on TextView, so getDeclaredField throws if that TextView
        // has no such field.
        val field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
        field.isAccessible = true
        field.set(et, cursor)
    }

    fun fixBackButtonHeight(activity: AppCompatActivity) {
        with(activity) {
            val actionbarContainer: ActionBarContainer? = findViewById(R.id.action_bar_container)
            val actionbar: Toolbar? = actionbarContainer?.findViewById(R.id.action_bar)
            actionbar?.getChildAt(2)
                ?.apply {
                    layoutParams
                        .apply {
                            // -1 is ViewGroup.LayoutParams.MATCH_PARENT; assigning layoutParams
                            // again makes the view apply the new height.
                            height = -1
                        }
                        .apply {
                            setLayoutParams(this)
                        }
                }
        }
    }
}
