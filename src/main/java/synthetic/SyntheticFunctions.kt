/*
 * Builds new values and valueOf function descriptors owned by the given classifier, with a fresh
 * instance on every call.
 */
package synthetic

import descriptorimpl.FunctionImpl
import descriptors.Classifier
import naming.Name

/** The static scope's two synthetic functions, named like an enum's. */
object SyntheticFunctions {
    fun primaryFunction(owner: Classifier) = FunctionImpl(Name("values"), owner)

    fun secondaryFunction(owner: Classifier) = FunctionImpl(Name("valueOf"), owner)
}
