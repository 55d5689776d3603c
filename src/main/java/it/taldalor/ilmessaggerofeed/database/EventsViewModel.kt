/*
 * Stores reading events as rows of an SQLite table and throttles how often they are recorded.
 * createEvent inserts one row with the wall-clock time and notes the elapsed-realtime moment;
 * eventCanBeTracked compares against that moment.
 */
package it.taldalor.ilmessaggerofeed.database

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import org.json.JSONArray

/** Keeps the reading events (issue opened, page turns, zooms and pans with the articles in view) in the "events" database. */
class EventsViewModel(application: Application) : AndroidViewModel(application) {

    private val db = EventsDB(application)
    /**
     * Starting at minus the interval makes the first check pass: elapsed time 500 gives 500 + 2000
     * = 2500, at least 2000.
     */
    private var lastEvent = -PAN_INTERVAL

    fun createEvent(edition: String, issue: String, page: Int, type: String, action: String,
                    thumbnailUrl: String, percentage: Int, articles: JSONArray?): Long {
        // Every event resets the throttle, not only pans.
        lastEvent = SystemClock.elapsedRealtime()
        val values = ContentValues()
        values.put("edition", edition)
        values.put("issue", issue)
        values.put("page", page)
        values.put("type", type)
        values.put("action", action)
        values.put("thumbnail_url", thumbnailUrl)
        values.put("percentage", percentage)
        values.put("articles", articles?.toString())
        values.put("time", System.currentTimeMillis())
        // The database is closed after each insert; the result is the new row id, or -1 if SQLite
        // rejects the insert.
        return db.writableDatabase.use { it.insert(TABLE, null, values) }
    }

    /** True when PAN_INTERVAL ms have passed since the last event. */
    fun eventCanBeTracked() = SystemClock.elapsedRealtime() - lastEvent >= PAN_INTERVAL

    private class EventsDB(context: Context) : SQLiteOpenHelper(context, "events", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(
            "CREATE TABLE $TABLE (ID INTEGER PRIMARY KEY AUTOINCREMENT, edition TEXT, issue TEXT, page INTEGER, " +
                    "type TEXT, action TEXT, thumbnail_url TEXT, percentage INTEGER, articles TEXT, time INTEGER)")

        /**
         * Only version 1 exists, so there is nothing to migrate.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        const val TABLE = "events"
        const val PAN_INTERVAL = 2000L
    }
}
