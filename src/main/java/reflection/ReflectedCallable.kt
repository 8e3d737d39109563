/*
 * Reflection wrappers. A callable wraps a descriptor and is created by wrap(); getters are tied to
 * one property reference each; type parameters and types have wrappers of their own.
 */
package reflection

import descriptors.TypeParameter
import types.TypeModel

open class ReflectedCallable(private val descriptor: Any?) {
    fun descriptor() = descriptor
}

object ReflectionSupport {
    /**
     * Returns a new wrapper on every call, so two wraps of the same descriptor are different
     * objects.
     */
    fun wrap(descriptor: Any?): Any? = ReflectedCallable(descriptor)
}

class PropertyRef
class MemberPropertyRef
class ExtensionPropertyRef
class PropertyRefGetter(val property: PropertyRef)
class MemberPropertyRefGetter(val property: MemberPropertyRef)
class ExtensionPropertyRefGetter(val property: ExtensionPropertyRef)
class ReflectedTypeParameter(val descriptor: TypeParameter)
class ReflectedType(val type: TypeModel, val javaType: Any?)
