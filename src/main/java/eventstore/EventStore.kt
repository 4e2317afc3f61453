/*
 * An SQLite helper that creates the events table, and a store that pairs that helper with a clock
 * and a retention time in milliseconds.
 */
package eventstore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class EventDbHelper(version: Int, context: Context, name: String) : SQLiteOpenHelper(context, name, null, version) {
  override fun onCreate(db: SQLiteDatabase) {
    schemaSteps.forEach(db::execSQL)
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // An upgrade only re-runs the create steps, and IF NOT EXISTS leaves an existing events table
    // and its rows as they are.
    onCreate(db)
  }

  companion object {
    @JvmField
    val schemaSteps = listOf("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY, timestamp_ms INTEGER NOT NULL)")
  }
}

class EventStore(private val helper: EventDbHelper, @JvmField val clock: Clock, @JvmField val config: Config) {
  /**
   * The first open creates the file and runs onCreate, so the table exists before any query.
   */
  fun openDatabase(): SQLiteDatabase = helper.writableDatabase

  fun interface Clock {
    fun time(): Long
  }

  class Config(@JvmField val retentionMillis: Long)
}
