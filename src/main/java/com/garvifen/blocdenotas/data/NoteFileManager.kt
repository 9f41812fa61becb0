/*
 * Stores notes as plain-text files in the public Documents folder and its .Trash subfolder, and
 * reads them back. On Android 10 (Q) and later, writes, deletes and moves go through MediaStore
 * rows that findUri locates by display name plus relative path; older versions use java.io.File
 * directly. Each file holds the title, a blank line, then the body, and both scanners undo that
 * layout to build FileScanResult entries. Trash state is only the folder a file sits in, so
 * callers must pass a fileName and isInTrash that match the file's current location.
 */
package com.garvifen.blocdenotas.data

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.garvifen.blocdenotas.R
import java.io.File
import java.io.FileOutputStream

/**
 * Gestor de archivos de texto en Documents/.
 *
 * Estructura:
 *   /Documents/NoteName.txt       ← notas activas
 *   /Documents/.Trash/NoteName.txt ← papelera
 *
 * Formato del archivo:
 *   <título (1ª línea)>
 *   <línea vacía (separador)>
 *   <contenido (resto del archivo)>
 *
 * Nombre del archivo: título saneado más sufijo numérico:
 *   "NoteName.txt", "NoteName (1).txt", "NoteName (2).txt"…
 */
object NoteFileManager {

    /**
     * One text file found on storage; lastModified is in milliseconds from both scanners, because
     * MediaStore seconds are scaled to match File.lastModified.
     */
    data class FileScanResult(
        val fileName: String,
        val title: String,
        val content: String,
        val isInTrash: Boolean,
        val lastModified: Long
    )

    /**
     * Matches one of the characters \ / : * ? " < > |, which sanitize strips from titles before
     * they become file names.
     */
    private val INVALID_CHARS = Regex("[\\\\/:*?\"<>|]")
    /**
     * Folder name inside Documents that marks a note as trashed; the scanners and the path
     * builders all derive trash state from it.
     */
    private const val TRASH_FOLDER = ".Trash"
    private const val TAG = "NoteFileManager"
    /**
     * Compared against a lowercased extension, so "NOTA.TXT" is accepted as well as "nota.txt".
     */
    private val SUPPORTED_EXTENSIONS = listOf("txt", "md", "text", "log", "json", "xml", "csv", "html")

    /**
     * Trims first, then removes the invalid characters, then keeps at most 80 characters. For
     * example, "  a/b:c " becomes "abc", and "???" becomes defaultTitle because nothing is left.
     */
    private fun sanitize(title: String, defaultTitle: String): String {
        val cleaned = title.trim().replace(INVALID_CHARS, "").take(80)
        return cleaned.ifBlank { defaultTitle }
    }

    /**
     * Genera el nombre de archivo para una nota.
     * El sufijo (1), (2), etc. es el número de siblings con id menor que selfId, o el siguiente
     * libre si el archivo de un sibling ya tiene ese nombre.
     * Ejemplo: "NoteName.txt", "NoteName (1).txt", "NoteName (2).txt"
     */
    fun buildFileName(
        context: Context,
        title: String,
        selfId: Long,
        siblings: List<Note>
    ): String {
        // The localized untitled text is the base name whenever the sanitized title ends up blank.
        val default = context.getString(R.string.untitled)
        val base = sanitize(title, default)
        // Suffix 0 means no number, so index 0 gives "Base.txt" and index 2 gives "Base (2).txt".
        fun nameWith(suffix: Int) = if (suffix == 0) "$base.txt" else "$base ($suffix).txt"
        // Cuenta los siblings con id menor que el propio para decidir el sufijo.
        var index = siblings.count { it.id < selfId }
        // The suffix depends on how many siblings have a smaller id, not on their titles. For
        // siblings with ids 3, 7 and 9 and selfId 9, the index is 2, giving "Base (2).txt". The
        // strict comparison means self is never counted. A name that a sibling's file already has
        // (after a rename or a deletion) is passed over, so that file is not overwritten.
        while (siblings.any { it.fileName == nameWith(index) }) index++
        return nameWith(index)
    }

    /**
     * Obtiene el objeto File para una nota en Documents, o null si no existe.
     */
    fun getFile(context: Context, fileName: String, isInTrash: Boolean): File? {
        // Documents is resolved again on each call, and the trash variant is the .Trash child of
        // it.
        val docsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val targetDir = if (isInTrash) File(docsDir, TRASH_FOLDER) else docsDir
        val file = File(targetDir, fileName)
        // A missing file returns null instead of a File for a path that does not exist.
        return if (file.exists()) file else null
    }

    /**
     * Escribe o actualiza un archivo de nota en Documents/.
     * Si no existe el directorio (o la subcarpeta Trash), se crea automáticamente.
     */
    fun saveToDocuments(
        context: Context,
        fileName: String,
        title: String,
        content: String,
        isInTrash: Boolean = false
    ) {
        // Formato del archivo: [Titulo]\n\n[Contenido]
        val fullText = "$title\n\n$content"

        // Builds "Documents/" or "Documents/.Trash/". The trailing slash must stay, because
        // findUri matches RELATIVE_PATH with an exact comparison against this same form.
        val relativePath = buildString {
            append(Environment.DIRECTORY_DOCUMENTS)
            append("/")
            if (isInTrash) {
                append(TRASH_FOLDER)
                append("/")
            }
        }

        // On Q and later, the file is written through MediaStore, not through a direct File path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = context.contentResolver
            // Reuses the existing row if one has this name in this folder, so a save overwrites it
            // instead of inserting a second entry.
            var uri = findUri(context, fileName, isInTrash)
            if (uri == null) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                    // IS_PENDING 1 keeps the new entry pending until the bytes are written and the
                    // flag is cleared below.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                // If insert returns null, the let block below is skipped and nothing is written.
                uri = resolver.insert(MediaStore.Files.getContentUri("external"), values)
            }
            uri?.let {
                try {
                    // Mode "wt" truncates the file first, so a shorter new text leaves no tail of
                    // the old one.
                    resolver.openOutputStream(it, "wt")?.use { out ->
                        out.write(fullText.toByteArray(Charsets.UTF_8))
                    }
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                    }
                    // Sets IS_PENDING back to 0 after writing; on a reused row this update runs as
                    // well.
                    resolver.update(it, values, null, null)
                } catch (e: Exception) {
                    // A write failure is only logged, so callers get no signal that the save
                    // failed.
                    android.util.Log.e(TAG, "Error writing file: ${e.message}")
                }
            }
        } else {
            val docsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            val targetDir = if (isInTrash) File(docsDir, TRASH_FOLDER) else docsDir
            // Creates Documents or Documents/.Trash when missing, so the first trashed save on old
            // versions still has a folder to write into.
            if (!targetDir.exists()) targetDir.mkdirs()
            val file = File(targetDir, fileName)
            try {
                // FileOutputStream replaces any existing content, and exceptions are dropped
                // without logging.
                FileOutputStream(file).use { it.write(fullText.toByteArray(Charsets.UTF_8)) }
            } catch (_: Exception) {}
        }
    }

    /**
     * Elimina el archivo de la nota de Documents/.
     */
    fun deleteFromDocuments(context: Context, fileName: String, isInTrash: Boolean = false) {
        // A blank name returns before any lookup or delete is attempted.
        if (fileName.isBlank()) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // If no MediaStore row matches the name and folder, nothing is deleted.
            val uri = findUri(context, fileName, isInTrash) ?: return
            context.contentResolver.delete(uri, null, null)
        } else {
            val docsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            val targetDir = if (isInTrash) File(docsDir, TRASH_FOLDER) else docsDir
            val file = File(targetDir, fileName)
            // The result of delete is not used, and a missing file is simply left alone.
            if (file.exists()) file.delete()
        }
    }

    /**
     * Mueve un archivo entre la raíz de Documents/ y .Trash/.
     */
    fun moveToTrash(context: Context, fileName: String, moveToTrash: Boolean) {
        // The flag gives the destination, so the file is looked up in the opposite folder:
        // moveToTrash true searches the root, false searches .Trash.
        if (fileName.isBlank()) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = context.contentResolver
            // The current location is the opposite of the requested one, which is why findUri gets
            // the negated flag.
            val currentInTrash = !moveToTrash
            val uri = findUri(context, fileName, currentInTrash)
            
            val newRelativePath = buildString {
                append(Environment.DIRECTORY_DOCUMENTS)
                append("/")
                if (moveToTrash) {
                    append(TRASH_FOLDER)
                    append("/")
                }
            }
            
            if (uri != null) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, newRelativePath)
                }
                // Rewriting RELATIVE_PATH is what moves the file on Q and later; when no row is
                // found, the call does nothing.
                resolver.update(uri, values, null, null)
            }
        } else {
            val docsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            val fromDir = if (moveToTrash) docsDir else File(docsDir, TRASH_FOLDER)
            val toDir = if (moveToTrash) File(docsDir, TRASH_FOLDER) else docsDir
            // The destination folder is created before renameTo, because a rename into a missing
            // folder would not succeed.
            if (!toDir.exists()) toDir.mkdirs()
            val fromFile = File(fromDir, fileName)
            val toFile = File(toDir, fileName)
            if (fromFile.exists()) {
                // Moves by rename within the Documents tree; a missing source file leaves
                // everything unchanged.
                fromFile.renameTo(toFile)
            }
        }
    }

    /**
     * Returns the content URI of the first row whose display name and relative path both match
     * exactly, or null when none matches or the query throws.
     */
    private fun findUri(context: Context, name: String, inTrash: Boolean): android.net.Uri? {
        val resolver = context.contentResolver
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.MediaColumns._ID)
        
        val docsRoot = "${Environment.DIRECTORY_DOCUMENTS}/"
        val relativePath = if (inTrash) "$docsRoot$TRASH_FOLDER/" else docsRoot
        
        val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND ${MediaStore.MediaColumns.RELATIVE_PATH} = ?"
        val selectionArgs = arrayOf(name, relativePath)
        try {
            resolver.query(collection, projection, selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    val id = cursor.getLong(idCol)
                    // The row id appended to the Files collection URI gives a URI that can be
                    // passed to openOutputStream, update and delete.
                    return android.content.ContentUris.withAppendedId(collection, id)
                }
            }
        } catch (e: Exception) {}
        return null
    }

    /**
     * Escanea el directorio Documents/ (y .Trash/) en busca de archivos de texto.
     */
    fun scanForExternalFiles(context: Context): List<FileScanResult> {
        val results = mutableListOf<FileScanResult>()
        
        // Método 1: Sistema de archivos tradicional (requiere READ_EXTERNAL_STORAGE)
        val hasLegacyPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        
        // Without read permission, the filesystem pass is skipped and only MediaStore can
        // contribute results.
        if (hasLegacyPermission) {
            val docsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            scanDirectoryLegacy(docsDir, false, results)
            val trashDir = File(docsDir, TRASH_FOLDER)
            if (trashDir.exists()) {
                // The trash folder is scanned separately, because the root scan keeps only plain
                // files and never descends into folders.
                scanDirectoryLegacy(trashDir, true, results)
            }
        }

        // Método 2: MediaStore (Android 10+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Runs after the filesystem pass, so the same file can be listed a second time by
            // MediaStore.
            scanMediaStore(context, results)
        }
        
        // Eliminar duplicados si los hubiera (ej: encontrados por MediaStore y Filesystem a la vez)
        return results.distinctBy { "${it.isInTrash}_${it.fileName}" }
    }

    /**
     * Adds one result per readable supported file directly in dir. A null listing (a missing or
     * unreadable folder) adds nothing, and a file that fails to read is skipped.
     */
    private fun scanDirectoryLegacy(dir: File, isInTrash: Boolean, out: MutableList<FileScanResult>) {
        val files = dir.listFiles() ?: return
        files.filter { file ->
            file.isFile && file.extension.lowercase() in SUPPORTED_EXTENSIONS
        }.forEach { file ->
            try {
                val content = file.readText()
                val lines = content.lines()
                // A blank or missing first line falls back to the file name without its extension.
                val title = if (lines.isNotEmpty() && lines[0].isNotBlank()) lines[0] else file.nameWithoutExtension
                
                // Undoes the title-blank-body layout. "Hola\n\nMundo" gives "Mundo", and
                // "Hola\nMundo" (two lines) also gives "Mundo". A single line "Hola" keeps the
                // whole text as content, so the content repeats the title.
                val realContent = when {
                    lines.size > 2 -> lines.drop(2).joinToString("\n")
                    lines.size > 1 -> lines.drop(1).joinToString("\n")
                    else -> content
                }
                
                out.add(FileScanResult(
                    fileName = file.name,
                    title = title,
                    content = realContent.trim(),
                    isInTrash = isInTrash,
                    lastModified = file.lastModified()
                ))
            } catch (_: Exception) {}
        }
    }

    /**
     * Reads every supported file whose relative path is exactly Documents/ or Documents/.Trash/,
     * opening each one through its content URI.
     */
    private fun scanMediaStore(context: Context, out: MutableList<FileScanResult>) {
        val contentResolver = context.contentResolver
        val collection = MediaStore.Files.getContentUri("external")
        
        val projection = arrayOf(
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns._ID
        )
        
        // Buscamos en Documents/ (incluyendo la raíz y .Trash)
        val selection = "${MediaStore.MediaColumns.RELATIVE_PATH} IN (?, ?)"
        val docsRoot = "${Environment.DIRECTORY_DOCUMENTS}/"
        val selectionArgs = arrayOf(
            docsRoot,
            "$docsRoot$TRASH_FOLDER/"
        )
        
        try {
            // Any query failure is caught by the outer try, so a failing query leaves out
            // unchanged instead of throwing.
            contentResolver.query(collection, projection, selection, selectionArgs, null)?.use { cursor ->
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val pathCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
                val modifiedCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                
                while (cursor.moveToNext()) {
                    // A row without a display name is skipped, since it cannot be matched to a
                    // note file name.
                    val fileName = cursor.getString(nameCol) ?: continue
                    val relativePath = cursor.getString(pathCol) ?: ""
                    // DATE_MODIFIED is in seconds, so it is multiplied by 1000; for example, 1700
                    // becomes 1700000, which matches the millisecond unit of File.lastModified.
                    val lastModified = cursor.getLong(modifiedCol) * 1000
                    val id = cursor.getLong(idCol)
                    
                    // A name with no dot yields an empty extension, which is not in the list, so
                    // such files are skipped.
                    val extension = fileName.substringAfterLast('.', "").lowercase()
                    if (extension in SUPPORTED_EXTENSIONS) {
                        // Trash state comes from the folder path, not from the file itself.
                        val isInTrash = relativePath.contains(TRASH_FOLDER, ignoreCase = true)
                        
                        val fileUri = android.content.ContentUris.withAppendedId(collection, id)
                        
                        try {
                            contentResolver.openInputStream(fileUri)?.use { stream ->
                                val content = stream.bufferedReader().readText()
                                val lines = content.lines()
                                // Falls back to the name before its last dot, matching
                                // nameWithoutExtension in the filesystem pass.
                                val title = if (lines.isNotEmpty() && lines[0].isNotBlank()) lines[0] else fileName.substringBeforeLast('.')
                                
                                // Uses the same title and body split as scanDirectoryLegacy, so
                                // both passes produce the same fields for the same file.
                                val realContent = when {
                                    lines.size > 2 -> lines.drop(2).joinToString("\n")
                                    lines.size > 1 -> lines.drop(1).joinToString("\n")
                                    else -> content
                                }
                                
                                out.add(FileScanResult(
                                    fileName = fileName,
                                    title = title,
                                    content = realContent.trim(),
                                    isInTrash = isInTrash,
                                    lastModified = lastModified
                                ))
                            }
                        } catch (_: Exception) {}
                    }
                }
            }
        } catch (_: Exception) {}
    }
}
