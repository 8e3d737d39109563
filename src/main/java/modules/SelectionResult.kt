/*
 * Mutable result of a version check: local and remote versions and a selection, all zero by
 * default.
 */
package modules

class SelectionResult {
    @JvmField var localVersion = 0
    @JvmField var remoteVersion = 0
    @JvmField var selection = 0
}
