// Stand-in for lifecycle-process's ProcessLifecycleOwner (kept off the class path): its counters, flags and registry.
package androidx.lifecycle

// a: started count, b: resumed count, c: pause sent, d: stop sent.
class ProcessLifecycleOwner : LifecycleOwner {
    var a = 0
    var b = 0
    var c = true
    var d = true
    /**
     * This registry skips main-thread checks, unlike the library's.
     */
    val f: LifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = f
}

class e0_2(val value: Any?)
object S_2 { fun e(owner: e0_2): Any? = owner.value }
