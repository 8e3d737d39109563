// Stand-in for Flutter's platform-views controller (not served): records the arguments of j.
package io.flutter.plugin.platform

class r_2 {
    val calls = mutableListOf<Boolean>()
    fun j(flag: Boolean) { calls += flag }
}
