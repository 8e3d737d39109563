/*
 * A shared default refiner instance, and a holder for an optional supertype computation.
 */
package refinement

class DefaultRefiner {
    companion object {
        val INSTANCE = DefaultRefiner()
    }
}

class SupertypeComputation(val compute: (() -> Any?)?)
