/*
 * Stores whole byte arrays as files named under one directory, and creates that directory on the
 * first write.
 */
package storage

import java.io.File
import java.io.FileNotFoundException

/** A byte store with one file per name under [dir]; instances on the same dir share entries. */
class PermanentCache(val dir: File, val entryName: String) {
    /**
     * A missing file gives null, and any other I/O error reaches the caller.
     */
    fun read(name: String): ByteArray? = try {
        File(dir, name).readBytes()
    } catch (e: FileNotFoundException) {
        null
    }

    // Stream I/O, so a set interrupt flag (a flush task cancelling itself) does not abort it.
    fun write(name: String, bytes: ByteArray) {
        dir.mkdirs()
        File(dir, name).writeBytes(bytes)
    }
}

interface StorageManager
