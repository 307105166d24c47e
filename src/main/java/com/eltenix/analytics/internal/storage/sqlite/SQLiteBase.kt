/*
 * Opens the SDK's database file and brings its schema up to date by running the steps from
 * SQLiteContracts in a fixed order. Creation and upgrade take the same path, so each step has to
 * cope with a database that already has it.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.eltenix.analytics.internal.logger.Logger

internal class SQLiteBase(
    context: Context,
    private val sqlContract: SQLiteContracts
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        Logger.debug("[Database Module] It's a clean launch of the SDK")
        Logger.debug("[Database Module] Successfully opened connection to database at ${db.path}", null)

        // Base tables come first, because updateV3 and updateV6 query deviceIdentifiers and would
        // fail if it did not exist yet.
        for (tableQuery in sqlContract.createTables()) {
            db.execSQL(tableQuery)
        }
        for (tableQuery in sqlContract.updateV3(db)) {
            db.execSQL(tableQuery)
        }
        for (tableQuery in sqlContract.updateV4()) {
            db.execSQL(tableQuery)
        }
        // updateV5 runs its own statements and returns none.
        sqlContract.updateV5(db)
        for (tableQuery in sqlContract.updateV6(db)) {
            db.execSQL(tableQuery)
        }
        for (tableQuery in sqlContract.updateV7()) {
            db.execSQL(tableQuery)
        }
        for (tableQuery in sqlContract.updateV8()) {
            db.execSQL(tableQuery)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Replays the whole creation sequence, where IF NOT EXISTS and the column checks skip
        // whatever is already present.
        onCreate(db)
    }

    /**
     * An empty override replaces the helper's default, which throws on a downgrade, and leaves the
     * schema as it is.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Ignore
    }

    companion object {
        const val DATABASE_VERSION = 8
        const val DATABASE_NAME = "eltenix.db"
    }
}
