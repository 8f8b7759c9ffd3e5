/*
 * Stand-in for ML Kit's text recognizer (com.google.mlkit.vision.text; the Chinese recognizer is
 * not served), with only the members MlKitChineseOcrEngine calls. process() runs Debian's
 * tesseract (packages tesseract-ocr, tesseract-ocr-chi-sim) on the image, so the text comes from
 * the image; the result is a real play-services Task.
 */
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer(options.tesseractLanguages)
}

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String)
}

class TextRecognizer internal constructor(private val languages: String) : Closeable {
    fun process(image: InputImage): Task<Text> = Tasks.call(worker) {
        try {
            parse(tesseract(image))
        } finally {
            image.file.delete()
        }
    }

    override fun close() = Unit

    private fun tesseract(image: InputImage): String {
        val process = ProcessBuilder("tesseract", image.file.path, "stdout", "-l", languages, "tsv")
            .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
            .start()
        val tsv = process.inputStream.bufferedReader().readText()
        val error = process.errorStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw IOException("tesseract: ${error.trim()}")
        return tsv
    }

    /** Words (TSV level 5) grouped by block, then by paragraph and line; lines end with "\n". */
    private fun parse(tsv: String): Text {
        val blocks = linkedMapOf<String, LinkedHashMap<String, MutableList<String>>>()
        tsv.lineSequence().drop(1).map { it.split('\t') }
            .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            .forEach { blocks.getOrPut(it[2]) { linkedMapOf() }.getOrPut("${it[3]}/${it[4]}") { mutableListOf() } += it[11].trim() }
        val textBlocks = blocks.values.map { lines -> Text.TextBlock(lines.values.joinToString("\n") { joinWords(it) }) }
        return Text(textBlocks.joinToString("\n") { it.text }, textBlocks)
    }

    // Tesseract splits Chinese into single-character words; those join without a space.
    private fun joinWords(words: List<String>) =
        words.reduce { line, word -> if (line.last().code >= 0x2E80 || word.first().code >= 0x2E80) line + word else "$line $word" }

    private companion object {
        val worker = Executors.newCachedThreadPool { Thread(it, "tesseract").apply { isDaemon = true } }
    }
}
