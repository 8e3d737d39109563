/*
 * A package part holding a class index that maps ids to classifiers in insertion order; resolve
 * throws NoSuchElementException for an unknown id.
 */
package packages

import descriptors.Classifier
import naming.ClassId

class PackagePart(val classIndex: ClassIndex)

class ClassIndex(val classesById: LinkedHashMap<ClassId, Classifier>) {
    fun resolve(id: ClassId) = classesById.getValue(id)
}
