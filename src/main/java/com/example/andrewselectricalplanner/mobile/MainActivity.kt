package com.example.andrewselectricalplanner.mobile

import android.graphics.BitmapFactory
import org.json.JSONObject
import java.io.File
import java.util.Locale

// Builds a viewable document from downloaded asset bytes, chosen by file extension and asset folder.
internal fun buildWorkspaceAssetDocument(
    title: String,
    assetFolder: String,
    fileName: String,
    bytes: ByteArray,
    localFile: File
): WorkspaceAssetDocument {
    // Locale.US keeps the extension match stable on devices whose default locale changes how
    // letters like "I" lowercase.
    val lower = fileName.lowercase(Locale.US)
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".webp")) {
        // decodeByteArray returns null when the bytes are not a decodable image, so the document's
        // image may be null even though the status reads "Image loaded".
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return WorkspaceAssetDocument(title, assetFolder, fileName, "Image loaded", "image", image = bitmap, localPath = localFile.absolutePath)
    }

    if (lower.endsWith(".pdf")) {
        return WorkspaceAssetDocument(
            title = title,
            assetFolder = assetFolder,
            fileName = fileName,
            status = "PDF downloaded",
            renderMode = "pdf",
            localPath = localFile.absolutePath,
            rawText = "PDF file cached locally. PDF workspace viewer wiring can open this in the plan viewer next."
        )
    }

    // Any file that is not an image or PDF is decoded as UTF-8, and invalid byte sequences become
    // replacement characters rather than failing.
    val raw = String(bytes, Charsets.UTF_8)
    if (!lower.endsWith(".json")) return WorkspaceAssetDocument(title, assetFolder, fileName, "Text loaded", "text", rawText = raw, localPath = localFile.absolutePath)

    // Any exception in parsing or building, including a top-level JSON array instead of an object,
    // falls back to showing the raw text with the error message.
    return try {
        val json = JSONObject(raw)
        val displayTitle = workspaceAssetTitleFromJson(title, json, fileName)
        val headers = mutableListOf<Pair<String, String>>()
        // Header rows with blank values are left out.
        fun addHeader(label: String, value: String) {
            if (value.isNotBlank()) headers += label to value
        }
        // Only the last path segment is shown, so "a/b/plan.json" becomes "plan.json", and a name
        // with no slash is kept whole.
        addHeader("File", fileName.substringAfterLast('/'))
        addHeader("Name", displayTitle)
        addHeader("Created", json.firstString("created_at", "date", "created"))
        addHeader("Updated", json.firstString("updated_at", "modified_at", "saved_at"))
        addHeader("Status", json.firstString("status"))

        when (assetFolder) {
            "HomeRunChecklists" -> {
                // Prefer the per-circuit map ("circuits") so each circuit gets its check state.
                // JSONObject has no insertion ordering guarantees,
                // so sort the keys numerically to keep Circuit 1, 2, 3 ... in order.
                val countFallback = json.optInt("circuit_count", 0)
                val circuitsJson = json.optJSONObject("circuits")
                val checklistItems = mutableListOf<Pair<String, Boolean>>()
                if (circuitsJson != null) {
                    val keys = circuitsJson.keys().asSequence().toList()
                    // Non-numeric keys are dropped, and sorting as Ints puts "10" after "9". For
                    // example, keys "10", "2", "1" give 1, 2, 10.
                    val sortedKeys = keys.mapNotNull { it.toIntOrNull() }.sorted()
                    // If the map has no numeric keys, circuits 1..circuit_count are looked up
                    // instead and each reads false. A count of 0 gives an empty checklist.
                    val order = if (sortedKeys.isNotEmpty()) sortedKeys else (1..countFallback).toList()
                    for (n in order) {
                        val done = circuitsJson.optBoolean(n.toString(), false)
                        checklistItems += "Circuit $n" to done
                    }
                } else {
                    // Without a circuit map, list circuits 1..count as unchecked.
                    for (i in 1..countFallback) checklistItems += "Circuit $i" to false
                }
                WorkspaceAssetDocument(displayTitle, assetFolder, fileName, "Checklist loaded", "checklist", headers, checklistItems = checklistItems, localPath = localFile.absolutePath, rawJson = raw)
            }
            "ConduitWireSchedules" -> {
                val conduits = json.optJSONArray("conduits")
                val rows = mutableListOf<List<String>>()
                if (conduits != null) {
                    for (i in 0 until conduits.length()) {
                        // Non-object entries are skipped, but numbering still follows the array
                        // index. For example, [obj, "x", obj] gives rows 1 and 3.
                        val item = conduits.optJSONObject(i) ?: continue
                        rows += listOf(
                            (i + 1).toString(),
                            item.firstString("size", "conduit_size"),
                            item.firstString("circuits", "wires", "description")
                        )
                    }
                }
                WorkspaceAssetDocument(displayTitle, assetFolder, fileName, "Conduit/wire schedule loaded", "table", headers, listOf("#", "Conduit", "Circuits / Wires"), rows, localPath = localFile.absolutePath)
            }
            "EventCalendar" -> {
                // "events" wins over "items". A non-array "events" value reads as null here, so
                // "items" is tried.
                val events = json.optJSONArray("events") ?: json.optJSONArray("items")
                val rows = mutableListOf<List<String>>()
                if (events != null) {
                    for (i in 0 until events.length()) {
                        val item = events.optJSONObject(i) ?: continue
                        rows += listOf(item.firstString("date", "start", "day"), item.firstString("title", "name", "event"), item.firstString("description", "notes", "details"))
                    }
                }
                WorkspaceAssetDocument(displayTitle, assetFolder, fileName, "Event calendar loaded", "table", headers, listOf("Date", "Event", "Details"), rows, localPath = localFile.absolutePath)
            }
            "PunchLists" -> {
                val possible = listOf("items", "punch_items", "punches", "rows")
                // The first listed key holding an array is used, and later keys are ignored.
                val array = possible.firstNotNullOfOrNull { key -> json.optJSONArray(key) }
                val checklistItems = mutableListOf<Pair<String, Boolean>>()
                // With no item array, the whole object is treated as one punch item.
                if (array == null) {
                    val text = json.firstString("text", "description", "note")
                    // The first of complete, completed, done, checked that is present decides. For
                    // example, {"complete": false, "done": true} reads false.
                    val checked = json.optBoolean("complete", json.optBoolean("completed", json.optBoolean("done", json.optBoolean("checked", false))))
                    checklistItems += (text.ifBlank { "Punch item" }) to checked
                } else {
                    for (i in 0 until array.length()) {
                        val item = array.optJSONObject(i) ?: continue
                        val text = item.firstString("text", "description", "item", "title", "note")
                        val location = item.firstString("location", "area", "room")
                        // Text and location are joined with " — " and blanks are skipped. If both
                        // are blank, the 1-based index labels the item.
                        val label = listOf(text, location).filter { it.isNotBlank() }.joinToString(" — ").ifBlank { "Punch item ${i + 1}" }
                        val checked = item.optBoolean("complete", item.optBoolean("completed", item.optBoolean("done", item.optBoolean("checked", false))))
                        checklistItems += label to checked
                    }
                }
                WorkspaceAssetDocument(displayTitle, assetFolder, fileName, "Punch list loaded", "checklist", headers, checklistItems = checklistItems, localPath = localFile.absolutePath, rawJson = raw)
            }
            "PanelSchedules" -> {
                val circuits = json.optJSONArray("circuits")
                val rows = mutableListOf<List<String>>()
                if (circuits != null) {
                    for (i in 0 until circuits.length()) {
                        val c = circuits.optJSONObject(i) ?: continue
                        // A missing "number" falls back to the 1-based array position.
                        rows += listOf(c.optString("number", (i + 1).toString()), c.firstString("description", "desc", "label", "name"))
                    }
                }
                WorkspaceAssetDocument(displayTitle, assetFolder, fileName, "Panel schedule loaded", "table", headers, listOf("Circuit", "Description"), rows, localPath = localFile.absolutePath, rawJson = raw)
            }
            else -> {
                val rows = mutableListOf<List<String>>()
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Underscore-prefixed keys and the two listed keys are hidden. Row order
                    // follows JSONObject's key order, which is not guaranteed.
                    if (key.startsWith("_") || key in listOf("mobile_view", "server_asset")) continue
                    // Nested objects and arrays show as their JSON text, and JSON null shows as
                    // "null".
                    rows += listOf(key, json.opt(key).toString())
                }
                WorkspaceAssetDocument(displayTitle, assetFolder, fileName, "JSON loaded", "table", headers, listOf("Field", "Value"), rows, localPath = localFile.absolutePath)
            }
        }
    } catch (e: Exception) {
        // The caller's title is used here because the JSON-derived title may not have been
        // computed.
        WorkspaceAssetDocument(title, assetFolder, fileName, "JSON parse failed: ${e.message}", "text", rawText = raw, localPath = localFile.absolutePath)
    }
}

private fun parseNotes(file: File): List<PlanNote> {
    val text = readFileText(file)
    if (text.isBlank()) return emptyList()
    val out = mutableListOf<PlanNote>()
    try {
        val root = JSONObject(text)
        val arr = root.optJSONArray("notes") ?: return emptyList()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // Entries without a "pos" array are skipped, and a missing coordinate reads as NaN.
            val pos = obj.optJSONArray("pos") ?: continue
            val pdfPos = obj.optJSONObject("pdf_pos")
            out.add(
                PlanNote(
                    number = obj.optInt("number", i + 1),
                    x = pos.optDouble(0).toFloat(),
                    y = pos.optDouble(1).toFloat(),
                    text = obj.optString("text", ""),
                    layerId = obj.optString("layer", "New Layer"),
                    pdfPageIndex = obj.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(pdfPos),
                    pdfX = pdfXFrom(pdfPos),
                    pdfY = pdfYFrom(pdfPos)
                )
            )
        }
        return out
    } catch (e: Exception) {
        // One malformed entry that throws discards the whole file, not just that entry.
        return emptyList()
    }
}

private fun parseTextItems(file: File): List<PlanTextItem> {
    val text = readFileText(file)
    if (text.isBlank()) return emptyList()
    val out = mutableListOf<PlanTextItem>()
    try {
        val root = JSONObject(text)
        val arr = root.optJSONArray("text_items") ?: return emptyList()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val pos = obj.optJSONArray("pos") ?: continue
            val pdfPos = obj.optJSONObject("pdf_pos")
            out.add(
                PlanTextItem(
                    x = pos.optDouble(0).toFloat(),
                    y = pos.optDouble(1).toFloat(),
                    text = obj.optString("text", ""),
                    fontSize = obj.optDouble("font_size", 12.0).toFloat(),
                    color = colorFromJson(obj.opt("color"), PlanColor(0f, 0f, 0f, 1f)),
                    layerId = obj.optString("layer", "New Layer"),
                    pdfPageIndex = obj.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(pdfPos),
                    pdfX = pdfXFrom(pdfPos),
                    pdfY = pdfYFrom(pdfPos)
                )
            )
        }
        return out
    } catch (e: Exception) {
        return emptyList()
    }
}
