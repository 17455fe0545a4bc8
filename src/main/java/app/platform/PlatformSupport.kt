package app.platform

import app.core.IntSource
import kotlin.random.Random

/**
 * What the running platform provides to the library parts.
 */
object PlatformSupport {
    val implementation: PlatformImplementation = PlatformImplementation()
}

open class PlatformImplementation {
    /**
     * A source whose value is a fresh pseudo-random Int at each read.
     */
    open fun defaultIntSource(): IntSource = object : IntSource() {
        override val value: Int
            get() = Random.nextInt()
    }
}
