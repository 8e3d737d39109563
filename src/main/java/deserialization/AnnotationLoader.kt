/*
 * Resolves a parameter's annotation indices to names through a name table, keeping their order,
 * and lists the class ids to hide.
 */
package deserialization

import lookup.ProtoNames
import naming.ClassId
import naming.Name
import nametables.NameTable
import protos.ParameterProto

object ClassFilters {
    /** Classes never listed. */
    val HIDDEN = setOf(ClassId(Name("kotlin"), Name("Cloneable")))
}

class AnnotationLoader {
    /**
     * An index outside the table throws from ProtoNames.nameOf.
     */
    fun loadAnnotations(proto: ParameterProto, table: NameTable) = proto.annotations.map { ProtoNames.nameOf(table, it) }
}
