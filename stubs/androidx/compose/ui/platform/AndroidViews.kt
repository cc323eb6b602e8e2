// Stand-in for the parts of androidx.compose.ui.platform that this app uses (only Google's repository serves
// Compose UI for Android): LocalContext, and the applier that places each node's android.view View in its parent.
package androidx.compose.ui.platform

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext is provided by setContent") }

class ViewApplier(root: ViewGroup) : AbstractApplier<View>(root) {
    private val group get() = current as ViewGroup

    override fun insertTopDown(index: Int, instance: View) {}

    override fun insertBottomUp(index: Int, instance: View) = group.addView(instance, index)

    override fun remove(index: Int, count: Int) = group.removeViews(index, count)

    override fun move(from: Int, to: Int, count: Int) {
        val moved = (0 until count).map { group.getChildAt(from + it) }
        group.removeViews(from, count)
        val at = if (to > from) to - count else to
        moved.forEachIndexed { i, view -> group.addView(view, at + i) }
    }

    override fun onClear() = (root as ViewGroup).removeAllViews()
}
