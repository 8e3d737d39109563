// Stand-in for Amplitude's Compose view-target locator (not served): only holds the value read from it.
package com.amplitude.android.internal.locators

class ComposeViewTargetLocator(val a: Any?)
