// Stand-in for Play services measurement's config class zzqp (not served): zzd() returns a new empty config.
package com.google.android.gms.internal.measurement

class zzqp { companion object { @JvmStatic fun zzd(): Any = zzqp() } }
