// Stand-in for androidx.activity's ComponentActivity and enableEdgeToEdge, which only Google's repository
// serves: the activity is a plain android.app.Activity, and edge-to-edge lets the window draw under the bars.
package androidx.activity

import android.app.Activity
import android.os.Build
import android.view.View

open class ComponentActivity : Activity()

fun ComponentActivity.enableEdgeToEdge() {
    @Suppress("DEPRECATION")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.setDecorFitsSystemWindows(false)
    } else {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
}
