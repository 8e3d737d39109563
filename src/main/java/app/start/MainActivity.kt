/*
 * Launcher activity. It opens a preference cache backed by a PermanentCache in the app's files
 * directory, then points the shared capture state at itself in wireframe mode, with a sink that
 * logs each frame's scene and view counts. It builds a vertical layout of two coloured labels and
 * registers a global layout listener on the window's decor view. Each time the listener fires, it
 * updates the screen state, captures the decor view's wireframe and processes the frame, in that
 * order.
 */
package app.start

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import app.preferences.PreferenceCache
import app.wireframe.WireframeCapture
import capture.CaptureMode
import capture.CaptureState
import capture.FrameSink
import storage.PermanentCache

/** The launcher: sets the preference store and the wireframe capture of its own window going. */
class MainActivity : Activity() {
    lateinit var preferences: PreferenceCache

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new cache is built on every onCreate, so a recreated activity opens its own instance
        // over the same stored name.
        preferences = PreferenceCache(PermanentCache(filesDir, "preferences"))
        // These shared capture fields are set before the layout listener is registered below, so
        // the first layout pass already finds the context, mode and sink in place.
        CaptureState.context = this
        CaptureState.mode = CaptureMode.WIREFRAME
        CaptureState.frameSink = FrameSink { frame, _ ->
            Log.i("Wireframe", "frame: ${frame.scenes.size} scene(s), ${frame.scenes[0].views.size} view(s)")
        }
        val screen = LinearLayout(this)
        screen.orientation = LinearLayout.VERTICAL
        // Two labels with solid colour backgrounds give the window a small view tree whose
        // backgrounds are ColorDrawables, the only kind that ViewCapture turns into shapes.
        for ((label, colour) in listOf("Wireframe" to Color.YELLOW, "capture" to Color.CYAN)) {
            val text = TextView(this)
            text.text = label
            text.setBackgroundColor(colour)
            screen.addView(text)
        }
        setContentView(screen)
        // The decor view is the root of the whole window, above the content view set just before.
        val decor = window.decorView
        // Global layout fires after every layout pass, not once, so a full capture runs on each
        // relayout of the window.
        decor.viewTreeObserver.addOnGlobalLayoutListener {
            WireframeCapture.updateScreenState()
            WireframeCapture.captureViewWireframe(decor)
            WireframeCapture.processFrame()
        }
    }
}
