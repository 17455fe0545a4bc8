/*
 * Sealed base for main-thread coroutine dispatchers; subclasses live in this package.
 */
package app.mainthread

import kotlinx.coroutines.MainCoroutineDispatcher

sealed class MainDispatcherBase : MainCoroutineDispatcher() {
}
