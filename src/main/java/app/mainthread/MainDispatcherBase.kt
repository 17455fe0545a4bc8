package app.mainthread

import w3.x1_2

/**
 * Sealed, so only code in this package and module can subclass it.
 */
sealed class MainDispatcherBase : x1_2() {
}
