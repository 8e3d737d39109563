/*
 * Member scope holders: a class scope that returns its declared functions, a static scope tied to
 * its owner, a filtered view that keeps the items passing a predicate, and a collector that
 * appends members to a list owned by the caller.
 */
package scopes

import descriptors.Classifier
import descriptors.Declaration
import descriptors.FunctionMember

/** [declarations]: all of the scope's declarations in order (functions, properties and others). */
class MemberScope(val declarations: Collection<Declaration>)

class ClassMemberScope(val containingClass: Classifier, private val functions: List<FunctionMember>) {
    fun declaredFunctions(): Any? = functions
}

class StaticMemberScope(val owner: Classifier)

class FilteredMemberScope(val delegate: MemberScope, private val predicate: (Any?) -> Boolean) {
    /**
     * Returns a new list in the input's order and leaves the input unchanged.
     */
    fun filter(items: Collection<Any?>): List<Any?> = items.filter(predicate)
}

class OverrideCollector(private val result: ArrayList<Any?>, val scope: ClassMemberScope) {
    fun add(member: Any?) {
        // Duplicates are kept; OverrideResolver removes them before it adds.
        result.add(member)
    }
}
