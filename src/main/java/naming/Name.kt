/*
 * Dotted names and class ids. For example, the parent of a.b.C is a.b, and the short name of
 * relative class name Outer.Inner is Inner.
 */
package naming

data class Name(val value: String) {
    fun parent() = Name(value.substringBeforeLast('.', ""))

    fun isRoot() = value.isEmpty()
}

data class ClassId(val packageName: Name, val relativeClassName: Name) {
    fun shortName() = Name(relativeClassName.value.substringAfterLast('.'))
}
