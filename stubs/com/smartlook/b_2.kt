// Stand-in for Smartlook SDK jobs (not served): counts the calls made on them.
package com.smartlook

class b_2 {
    var calls = 0
    companion object { fun b(x: b_2) { x.calls++ } }
}

class v0_2 {
    class d_2 {
        var calls = 0
        companion object { fun b(x: d_2) { x.calls++ } }
    }
}
