/*
 * A marker interface with no members.
 */
package hooks

interface CallbackTarget
