/*
 * Abstract Int source; its companion is itself a source that forwards each read to the platform's
 * default source.
 */
package app.core

import app.platform.PlatformSupport
import java.io.Serializable

abstract class IntSource {
    abstract val value: Int

    companion object : IntSource(), Serializable {
        override val value: Int
            get() = shared.value
        private val shared: IntSource = PlatformSupport.implementation.defaultIntSource()
    }
}
