/*
 * Hears when a device, by id, connects or disconnects.
 */
package listener

interface ConnectionListener {
    fun onConnectionStateChanged(deviceId: String, connected: Boolean)
}
