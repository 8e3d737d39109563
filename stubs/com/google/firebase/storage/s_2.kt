// Stand-in for a Firebase Storage task step (not served): k runs the work, a records the finish.
package com.google.firebase.storage

class s_2(val work: Runnable) {
    val calls = mutableListOf<String>()
    fun k() { calls += "k"; work.run() }
    fun a() { calls += "a" }
}
