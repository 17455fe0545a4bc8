package app.flow

import kotlin.coroutines.Continuation
import flow.c_2

// Unbound reference to emit, seen as its plain three-argument function (collector, value, continuation).
private val emitFunction = c_2<Any?>::emit as Function3<c_2<Any?>, Any?, Continuation<Unit>, Any?>

/**
 * Always returns the single reference built when this file loads.
 */
internal fun getEmitFunction(): Function3<c_2<Any?>, Any?, Continuation<Unit>, Any?> = emitFunction
