package com.melvovan.privatefinance.recognition.android

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.InputStream

/** Reads a weight pack from a folder picked through the Storage Access Framework. */
object DocumentTreeWeightPacks {
    /**
     * An opener of paths relative to [treeUri] ("manifest.json", "weights/a.gguf"); each segment
     * is looked up among the children of the one before. A missing file gives null.
     */
    fun source(context: Context, treeUri: Uri): (String) -> InputStream? = { relative ->
        val resolver = context.contentResolver
        var documentId: String? = DocumentsContract.getTreeDocumentId(treeUri)
        for (segment in relative.split('/')) {
            val parent = documentId ?: break
            documentId = resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parent),
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                var found: String? = null
                while (found == null && cursor.moveToNext()) {
                    if (cursor.getString(1) == segment) found = cursor.getString(0)
                }
                found
            }
        }
        documentId?.let { resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(treeUri, it)) }
    }
}
