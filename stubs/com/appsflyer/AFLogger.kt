// Stand-in for AppsFlyer's logger (not served): records the log sink it is given.
package com.appsflyer

import kotlin.jvm.functions.Function1

object AFLogger {
    var listener: Function1<String, Unit>? = null
    fun a(listener: Function1<String, Unit>) { this.listener = listener }
}
