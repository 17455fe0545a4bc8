package app.flow

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Wraps the downstream [collector] of one collection. Emissions must come from the collecting
 * coroutine's context (its Job aside), and none may follow a downstream emit that threw.
 */
class SafeCollector<T>(
    private val collector: FlowCollector<T>,
    private val collectContext: CoroutineContext
) : FlowCollector<T> {

    /**
     * The context of the last emission, or a Failure once a downstream emit has thrown.
     */
    private var lastEmissionContext: CoroutineContext? = null

    override suspend fun emit(value: T) {
        val emitContext = coroutineContext
        (lastEmissionContext?.get(Failure))?.let {
            throw IllegalStateException(
                "Flow exception transparency is violated: a previous emit threw ${it.exception}, " +
                    "and emitting again is not allowed.", it.exception
            )
        }
        check(emitContext.minusKey(Job) == collectContext.minusKey(Job)) {
            "Flow invariant is violated: emission from $emitContext, but the flow was collected in " +
                "$collectContext."
        }
        lastEmissionContext = emitContext
        try {
            suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                @Suppress("UNCHECKED_CAST")
                getEmitFunction().invoke(collector as FlowCollector<Any?>, value, continuation)
            }
        } catch (e: Throwable) {
            lastEmissionContext = Failure(e)
            throw e
        }
    }

    /**
     * Lets go of what this collection held.
     */
    fun releaseIntercepted() {
        lastEmissionContext = null
    }
}
