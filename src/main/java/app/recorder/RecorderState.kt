/*
 * The recorder's lifecycle, from INITIALIZED to RELEASED, which is final.
 */
package app.recorder

enum class RecorderState {
    INITIALIZED, RECORDING, PAUSED, STOPPED, RELEASED
}
