/*
 * Declares a single operation with no arguments and no result, which implementers carry out in
 * run().
 */
package actions

interface Action { fun run() }
