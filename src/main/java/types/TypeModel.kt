/*
 * Small type wrappers around a classifier: a model that reads its member scope, and holders that
 * give a type eagerly, lazily or as a supertype list.
 */
package types

import descriptors.Classifier

class TypeModel(val classifier: Classifier) {
    fun memberScope() = classifier.memberScope
}

object TypeFactory {
    fun defaultType(classifier: Classifier) = TypeModel(classifier)
}

class TypeArgument(private val type: TypeModel) {
    fun type() = type
}

class DeferredType(private val compute: () -> TypeModel) {
    /**
     * Calls compute on every access and caches nothing.
     */
    fun type() = compute()
}

class WrappedType(val type: TypeModel)
class ClassifierTypeSource(val classifier: Any?)

class TypeConstructor(private val supertypes: List<TypeModel>) {
    fun supertypes(): Any? = supertypes
}
