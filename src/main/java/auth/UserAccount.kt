/*
 * An account identified by its uid string, and an exception that carries an error code as its
 * message.
 */
package auth

data class UserAccount(val uid: String)
class AuthError(@JvmField val errorCode: String) : Exception(errorCode)
