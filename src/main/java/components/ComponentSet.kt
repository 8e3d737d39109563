/*
 * Contracts for creating and shutting down thread pools and for building sessions from a
 * dependency container, plus a holder for an annotation loader.
 */
package components

class ComponentSet(val annotationLoader: Any?)

interface DependencyContainer

interface InstanceFactory {
    fun createThreadPool(): Any

    fun shutdownExecutor(executor: Any)

    fun createSession(config: DependencyContainer): Any
}
