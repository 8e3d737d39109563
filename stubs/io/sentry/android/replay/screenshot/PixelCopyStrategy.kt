// Stand-in for Sentry replay's PixelCopy screenshot strategy (kept off the class path): counts the calls.
package io.sentry.android.replay.screenshot

class PixelCopyStrategy {
    var calls = 0
    companion object { fun d(s: PixelCopyStrategy) { s.calls++ } }
}
