/*
 * Coroutine context element carrying a Throwable, found in any context through its companion Key.
 */
package app.flow

import kotlin.coroutines.CoroutineContext

internal class Failure(@JvmField val exception: Throwable) : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> = Key
  companion object Key : CoroutineContext.Key<Failure>
}
