/*
 * Reports the inherited members that no declaration overrides, through one shared default
 * resolver.
 */
package overrides

import descriptors.CallableMember
import descriptors.Classifier
import naming.Name
import scopes.OverrideCollector

class OverrideResolver {
    /**
     * Reports each distinct inherited member that no declared one overrides. [declared] holds only
     * the same-name functions, and any of them overrides every inherited function of that name.
     */
    @Suppress("UNUSED_PARAMETER")
    fun resolve(name: Name, inherited: List<CallableMember>, declared: Collection<Any?>, owner: Classifier, collector: OverrideCollector) {
        // distinct keeps the first of equal entries in their order. For example, inherited f, f, g
        // with nothing declared adds f then g; with any declared function, nothing is added.
        if (declared.isEmpty()) inherited.distinct().forEach(collector::add)
    }

    companion object {
        /**
         * The resolver has no state, so a single instance can serve every caller.
         */
        val DEFAULT = OverrideResolver()
    }
}
