/*
 * Turns a name-table index into a Name, and declares a resolver that maps two strings to an
 * optional name.
 */
package lookup

import naming.Name
import nametables.NameTable

object ProtoNames {
    fun nameOf(table: NameTable, index: Int) = Name(table.strings[index])
}

interface StringLookup {
    fun resolveName(s_1: String, s_2: String): String?
}
