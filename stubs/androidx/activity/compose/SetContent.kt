// Stand-in for androidx.activity.compose's setContent, which only Google's repository serves. It hosts the
// composition in the activity with the real Compose runtime; the applier places android.view Views in a
// vertical root layout, inside a ScrollView that becomes the content view.
package androidx.activity.compose

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewApplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Frames run as soon as the recomposer asks for one. */
private object ImmediateFrameClock : MonotonicFrameClock {
    override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R = onFrame(System.nanoTime())
}

/** State written outside a composition is applied on the main thread, which schedules recomposition. */
private val applyNotifications: Unit by lazy {
    val main = Handler(Looper.getMainLooper())
    var pending = false
    Snapshot.registerGlobalWriteObserver {
        if (!pending) {
            pending = true
            main.post {
                pending = false
                Snapshot.sendApplyNotifications()
            }
        }
    }
    Unit
}

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    applyNotifications
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    setContentView(ScrollView(this).apply { addView(root) })

    val scope = CoroutineScope(Dispatchers.Main + ImmediateFrameClock)
    val recomposer = Recomposer(scope.coroutineContext)
    scope.launch { recomposer.runRecomposeAndApplyChanges() }
    val composition = Composition(ViewApplier(root), recomposer)
    composition.setContent { CompositionLocalProvider(LocalContext provides this) { content() } }

    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(activity: Activity) {
            if (activity !== this@setContent) return
            application.unregisterActivityLifecycleCallbacks(this)
            composition.dispose()
            recomposer.cancel()
            scope.cancel()
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    })
}
