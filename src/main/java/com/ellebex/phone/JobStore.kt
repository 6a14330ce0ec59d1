/*
 * Stores outbound message jobs and the status events still to be reported for them in SQLite,
 * through one shared instance per process. A job moves from prepared to dispatching, then to sent
 * and delivered as per-part receipts fill its bitmasks, or to failed or abandoned. Moves to
 * failed, sent and delivered also add a row to events inside the same transaction. ReceiptReporter
 * reads those rows in sequence order and acknowledges each one. Every public method holds the
 * instance monitor, and JVM monitors are reentrant, so calls into find or fail made while holding
 * it do not deadlock.
 */
package com.ellebex.phone

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import org.json.JSONObject

class JobStore private constructor(context: Context) :
    SQLiteOpenHelper(context, "outbound.db", null, 1) {
    companion object {
        @Volatile
        private var instance: JobStore? = null
        /**
         * Double-checked locking on the volatile field yields one helper per process, built from
         * the application context.
         */
        fun get(context: Context): JobStore =
            instance ?: synchronized(this) {
                instance ?: JobStore(context.applicationContext).also { instance = it }
            }
    }

    /**
     * With foreign keys on, an events row must reference an existing job, which is why prepare
     * deletes a job's events before the job itself.
     */
    override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true) }
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE jobs (id TEXT PRIMARY KEY, claim TEXT NOT NULL, " +
            "recipient TEXT NOT NULL, body TEXT NOT NULL, phase TEXT NOT NULL, " +
            "total INTEGER NOT NULL, sent INTEGER NOT NULL DEFAULT 0, " +
            "delivered INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL, " +
            "error TEXT NOT NULL DEFAULT '')")
        // UNIQUE(job_id,status), together with CONFLICT_IGNORE in event, queues each status at
        // most once per job.
        db.execSQL("CREATE TABLE events (seq INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "job_id TEXT NOT NULL REFERENCES jobs(id), status TEXT NOT NULL, " +
            "payload TEXT NOT NULL, acknowledged INTEGER NOT NULL DEFAULT 0, " +
            "UNIQUE(job_id,status))")
    }
    /**
     * Only schema version 1 exists, so any version change throws here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
        error("Unsupported database upgrade")

    @Synchronized
    fun find(id: String): LocalJob? = readableDatabase.rawQuery("SELECT * FROM jobs WHERE id=?", arrayOf(id)).use {
        // SELECT * returns columns in CREATE TABLE order, which these indexes and the LocalJob
        // constructor follow.
        if (it.moveToFirst()) LocalJob(it.getString(0), it.getString(1), it.getString(2), it.getString(3),
            it.getString(4), it.getInt(5), it.getLong(6), it.getLong(7), it.getLong(8), it.getString(9))
        else null
    }
    @Synchronized
    fun prepare(json: JSONObject, total: Int): LocalJob {
        val id = json.getString("message_id")
        find(id)?.let {
            if (it.claim == json.getString("claim_token")) return it
            check(it.phase == "prepared" || it.phase == "abandoned") { "Previously dispatched job was unexpectedly reassigned" }
            writableDatabase.delete("events", "job_id=?", arrayOf(id)); writableDatabase.delete("jobs", "id=?", arrayOf(id))
        }
        writableDatabase.insertOrThrow("jobs", null, ContentValues().apply {
            put("id", id); put("claim", json.getString("claim_token")); put("recipient", json.getString("to"))
            put("body", json.getString("message")); put("phase", "prepared"); put("total", total)
            put("created", System.currentTimeMillis())
        }); return find(id)!!
    }
    @Synchronized
    fun pendingClaims(): List<LocalJob> = readableDatabase.rawQuery(
        "SELECT id FROM jobs WHERE phase='prepared' ORDER BY created", null).use {
            // Returns prepared jobs oldest first, reading each full row through find.
            buildList { while (it.moveToNext()) find(it.getString(0))?.let(::add) } }
    @Synchronized
    fun dispatch(id: String) = check(writableDatabase.update("jobs", ContentValues().apply {
        put("phase", "dispatching"); put("created", System.currentTimeMillis())
    }, "id=? AND phase='prepared'", arrayOf(id)) == 1)

    @Synchronized
    fun abandon(id: String) { writableDatabase.update("jobs", ContentValues().apply { put("phase", "abandoned") }, "id=? AND phase='prepared'", arrayOf(id)) }
    private fun event(job: LocalJob, status: String, code: String? = null, message: String? = null) {
        val payload = JSONObject().put("claim_token", job.claim).put("status", status)
            .put("timestamp", Instant.now().toString())
        // The error message is cut to 500 characters. A second event with the same status for a
        // job is silently dropped.
        code?.let { payload.put("error_code", it) }; message?.let { payload.put("error_message", it.take(500)) }
        writableDatabase.insertWithOnConflict("events", null, ContentValues().apply {
            put("job_id", job.id); put("status", status); put("payload", payload.toString())
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    @Synchronized
    fun fail(id: String, code: String, message: String) {
        val db = writableDatabase; db.beginTransaction()
        try {
            val job = find(id) ?: return
            if (job.phase in listOf("sent", "delivered", "failed", "abandoned")) return
            db.update("jobs", ContentValues().apply { put("phase", "failed"); put("error", code) }, "id=?", arrayOf(id))
            event(job, "failed", code, message); db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
    @Synchronized
    fun receipt(id: String, claim: String, part: Int, delivery: Boolean, success: Boolean, code: String, message: String) {
        val db = writableDatabase; db.beginTransaction()
        try {
            val job = find(id) ?: return
            // Receipts with another claim token, a part outside 0 until total, or a job that was
            // never dispatched are ignored.
            if (claim != job.claim || part !in 0 until job.total || job.phase in listOf("prepared", "abandoned")) return
            // A failed delivery report changes nothing, while a failed send report fails the job.
            if (!success) { if (!delivery) fail(id, code, message); db.setTransactionSuccessful(); return }
            // Example: total 3, sent 0b011, part 2 gives 0b111, which equals mask(3), so the send
            // is complete.
            val sent = if (delivery) job.sent else ReceiptRules.add(job.sent, part, job.total)
            val delivered = if (delivery) ReceiptRules.add(job.delivered, part, job.total) else job.delivered
            var phase = job.phase
            // A job that failed only because its result was unknown can still become sent when
            // late receipts complete the set. Failures for other reasons stay failed.
            if (ReceiptRules.complete(sent, job.total) && (phase == "dispatching" || phase == "failed" && job.error == "SEND_RESULT_UNKNOWN")) {
                phase = "sent"; event(job, "sent")
            }
            // Delivery bits gathered before the send completed are kept, so sent and delivered can
            // both be queued in one call.
            if (phase == "sent" && ReceiptRules.complete(delivered, job.total)) {
                phase = "delivered"; event(job, "delivered")
            }
            db.update("jobs", ContentValues().apply {
                put("sent", sent); put("delivered", delivered); put("phase", phase)
            }, "id=?", arrayOf(id))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // Jobs still dispatching 15 minutes after dispatch are marked as having an unknown result.
    @Synchronized
    fun expireUnknown() {
        val ids = readableDatabase.rawQuery("SELECT id FROM jobs WHERE phase='dispatching' AND created<?",
            arrayOf((System.currentTimeMillis() - 900_000L).toString())).use {
                buildList { while (it.moveToNext()) add(it.getString(0)) }
            }
        ids.forEach { fail(it, "SEND_RESULT_UNKNOWN", "No complete send result after 15 minutes. May have sent; review before retrying.") }
    }

    @Synchronized
    fun events(): List<StatusEvent> = readableDatabase.rawQuery(
        "SELECT seq,job_id,payload FROM events WHERE acknowledged=0 ORDER BY seq LIMIT 100", null)
        .use { buildList { while (it.moveToNext()) add(StatusEvent(it.getLong(0), it.getString(1),
            JSONObject(it.getString(2)))) } }
    @Synchronized
    fun acknowledge(sequence: Long) { writableDatabase.execSQL("UPDATE events SET acknowledged=1 WHERE seq=?", arrayOf(sequence)) }
    @Synchronized
    fun sentCount(): Long = readableDatabase.rawQuery("SELECT COUNT(*) FROM events WHERE status='sent'", null).use {
        it.moveToFirst(); it.getLong(0)
    }
}
