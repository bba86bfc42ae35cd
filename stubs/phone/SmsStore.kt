/*
 * Stand-in for the phone's SMS store (the "sms" content provider), which Robolectric does not
 * have. Inbox messages live in a real SQLite table of an in-memory database. Only the inbox is
 * kept: an insert stores a row of type 1, and a query answers from those rows alone. The start
 * example and the tests register it with Robolectric.setupContentProvider(SmsStore::class.java, "sms").
 */
package stubs.phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

class SmsStore : ContentProvider() {

    private lateinit var db: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL(
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER)")

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply { put("type", INBOX) }
        return ContentUris.withAppendedId(uri, db.writableDatabase.insertOrThrow("sms", null, row))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val where = "type = ?" + (selection?.let { " AND ($it)" } ?: "")
        val args = arrayOf(INBOX.toString()) + (selectionArgs ?: emptyArray())
        return db.readableDatabase.query("sms", projection, where, args, null, null, sortOrder)
    }

    override fun shutdown() = db.close()

    override fun getType(uri: Uri): String? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?) = throw UnsupportedOperationException()

    private companion object {
        const val INBOX = 1
    }
}
