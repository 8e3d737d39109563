/*
 * A server connection holding an untyped config fixed at construction.
 */
package remote

class ServerConnection(val config: Any?)
