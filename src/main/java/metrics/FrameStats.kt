package metrics

// Times in milliseconds.
class FrameStats(val captureMillis: Float, val captureCalls: Int, val traversalMillis: Float, val traversalCalls: Int, val drawMillis: Float, val drawCalls: Int, val maskMillis: Float, val maskCalls: Int, val droppedCalls: Int)
