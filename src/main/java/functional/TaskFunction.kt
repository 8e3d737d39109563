/*
 * A one-method function from an untyped request to an untyped result.
 */
package functional

fun interface TaskFunction { fun call(request: Any?): Any? }
