/*
 * An empty Builtins type, and a holder whose replaceable initializer may be null.
 */
package builtins

class Builtins
class BuiltinsHolder(var initializer: (() -> Any?)?)
