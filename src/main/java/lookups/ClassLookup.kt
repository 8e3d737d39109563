/*
 * Pairs a class index with one class id for lookup.
 */
package lookups

import naming.ClassId
import packages.ClassIndex

class ClassLookup(val module: ClassIndex, val classId: ClassId)
