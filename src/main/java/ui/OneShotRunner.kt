/*
 * Holds a nullable pending runnable, plus a reporter whose report runs its sink at once on the
 * calling thread.
 */
package ui

class OneShotRunner(var pending: Runnable?)

class DrawReporter(val sink: Runnable) {
    companion object { fun report(reporter: DrawReporter) = reporter.sink.run() }
}
