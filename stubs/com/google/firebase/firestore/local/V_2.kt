// Stand-in for Firestore's local SQLite persistence (not served): plain SQLite work on an android database, with recorded calls.
package com.google.firebase.firestore.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

interface E_2

class V_2(val db: SQLiteDatabase? = null) {
    val actions = mutableListOf<String>()
    val g = DocumentIndex()
    val queues = HashMap<Any?, Q_2>()

    fun d0(sql: String) = Query(db!!, sql)
    fun c0(sql: String, vararg args: Any?) = db!!.execSQL(sql, args)

    // Runs work (in a transaction when there is a db) and records the action name.
    fun K(action: String, work: () -> Any?): Any? {
        actions += action
        val d = db ?: return work()
        d.beginTransaction()
        try {
            return work().also { d.setTransactionSuccessful() }
        } finally {
            d.endTransaction()
        }
    }

    fun n(user: Any?, indexes: Any?): Any? = queues.getOrPut(user) { Q_2() }
    // The per-user caches are keyed by the user itself.
    fun k(user: Any?): Any? = user
    fun i(user: Any?): Any? = user
}

class Query(private val db: SQLiteDatabase, private val sql: String) {
    fun v0(): Cursor = db.rawQuery(sql, null)
    fun Z(consumer: L_2) { v0().use { while (it.moveToNext()) consumer.accept(it) } }
}

// docs: stored documents by key; saved: (overlays, docs) per a0_2.j call.
class DocumentIndex {
    val docs = HashMap<Any?, Any?>()
    val saved = mutableListOf<Pair<Any?, Any?>>()
    fun P(keys: Set<Any?>): Any? = keys.associateWith { docs[it] }
}

class L_2(val found: Array<Boolean>, val kind: Int) {
    fun accept(row: Cursor) {
        when (kind) {
            1 -> if (row.getString(0) == "BUILD_OVERLAYS") found[0] = true
        }
    }
}

class a0_2(val g: DocumentIndex, val queue: Any?, val cache: Any?, val overlays: Any?) {
    fun j(docs: Any?) { g.saved += overlays to docs }
}

// a: WorkQueue, d: ServerConnection, e: TaskFunction; batches: the user's ChangeBatches.
class Q_2(val a: Any? = null, val d: Any? = null, val e: Any? = null) {
    val batches = ArrayList<Any?>()
    fun j(): List<Any?> = batches
}

class e_2(val b: V_2) {
    var pending = 0
    fun backfill(): Int = pending.also { pending = 0 }
    companion object { @JvmField var g = 60_000L }
}

class q_2(val a: V_2)

class x_2 {
    var collections = 0
    fun collect(store: q_2): Any? = ++collections
    companion object { @JvmField var d = 300_000L }
}

class Z_2(val a: Any?)
