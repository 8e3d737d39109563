/*
 * Session state that counts calls to refresh, starting at zero.
 */
package session

// keys: the session's own HashSet of ResourceKeys, or null for all of the manager's keys.
class SessionState(val manager: Any?, val keys: Any?) {
    var refreshes = 0
    fun refresh() { refreshes++ }
}
