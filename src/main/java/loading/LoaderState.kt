/*
 * Holds an engine holder that is fixed at construction and typed Any?.
 */
package loading

class LoaderState(val engineHolder: Any?)
