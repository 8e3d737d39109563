// Stand-in for Flutter's engine JNI bridge (not served): counts the calls made on it.
package io.flutter.embedding.engine

class FlutterJNI {
    var fontPrefetches = 0
    /**
     * Only counts calls; Flutter's calls into native code.
     */
    fun prefetchDefaultFontManager() { fontPrefetches++ }
}
