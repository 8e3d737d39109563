/*
 * Declarations form a hierarchy in which every function is a callable and every callable is a
 * declaration. A Classifier pairs its supertypes with a member scope. It builds a type constructor
 * from those supertypes, and gets its default type from TypeFactory.
 */
package descriptors

import scopes.MemberScope
import types.TypeConstructor
import types.TypeFactory
import types.TypeModel

interface Declaration
interface CallableMember : Declaration
interface FunctionMember : CallableMember

class Classifier(val supertypes: List<TypeModel>, val memberScope: MemberScope) {
    /**
     * Builds a new TypeConstructor on every call rather than caching one.
     */
    fun typeConstructor() = TypeConstructor(supertypes)

    fun defaultType() = TypeFactory.defaultType(this)
}

/** [scopeFactory] is a (refiner) -> MemberScope. */
class ScopeHolder(val scopeFactory: Any?)
class TypeParameter(val upperBounds: List<TypeModel>)
