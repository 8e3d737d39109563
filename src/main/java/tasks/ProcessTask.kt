/*
 * Renders a batch of views into one ARGB bitmap sized to the frame's first scene and stores it as
 * the recorder's screenshot.
 */
package tasks

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import model.Frame
import screenshot.ScreenshotRecorder

// Draws the batch at its wireframe positions, then blacks out the masks.
class ProcessTask(val kind: Int, val recorder: ScreenshotRecorder, val frame: Frame) : Runnable {
    override fun run() {
        val b = frame.scenes[0].bounds
        // Both sides are clamped to at least 1 because Bitmap.createBitmap rejects zero sizes, so
        // a 0x0 scene gives a 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(maxOf(1, b.width()), maxOf(1, b.height()), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (p in recorder.batch) {
            val r = p.wireframe!!.bounds
            // Save and restore keep each translation local, so a view whose wireframe starts at
            // (10, 20) draws from there and not shifted by earlier views.
            canvas.save()
            canvas.translate(r.left.toFloat(), r.top.toFloat())
            p.view.draw(canvas)
            canvas.restore()
        }
        val paint = Paint().apply { color = Color.BLACK }
        recorder.masks?.forEach { canvas.drawRect(it, paint) }
        recorder.screenshot = bitmap
    }
}
