/*
 * Holds the SQL that builds and migrates the SDK's SQLite schema, which SQLiteBase runs in
 * batches. createTables gives the base tables, and each updateVn adds what a later version needs.
 * Those steps are either fixed statements or statements chosen after inspecting the live database,
 * so that a change applies only when it is missing. updateV3 and updateV6 read deviceIdentifiers,
 * so that table must exist before they run. Every CREATE uses IF NOT EXISTS, which lets the whole
 * sequence be replayed on an existing database.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

/**
 * BaseColumns names its _ID column _id, which matches the key column each table declares.
 */
internal object SQLiteContracts : BaseColumns {
    /**
     * updateV3 applies this only when the column is absent, since adding a column that already
     * exists fails as a duplicate.
     */
    private const val updateIdentifiersTable = "ALTER TABLE deviceIdentifiers ADD COLUMN eltenixIdTimestamp INTEGER"
    /**
     * updateV6 applies this only when isValid is absent, and DEFAULT 1 marks every row already in
     * the table as valid.
     */
    private const val updateIdentifiersTableAddIsValidField = "ALTER TABLE deviceIdentifiers ADD COLUMN isValid INTEGER DEFAULT 1"

    /**
     * applicationKey is UNIQUE, so a second row with the same key is rejected, and configuration
     * defaults to an empty JSON object.
     */
    private const val createTableProjects =
        """CREATE TABLE IF NOT EXISTS projects (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
applicationKey TEXT NOT NULL UNIQUE,
activeUserId INTEGER,
trackingAvailable INTEGER,
applicationBundle TEXT,
applicationVersion TEXT,
applicationBuildVersion TEXT,
configuration TEXT DEFAULT '{}' NOT NULL,
isReferralSent TEXT,
savedTime INTEGER,
categoriesVersion INTEGER,
isMigrated INTEGER DEFAULT 0 NOT NULL
);"""

    /**
     * The table name is a parameter so that updateV5 can build usersTemp with the same columns in
     * the same order, which its INSERT ... SELECT * depends on. No column is UNIQUE, so the table
     * gets no automatic index.
     */
    private fun createUserTable(tableName: String) =
        """CREATE TABLE IF NOT EXISTS $tableName (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
projectId INTEGER NOT NULL CONSTRAINT users_projects_id_fk REFERENCES projects (_id),
level INTEGER DEFAULT 1 NOT NULL,
sessionId INTEGER,
userId TEXT,
previousUserId TEXT,
lastForegroundTime INTEGER,
lastBackgroundTime INTEGER,
isDefaultUser INTEGER,
isResourceAggregationEnable INTEGER 
);"""


    private const val createTableEvents =
        """CREATE TABLE IF NOT EXISTS events (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
userId INTEGER CONSTRAINT events_users_id_fk REFERENCES users(_id),
code TEXT,
eventJson TEXT
);"""

    private const val createTableReports =
        """CREATE TABLE IF NOT EXISTS reports (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
userId INTEGER CONSTRAINT reports_users_id_fk REFERENCES users(_id),
packagesJson TEXT,
uuid TEXT DEFAULT '{}' NOT NULL
);"""

    private const val createTableLevelResources =
        """CREATE TABLE IF NOT EXISTS levelResource (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
userId INTEGER CONSTRAINT levelResource_users_id_fk REFERENCES users(_id),
type INTEGER NOT NULL,
name TEXT,
amount INTEGER NOT NULL
);"""

    private const val createTableCurrencyAccrualResources =
        """CREATE TABLE IF NOT EXISTS currencyAccrualResources (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
userId INTEGER CONSTRAINT currencyAccrualResources_users_id_fk REFERENCES users(_id),
type INTEGER NOT NULL,
name TEXT,
amount INTEGER NOT NULL,
source TEXT,
timestamp INTEGER NOT NULL
);"""


    /**
     * eltenixIdTimestamp and isValid are absent here and are added by updateV3 and updateV6, even
     * on a fresh install.
     */
    private const val createTableDeviceIdentifiers =
        """CREATE TABLE IF NOT EXISTS deviceIdentifiers (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),
deviceIdentifier TEXT,
previousDeviceIdentifier TEXT,
eltenixId INTEGER,
crossPlatformEltenixId INTEGER,
uuid TEXT
);"""

    private const val createElteNixUuidEntry =
        """CREATE TABLE IF NOT EXISTS elteNixUuid (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
uuid TEXT
);"""

    private const val createTablePaymentMarks =
        """CREATE TABLE IF NOT EXISTS paymentMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
projectId INTEGER CONSTRAINT realPaymentMarks_projects_id_fk REFERENCES projects(_id),
orderId TEXT
);"""

    private const val createTableTutorialMarks =
        """CREATE TABLE IF NOT EXISTS tutorialMarkEntry (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
userId INTEGER CONSTRAINT tutorialMarkEntry_users_id_fk REFERENCES users(_id),
step INTEGER
);"""

    /**
     * json starts as an empty JSON array, and the updated and cleared flags start at 0.
     */
    private const val createPeopleCardEntry =
        """CREATE TABLE IF NOT EXISTS peopleCards (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
userId INTEGER CONSTRAINT peopleCardEntry_users_id_fk REFERENCES  users(_id),
json TEXT DEFAULT '[]',
updated INTEGER DEFAULT 0 NOT NULL,
cleared INTEGER DEFAULT 0 NOT NULL,
changedKeys TEXT
);"""

    private const val createTableMessagingCategory =
        """CREATE TABLE IF NOT EXISTS messagingCategory (
_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
identifier TEXT,
buttons TEXT);"""

    private const val createSdkToolsTable =
        """CREATE TABLE IF NOT EXISTS sdkTools (
_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
metadata TEXT DEFAULT '[]');"""

    private const val createSubscriptionTable =
        """CREATE TABLE IF NOT EXISTS subscriptions (
_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
projectId INTEGER NOT NULL CONSTRAINT identifiers_projects_id_fk REFERENCES projects (_id),
alreadySendRestoreEvent INTEGER DEFAULT 0 NOT NULL 
);"""

    private const val createTableAbTestsProject =
        """CREATE TABLE IF NOT EXISTS abTestProject (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
projectId INTEGER NOT NULL CONSTRAINT abTests_id_fk REFERENCES projects (_id),
version INTEGER NOT NULL,
userProperties TEXT
);"""

    private const val createTableAbTestExperiments =
        """CREATE TABLE IF NOT EXISTS abTestExperiments (
_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
projectId INTEGER NOT NULL CONSTRAINT abtest_experiments_state_id_fk REFERENCES projects (_id),
experimentId INTEGER,
creationDate INTEGER, 
updateDate INTEGER, 
completionDate INTEGER, 
isTesting INTEGER DEFAULT 0 NOT NULL, 
parameters TEXT, 
conditions TEXT 
);"""

    private const val createTableAbTestExperimentsState =
        """CREATE TABLE IF NOT EXISTS abTestExperimentsState (
_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
userId INTEGER CONSTRAINT experimentsStateEntry_users_id_fk REFERENCES users(_id) ,
experimentId INTEGER CONSTRAINT experimentsStateEntry_exp_id_fk REFERENCES abTestExperiments(_id) ,
runAbility TEXT, 
involvement TEXT 
);"""

    private const val createTableAutoPurchasesMarks =
        """CREATE TABLE IF NOT EXISTS autoPurchasesMarks (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
projectId INTEGER CONSTRAINT autoPurchasesMarks_projects_id_fk REFERENCES projects(_id),
orderId TEXT
);"""

    /**
     * Each row is tied to a project and, through userId, to a user, and remoteVersion starts at 0.
     */
    private const val createTableRemoteConfigParameters =
        """CREATE TABLE IF NOT EXISTS remoteConfigParameters (
_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, 
projectId INTEGER NOT NULL CONSTRAINT remoteConfigParameters_projects_id_fk REFERENCES projects (_id),
userId INTEGER CONSTRAINT RemoteConfigParameters_users_id_fk REFERENCES users(_id) ,
remoteVersion INTEGER DEFAULT 0 NOT NULL,
defaults TEXT, 
parameters TEXT 
);"""

    /**
     * Projects and users come first, matching the order in which later tables reference them. The
     * A/B test, auto-purchase and remote-config tables are not in this list and are created by
     * updateV4, updateV7 and updateV8.
     */
    internal fun createTables(): List<String> {
        return mutableListOf(
            createTableProjects,
            createUserTable("users"),
            createTableEvents,
            createTableReports,
            createTableLevelResources,
            createTableCurrencyAccrualResources,
            createTableDeviceIdentifiers,
            createElteNixUuidEntry,
            createTablePaymentMarks,
            createTableTutorialMarks,
            createPeopleCardEntry,
            createTableMessagingCategory,
            createSdkToolsTable,
            createSubscriptionTable
        )
    }

    internal fun updateV3(db: SQLiteDatabase):List<String> {
        val identifiersCursor: Cursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        // columnNames is read before the cursor is closed, so the check uses the captured array
        // and never the closed cursor.
        identifiersCursor.columnNames.also {
            identifiersCursor.close()
            // Example: a fresh install creates deviceIdentifiers without eltenixIdTimestamp, so
            // this returns the ALTER. On the next run the column exists and the result is an empty
            // list.
            if (!it.contains("eltenixIdTimestamp")) {
                return mutableListOf(updateIdentifiersTable)
            }
        }
        return emptyList()
    }

    /**
     * These are fixed statements that repeat as no-ops. abTestExperimentsState references
     * abTestExperiments, which is created just before it.
     */
    internal fun updateV4(): List<String> {
        return mutableListOf(
            createTableAbTestsProject,
            createTableAbTestExperiments,
            createTableAbTestExperimentsState
        )
    }

    internal fun updateV5(db: SQLiteDatabase) {
        // Lists each index on users. The loop keeps only the last name, so any row at all makes
        // indexName non-empty.
        val cursor = db.rawQuery("PRAGMA INDEX_LIST('users')", null)
        var indexName = ""

        if (cursor.moveToFirst()) {
            do {
                indexName = cursor.getString(cursor.getColumnIndex("name"))
            } while (cursor.moveToNext())
        }
        cursor.close()
        // When any index exists, users is copied into a new usersTemp, dropped, and usersTemp is
        // renamed to users. The table then has only what createUserTable declares and no index. A
        // users table with no index is left untouched, so replays change nothing.
        if (indexName.isNotEmpty()) {
            db.execSQL(createUserTable("usersTemp"))
            db.execSQL("INSERT INTO usersTemp SELECT * FROM users")
            db.execSQL("DROP TABLE IF EXISTS users")
            db.execSQL("ALTER TABLE usersTemp RENAME TO users")
        }
    }

    /**
     * This is the same column check as updateV3, for isValid. Once the column has been added,
     * later calls return an empty list.
     */
    internal fun updateV6(db: SQLiteDatabase): List<String> {
        val identifiersCursor = db.rawQuery("SELECT * FROM deviceIdentifiers", null)
        identifiersCursor.columnNames.also {
            identifiersCursor.close()
            if (!it.contains("isValid")) {
                return mutableListOf(updateIdentifiersTableAddIsValidField)
            }
        }
        return emptyList()
    }

    /**
     * This only creates the table, and IF NOT EXISTS turns reruns into no-ops.
     */
    internal fun updateV7(): List<String> {
        return mutableListOf(createTableAutoPurchasesMarks)
    }

    /**
     * Like updateV7, it creates one table and does nothing when that table already exists.
     */
    internal fun updateV8(): List<String> {
        return mutableListOf(createTableRemoteConfigParameters)
    }
}
