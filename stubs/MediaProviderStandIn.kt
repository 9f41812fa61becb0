// Stand-in for Android's media provider (authority "media"), built with the tests only and never
// shipped in the app: Robolectric has no working one. It serves what NoteFileManager calls on
// content://media/external/file (insert, query, update, delete, openFile) with real files under
// the external storage root: a row's file is <root>/<relative_path><_display_name>. Like the
// phone's media scanner, each query first takes in the files written, changed or removed on disk.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaProviderStandIn : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
                "relative_path TEXT, mime_type TEXT, is_pending INTEGER DEFAULT 0, date_modified INTEGER)"
        )
        return true
    }

    private val root: File get() = Environment.getExternalStorageDirectory()

    private fun fileOf(relativePath: String, displayName: String) = File(root, relativePath + displayName)

    private fun rowFile(uri: Uri): File? =
        db.rawQuery("SELECT relative_path, _display_name FROM files WHERE _id = ?", arrayOf(uri.lastPathSegment))
            .use { if (it.moveToFirst()) fileOf(it.getString(0), it.getString(1)) else null }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val file = fileOf(row.getAsString(MediaColumns.RELATIVE_PATH), row.getAsString(MediaColumns.DISPLAY_NAME))
        file.parentFile?.mkdirs()
        file.createNewFile()
        row.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    /**
     * In this stub, selection and selectionArgs are ignored, and only a RELATIVE_PATH value moves
     * the file. Android's provider applies the selection and also renames the file on disk when
     * DISPLAY_NAME changes.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val file = rowFile(uri) ?: return 0
        values?.getAsString(MediaColumns.RELATIVE_PATH)?.let { path ->
            val moved = fileOf(path, file.name)
            moved.parentFile?.mkdirs()
            file.renameTo(moved)
        }
        return db.update("files", values, "_id = ?", arrayOf(uri.lastPathSegment))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        rowFile(uri)?.delete()
        return db.delete("files", "_id = ?", arrayOf(uri.lastPathSegment))
    }

    /**
     * This stub returns pending rows (is_pending = 1) like any other row and ignores any item id
     * in the uri. Android's provider leaves pending items out of a query unless asked for them,
     * and limits an item uri to that row.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        scan()
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = rowFile(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null

    /** The media scanner's part: rows follow the files on disk. */
    private fun scan() {
        val rows = db.rawQuery("SELECT _id, relative_path, _display_name FROM files", null).use {
            generateSequence { if (it.moveToNext()) it.getString(0) to fileOf(it.getString(1), it.getString(2)) else null }.toList()
        }
        for ((id, file) in rows) {
            if (file.isFile) {
                db.execSQL("UPDATE files SET date_modified = ? WHERE _id = ?", arrayOf(file.lastModified() / 1000, id))
            } else {
                db.delete("files", "_id = ?", arrayOf(id))
            }
        }
        val known = rows.map { it.second }.toSet()
        root.walkTopDown().filter { it.isFile && it !in known }.forEach { file ->
            db.insert("files", null, ContentValues().apply {
                put(MediaColumns.DISPLAY_NAME, file.name)
                put(MediaColumns.RELATIVE_PATH, file.parentFile!!.relativeTo(root).path + "/")
                put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
            })
        }
    }
}
