/*
 * Holders for deserialized classes: a class with its type constructor, proto and context; a member
 * scope that answers class-name queries from fixed sets; a parameter with its proto; and an index
 * of type aliases by name.
 */
package deserialized

import naming.Name
import protos.ClassProto
import protos.ParameterProto
import types.TypeConstructor

class DeserializedClass(val typeConstructor: TypeConstructor, val classProto: ClassProto, val context: DeserializationContext)

open class DeserializedMemberScope(val memberIndex: MemberIndex, private val classNames: Set<Name>, private val extra: Set<Name>?) {
    /**
     * Returns null when no extra names were given, whereas declaredClassNames always returns a
     * set.
     */
    fun extraClassifierNames() = extra

    /**
     * Open, so subclasses can report a different set than the one passed in.
     */
    open fun declaredClassNames() = classNames
}

class DeserializedParameter(val context: DeserializationContext, val proto: ParameterProto)

/** [components] holds a ComponentSet, [nameResolver] a NameTable. */
class DeserializationContext(val components: Any?, val nameResolver: Any?)
class MemberIndex(val typeAliasesByName: Map<Name, Any?>)
