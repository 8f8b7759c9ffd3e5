package com.melvovan.privatefinance.ledger

import java.io.File
import java.io.FileOutputStream
import kotlinx.serialization.json.Json

/**
 * The append-only event log of a LedgerBook. It writes exactly one file under [root]:
 * `events.jsonl` ([file]), UTF-8, one JSON [LedgerEvent] per line in the order they happened.
 * Nothing else is kept under root. A backup copies that file; a restore replaces it and then calls
 * LedgerBook.rebuildFromLog().
 */
class JsonlEventLog(val root: File) {
    val file = File(root, "events.jsonl")

    fun append(event: LedgerEvent) {
        root.mkdirs()
        FileOutputStream(file, true).use { out ->
            out.write((json.encodeToString(LedgerEvent.serializer(), event) + "\n").toByteArray(Charsets.UTF_8))
            out.fd.sync()
        }
    }

    fun read(): List<LedgerEvent> =
        if (!file.exists()) emptyList()
        else file.readLines(Charsets.UTF_8).filter { it.isNotBlank() }
            .map { json.decodeFromString(LedgerEvent.serializer(), it) }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
