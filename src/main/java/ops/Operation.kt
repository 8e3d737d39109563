/*
 * Wraps a Runnable so it can be handed around as an operation.
 */
package ops

class Operation(val action: Runnable)
