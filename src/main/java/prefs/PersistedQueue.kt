package prefs

// items: ArrayDeque<String>, preferences: SharedPreferences, key and separator: String.
class PersistedQueue(val items: Any?, val preferences: Any?, val key: Any?, val separator: Any?)
