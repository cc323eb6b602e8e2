// Stand-in for androidx.compose.foundation.layout's Column (only Google's repository serves it for Android):
// a vertical LinearLayout holding its children.
package androidx.compose.foundation.layout

import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewApplier

@Composable
fun Column(content: @Composable () -> Unit) {
    val context = LocalContext.current
    ComposeNode<LinearLayout, ViewApplier>(
        factory = { LinearLayout(context).apply { orientation = LinearLayout.VERTICAL } },
        update = {},
        content = content,
    )
}
