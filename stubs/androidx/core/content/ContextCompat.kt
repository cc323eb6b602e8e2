// Stand-in for androidx.core's ContextCompat, which only Google's repository serves: checkSelfPermission alone,
// the one member this project calls, checked for real against the context.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
