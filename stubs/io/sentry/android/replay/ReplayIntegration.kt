// Stand-in for Sentry's session-replay engine (kept off the class path): counts the calls made on it.
package io.sentry.android.replay

class ReplayIntegration {
    var calls = 0
    companion object { fun b(ri: ReplayIntegration) { ri.calls++ } }
}

class RootViewsSpy {
    var calls = 0
    companion object { fun a(spy: RootViewsSpy) { spy.calls++ } }
}
