/*
 * Ordered strings that names refer to by zero-based index.
 */
package nametables

class NameTable(val strings: List<String>)
