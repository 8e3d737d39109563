/*
 * A stateless singleton whose only meaning is its own identity.
 */
package placeholders

object UnavailableValue
