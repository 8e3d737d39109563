package identity

import android.view.View

// view.id is often NO_ID, so the identity hash names the view.
object ViewIdentity { fun idOf(view: View) = System.identityHashCode(view) }
