/*
 * Named declarations: FunctionImpl is a function member that also carries an owner, and
 * PropertyImpl is a callable member; both keep their name in DeclarationImpl.
 */
package descriptorimpl

import descriptors.CallableMember
import descriptors.Declaration
import descriptors.FunctionMember
import naming.Name

/** A plain instance is a non-callable declaration, such as a nested class. */
open class DeclarationImpl(val name: Name) : Declaration
class FunctionImpl(name: Name, val owner: Any?) : DeclarationImpl(name), FunctionMember
class PropertyImpl(name: Name) : DeclarationImpl(name), CallableMember
