/*
 * Where a player's data source is read from: a file, the network or an asset.
 */
package app.audioplayer

enum class SourceType {
    FILE, NETWORK, ASSET
}
