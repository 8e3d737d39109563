package naming

data class Name(val value: String) {
    fun parent() = Name(value.substringBeforeLast('.', ""))

    fun isRoot() = value.isEmpty()
}

data class ClassId(val packageName: Name, private val name: Name) {
    fun shortName() = name
}
