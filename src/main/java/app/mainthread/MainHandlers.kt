@file:JvmName("MainHandlers")

package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Volatile so a value written on one thread is seen by readers on other threads.
 */
@Volatile
private var choreographer: Choreographer? = null

// Dispatcher bound to the main looper, or null when it cannot be created.
val Main: MainDispatcherBase? = runCatching {
    // Passing true requests an asynchronous handler. Any exception from the reflection leaves Main
    // null instead of failing the file's initialization.
    HandlerScheduler(createAsync(Looper.getMainLooper(), true))
}.getOrNull()

/**
 * Creates a [Handler] for [looper]. When [async] is set, the handler is made asynchronous through
 * reflection where the platform offers a way to do so; otherwise a normal [Handler] is returned.
 *
 * @param looper the looper to be used by the handler.
 * @param async whether an asynchronous handler is wanted.
 * @return the new `Handler`.
 */
fun createAsync(looper: Looper, async: Boolean): Handler {
    // Below API 16, or when async is false, the plain Handler at the end is returned.
    if (async) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 16) {
            if (sdk >= 28) {
                // The method is static, so it is invoked reflectively with a null receiver.
                return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            }
            // Below API 28, the (Looper, Callback, Boolean) constructor is looked up. If it is
            // absent, a plain Handler is the fallback.
            val constructor = try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
            } catch (e: NoSuchMethodException) {
                return Handler(looper)
            }
            return constructor.newInstance(looper, null, true)
        }
    }
    return Handler(looper)
}
