/*
 * Proto holders: function and property protos keep a name-table index, and a class proto keeps
 * untyped function and property lists.
 */
package protos

class FunctionProto(val nameIndex: Int)
class PropertyProto(val nameIndex: Int)
class ClassProto(val functionList: Any?, val propertyList: Any?)

/** [annotations] are name-table indices of the parameter's annotation classes. */
class ParameterProto(val annotations: List<Int>)
