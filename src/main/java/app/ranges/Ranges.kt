/*
 * Small Int and Long helpers for maximum, minimum, clamping, and building stepped, half-open and
 * descending progressions. coerceIn throws IllegalArgumentException on an empty range, and
 * stepProgression throws it on a step that is not positive.
 */
package app.ranges

internal fun maxInt(a: Int, b: Int): Int {
    // On a tie, a is returned.
    return if (a < b) b else a
}

internal fun maxLong(a: Long, b: Long): Long {
    return if (a < b) b else a
}

internal fun minInt(a: Int, b: Int): Int {
    return if (a > b) b else a
}
internal fun minLong(a: Long, b: Long): Long {
    return if (a > b) b else a
}

internal fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum ${maximumValue} is less than minimum ${minimumValue}.")
    return if (this < minimumValue) minimumValue else if (this > maximumValue) maximumValue else this
}

internal fun IntProgression.stepProgression(stepSize: Int): IntProgression {
    requirePositiveStep(stepSize > 0, stepSize)
    // The receiver's direction is kept: (10 downTo 0).stepProgression(3) gets step -3, giving 10,
    // 7, 4, 1.
    return IntProgression.fromClosedRange(first, last, if (step > 0) stepSize else -stepSize)
}

internal fun Int.untilRange(endExclusive: Int): IntRange {
    // At Int.MIN_VALUE, subtracting 1 would wrap to Int.MAX_VALUE; otherwise 0.untilRange(0) gives
    // 0..-1, which is empty.
    if (endExclusive <= Int.MIN_VALUE) return  IntRange.EMPTY
    return IntRange(this, (endExclusive - 1))
}

internal fun Int.downTo(to: Int): IntProgression {
    // 3.downTo(1) yields 3, 2, 1, while 1.downTo(3) is empty.
    return IntProgression.fromClosedRange(this, to, -1)
}

internal fun requirePositiveStep(isPositive: Boolean, step: Number) {
    if (!isPositive) throw IllegalArgumentException("Step must be positive, was: $step.")
}
