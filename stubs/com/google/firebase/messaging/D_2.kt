// Stand-in for Firebase Messaging's pending intent work (not served): the intent and its completion source.
package com.google.firebase.messaging

import android.content.Intent
import com.google.android.gms.tasks.TaskCompletionSource

class D_2(val a: Intent, val b: TaskCompletionSource<Void>)
class t_2(val d: Any?)
