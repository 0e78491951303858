/*
 * Shows downloaded plan-set PDFs with their markup drawn on top, and adds project browsing,
 * workspace assets, photo upload and two calculators. Greeting remembers all screen state as
 * MutableState holders and hands them to plain functions that write into them. Slow work runs on
 * Dispatchers.IO inside the composition's coroutine scope and writes its results back afterwards.
 * loadOverlayData parses the overlay_data JSON files into item lists, applyDownloadResult copies
 * them into state, and drawOverlays maps each item to view pixels through the live PdfView. The
 * string held in the screen state picks what Greeting shows.
 */
package com.example.andrewselectricalplanner.mobile

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.FrameLayout
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.pdf.PdfPoint
import androidx.pdf.view.PdfView
import com.example.andrewselectricalplanner.mobile.ui.theme.AndrewsElectricalPlannerMobileTheme
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Builds a viewable document from downloaded asset bytes, chosen by file extension and asset folder.
internal fun buildWorkspaceAssetDocument(
    title: String,
    assetFolder: String,
    fileName: String,
    bytes: ByteArray,
    localFile: File
): WorkspaceAssetDocument {
    // Lower-casing with Locale.US keeps the extension checks independent of the device locale, so
    // ".JPG" or ".Pdf" match the same way as their lower-case forms.
    val lower = fileName.lowercase(Locale.US)
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".webp")) {
        // decodeByteArray returns null for bytes it cannot decode; the document still gets kind
        // "image", and WorkspaceAssetDocumentView then shows its "could not be loaded" text
        // instead of a picture.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        return WorkspaceAssetDocument(title, assetFolder, fileName, "Image loaded", "image", bitmap = bitmap, localPath = localFile.absolutePath)
    }

    // PDF bytes are not parsed here; only the cached file's absolute path and a fixed body text
    // are kept.
    if (lower.endsWith(".pdf")) {
        return WorkspaceAssetDocument(
            title = title,
            assetFolder = assetFolder,
            fileName = fileName,
            status = "PDF downloaded",
            kind = "pdf",
            localPath = localFile.absolutePath,
            bodyText = "PDF file cached locally. PDF workspace viewer wiring can open this in the plan viewer next."
        )
    }

    // Every remaining extension is decoded as UTF-8 text, and anything not ending in ".json"
    // becomes a plain text document holding the raw content.
    val raw = String(bytes, Charsets.UTF_8)
    if (!lower.endsWith(".json")) return WorkspaceAssetDocument(title, assetFolder, fileName, "Text loaded", "text", bodyText = raw, localPath = localFile.absolutePath)

    // Any exception while building the JSON view, most often a JSONException from malformed
    // content, turns the file into a text document whose status carries the exception message.
    return try {
        val json = JSONObject(raw)
        // The display title comes from the first non-blank name-like key in the JSON, else the
        // file name, and is cleaned of folders and a known extension.
        val displayTitle = workspaceAssetTitleFromJson(title, json, fileName)
        val headers = mutableListOf<Pair<String, String>>()
        // Header rows with blank values are left out.
        fun addHeader(label: String, value: String) {
            if (value.isNotBlank()) headers += label to value
        }
        // Only the last path segment is shown, e.g. "PunchLists/level2.json" gives "level2.json".
        addHeader("File", fileName.substringAfterLast('/'))
        addHeader("Name", displayTitle)
        // firstString takes the first key with a non-blank value, so a file with an empty
        // "created_at" but a filled "date" shows the date.
        addHeader("Created", json.firstString("created_at", "date", "created"))
        addHeader("Updated", json.firstString("updated_at", "modified_at", "saved_at"))
        addHeader("Status", json.firstString("status"))

        // The asset folder picks the layout: two checklist folders, three table folders, and a
        // generic field/value table for any other folder name.
        when (assetFolder) {
            "HomeRunChecklists" -> {
                // Prefer the per-circuit map ("circuits") so each circuit gets its check state.
                // JSONObject has no insertion ordering guarantees,
                // so sort the keys numerically to keep Circuit 1, 2, 3 ... in order.
                val countFallback = json.optInt("circuit_count", 0)
                // "circuits" must be a JSON object keyed by circuit number; an array stored under
                // that key reads as null here and leads to the count-based list.
                val circuitsJson = json.optJSONObject("circuits")
                val checklistItems = mutableListOf<Pair<String, Boolean>>()
                if (circuitsJson != null) {
                    val keys = circuitsJson.keys().asSequence().toList()
                    // Keys that are not whole numbers are dropped and the rest are sorted as
                    // numbers, e.g. keys "10", "2" and "notes" give the order 2, 10.
                    val sortedKeys = keys.mapNotNull { it.toIntOrNull() }.sorted()
                    // With no numeric keys the circuits 1..circuit_count are looked up instead; a
                    // count of 0 makes the range empty and the checklist has no rows.
                    val order = if (sortedKeys.isNotEmpty()) sortedKeys else (1..countFallback).toList()
                    for (n in order) {
                        // A circuit missing from the map reads as unchecked.
                        val done = circuitsJson.optBoolean(n.toString(), false)
                        checklistItems += "Circuit $n" to done
                    }
                } else {
                    // Without a circuit map, list circuits 1..count as unchecked.
                    for (i in 1..countFallback) checklistItems += "Circuit $i" to false
                }
                // rawJson is kept on checklist documents; WorkspaceAssetDocumentView keys its
                // local checklist state on it together with the file name.
                WorkspaceAssetDocument(displayTitle, assetFolder, fileName, "Checklist loaded", "checklist", headers, checklistRows = checklistItems, localPath = localFile.absolutePath, rawJson = raw)
            }
            "ConduitWireSchedules" -> {
                val conduits = json.optJSONArray("conduits")
                val rows = mutableListOf<List<String>>()
                if (conduits != null) {
                    for (i in 0 until conduits.length()) {
                        // Non-object entries are skipped, but numbering uses the array position,
                        // so a skipped entry leaves a gap, e.g. rows 1 and 3.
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
                // The "events" array is preferred; "items" is used only when "events" is absent or
                // not an array.
                val events = json.optJSONArray("events") ?: json.optJSONArray("items")
                val rows = mutableListOf<List<String>>()
                if (events != null) {
                    for (i in 0 until events.length()) {
                        val item = events.optJSONObject(i) ?: continue
                        // Each event row is date, title and details, each taken from the first
                        // non-blank of its alternative keys.
                        rows += listOf(item.firstString("date", "start", "day"), item.firstString("title", "name", "event"), item.firstString("description", "notes", "details"))
                    }
                }
                WorkspaceAssetDocument(displayTitle, assetFolder, fileName, "Event calendar loaded", "table", headers, listOf("Date", "Event", "Details"), rows, localPath = localFile.absolutePath)
            }
            "PunchLists" -> {
                // The first of these keys that holds an array wins, in the listed order.
                val possible = listOf("items", "punch_items", "punches", "rows")
                val array = possible.firstNotNullOfOrNull { key -> json.optJSONArray(key) }
                val checklistItems = mutableListOf<Pair<String, Boolean>>()
                if (array == null) {
                    // With no item array the whole object is treated as one punch item, labelled
                    // "Punch item" when it has no text.
                    val text = json.firstString("text", "description", "note")
                    // The nested defaults give "complete" priority over "completed", then "done",
                    // then "checked"; with none of them present the item is unchecked.
                    val checked = json.optBoolean("complete", json.optBoolean("completed", json.optBoolean("done", json.optBoolean("checked", false))))
                    checklistItems += (text.ifBlank { "Punch item" }) to checked
                } else {
                    for (i in 0 until array.length()) {
                        val item = array.optJSONObject(i) ?: continue
                        val text = item.firstString("text", "description", "item", "title", "note")
                        val location = item.firstString("location", "area", "room")
                        // Text and location are joined with a dash, e.g. "Replace cover" and "Room
                        // 4" give "Replace cover — Room 4"; with both blank the third entry
                        // becomes "Punch item 3".
                        val label = listOf(text, location).filter { it.isNotBlank() }.joinToString(" — ").ifBlank { "Punch item ${i + 1}" }
                        val checked = item.optBoolean("complete", item.optBoolean("completed", item.optBoolean("done", item.optBoolean("checked", false))))
                        checklistItems += label to checked
                    }
                }
                WorkspaceAssetDocument(displayTitle, assetFolder, fileName, "Punch list loaded", "checklist", headers, checklistRows = checklistItems, localPath = localFile.absolutePath, rawJson = raw)
            }
            "PanelSchedules" -> {
                val circuits = json.optJSONArray("circuits")
                val rows = mutableListOf<List<String>>()
                if (circuits != null) {
                    for (i in 0 until circuits.length()) {
                        val c = circuits.optJSONObject(i) ?: continue
                        // optString turns a numeric "number" into text, and a missing one falls
                        // back to the 1-based position; the description comes from the first
                        // non-blank of four keys.
                        rows += listOf(c.optString("number", (i + 1).toString()), c.firstString("description", "desc", "label", "name"))
                    }
                }
                // Panel schedules keep rawJson, while the conduit and event tables do not.
                WorkspaceAssetDocument(displayTitle, assetFolder, fileName, "Panel schedule loaded", "table", headers, listOf("Circuit", "Description"), rows, localPath = localFile.absolutePath, rawJson = raw)
            }
            else -> {
                // Generic table: one row per top-level key with the value's string form, so nested
                // objects and arrays appear as their JSON text.
                val rows = mutableListOf<List<String>>()
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Keys beginning with "_" and the two listed keys are left out of the table.
                    if (key.startsWith("_") || key in listOf("mobile_view", "server_asset")) continue
                    rows += listOf(key, json.opt(key).toString())
                }
                WorkspaceAssetDocument(displayTitle, assetFolder, fileName, "JSON loaded", "table", headers, listOf("Field", "Value"), rows, localPath = localFile.absolutePath)
            }
        }
    } catch (e: Exception) {
        // The fallback keeps the caller's title rather than a JSON-derived one, because no title
        // could be read from content that failed to parse.
        WorkspaceAssetDocument(title, assetFolder, fileName, "JSON parse failed: ${e.message}", "text", bodyText = raw, localPath = localFile.absolutePath)
    }
}

/**
 * Reads notes.json into PlanNote values. Each note needs a "pos" array, and its PDF position may
 * come from a "pdf_pos" object. A blank or missing file gives an empty list, and an exception
 * anywhere discards every note read so far.
 */
private fun parseNotes(file: File): List<PlanNote> {
    val text = readFileText(file)
    if (text.isBlank()) return emptyList()
    val out = mutableListOf<PlanNote>()
    try {
        val root = JSONObject(text)
        val arr = root.optJSONArray("notes") ?: return emptyList()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val pos = obj.optJSONArray("pos") ?: continue
            val pdfPos = obj.optJSONObject("pdf_pos")
            // optDouble on a missing index returns NaN, so a short "pos" array yields NaN
            // coordinates rather than an error. A non-negative top-level "pdf_page_index" wins
            // over "page_index" inside "pdf_pos", and negative or non-numeric values count as
            // missing; the number defaults to the 1-based position.
            out.add(
                PlanNote(
                    number = obj.optInt("number", i + 1),
                    x = pos.optDouble(0).toFloat(),
                    y = pos.optDouble(1).toFloat(),
                    text = obj.optString("text", ""),
                    layer = obj.optString("layer", "New Layer"),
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

/**
 * Reads text.json with the same rules as notes: each entry needs "pos", may carry "pdf_pos", and
 * an exception empties the whole result.
 */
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
            // A missing font size defaults to 12, which drawOverlays later scales by 1.4 and
            // clamps to 14..34 pixels. Colour defaults to opaque black; colorFromJson accepts
            // either a bare RGBA array or an object with a "colors" list.
            out.add(
                PlanTextItem(
                    x = pos.optDouble(0).toFloat(),
                    y = pos.optDouble(1).toFloat(),
                    text = obj.optString("text", ""),
                    fontSize = obj.optDouble("font_size", 12.0).toFloat(),
                    color = colorFromJson(obj.opt("color"), PlanColor(0f, 0f, 0f, 1f)),
                    layer = obj.optString("layer", "New Layer"),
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

/**
 * Reads boxes.json. Sizes exist twice: desktop sizes (rect_width and rect_height, defaulting to
 * pixel_size, itself 24 by default) and optional PDF sizes (pdf_width and pdf_height), which
 * drawOverlays uses only when the full PDF position is present.
 */
private fun parseBoxes(file: File): List<PlanBoxItem> {
    val content = readFileText(file)
    if (content.isBlank()) return emptyList()
    return try {
        val output = mutableListOf<PlanBoxItem>()
        val root = JSONObject(content)
        val boxes = root.optJSONArray("boxes") ?: return emptyList()
        for (index in 0 until boxes.length()) {
            val item = boxes.optJSONObject(index) ?: continue
            val pos = item.optJSONArray("pos") ?: continue
            val pixelSize = item.optDouble("pixel_size", 24.0).toFloat()
            // Only the kind "rectangle_gutter" marks a rectangle; any other or missing kind leaves
            // isRectangle false.
            val kind = item.optString("kind", "")
            val pdfPos = item.optJSONObject("pdf_pos")
            // The label falls back to "size" and then to "box"; drawOverlays trims it before
            // drawing.
            output.add(
                PlanBoxItem(
                    x = pos.optDouble(0).toFloat(),
                    y = pos.optDouble(1).toFloat(),
                    label = item.optString("label", item.optString("size", "box")),
                    pixelSize = pixelSize,
                    rectWidth = item.optDouble("rect_width", pixelSize.toDouble()).toFloat(),
                    rectHeight = item.optDouble("rect_height", pixelSize.toDouble()).toFloat(),
                    isRectangle = kind == "rectangle_gutter",
                    color = colorFromJson(item.opt("color"), PlanColor(1f, 0f, 0f, 1f)),
                    layer = item.optString("layer", "New Layer"),
                    pdfPageIndex = item.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(pdfPos),
                    pdfX = pdfXFrom(pdfPos),
                    pdfY = pdfYFrom(pdfPos),
                    pdfWidth = item.optFloatOrNull("pdf_width"),
                    pdfHeight = item.optFloatOrNull("pdf_height")
                )
            )
        }
        output
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Reads conduit.json. Entries need at least four numbers in "points" (x1, y1, x2, y2 in desktop
 * units), and the optional "pdf_points" holds start and end objects with page and PDF coordinates.
 */
private fun parseConduits(file: File): List<PlanLineItem> {
    val content = readFileText(file)
    if (content.isBlank()) return emptyList()
    return try {
        val output = mutableListOf<PlanLineItem>()
        val root = JSONObject(content)
        val conduitLines = root.optJSONArray("conduit_lines") ?: return emptyList()
        for (index in 0 until conduitLines.length()) {
            val item = conduitLines.optJSONObject(index) ?: continue
            val points = item.optJSONArray("points") ?: continue
            if (points.length() < 4) continue
            // The colour value is read twice: colorFromJson takes the first colour and
            // secondColorFromJson the second, which makes drawLineStyled draw a two-colour line.
            val colorValue = item.opt("color")
            val pdfPoints = item.optJSONArray("pdf_points")
            val startPoint = pdfPointAt(pdfPoints, 0)
            // Missing "pdf_points", or fewer than two entries, leaves an endpoint null, so its PDF
            // fields are null and drawing falls back to desktop coordinates.
            val endPoint = pdfPointAt(pdfPoints, 1)
            // Endpoints without their own page index fall back to the line-level one.
            val lineLevelPageIndex = item.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(startPoint)
            // Each endpoint's page falls back to the line-level page, which itself falls back to
            // the start point's page. length_feet becomes a label like "-12'-", and zero or
            // missing gives an empty label that drawOverlays skips.
            output.add(
                PlanLineItem(
                    points.optDouble(0).toFloat(),
                    points.optDouble(1).toFloat(),
                    points.optDouble(2).toFloat(),
                    points.optDouble(3).toFloat(),
                    item.optString("size", ""),
                    "solid",
                    colorFromJson(colorValue, PlanColor(1f, 0f, 0f, 1f)),
                    "conduit",
                    secondColorFromJson(colorValue),
                    formatFeetLabel(item.optDouble("length_feet", 0.0)),
                    item.optString("layer", "New Layer"),
                    lineLevelPageIndex,
                    pdfPageIndexFrom(startPoint) ?: lineLevelPageIndex,
                    pdfXFrom(startPoint),
                    pdfYFrom(startPoint),
                    pdfPageIndexFrom(endPoint) ?: lineLevelPageIndex,
                    pdfXFrom(endPoint),
                    pdfYFrom(endPoint)
                )
            )
        }
        output
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Reads drawing.json, which holds three line arrays in one format; the kind string attached to
 * each ("line", "curved", "arrow") decides how the drawing code treats it. Output order is lines,
 * then curves, then arrows, and an exception in any array empties all three.
 */
private fun parseDrawingLines(file: File): List<PlanLineItem> {
    val content = readFileText(file)
    if (content.isBlank()) return emptyList()
    return try {
        val output = mutableListOf<PlanLineItem>()
        val root = JSONObject(content)
        addLines(root, output, "lines", "line")
        addLines(root, output, "curved_lines", "curved")
        addLines(root, output, "arrows", "arrow")
        output
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Appends one PlanLineItem per valid entry of root[key]; a missing or non-array key adds nothing,
 * and entries need four point values, as for conduits.
 */
private fun addLines(root: JSONObject, output: MutableList<PlanLineItem>, key: String, kind: String) {
    val lines = root.optJSONArray(key) ?: return
    for (index in 0 until lines.length()) {
        val item = lines.optJSONObject(index) ?: continue
        val points = item.optJSONArray("points") ?: continue
        if (points.length() < 4) continue
        val pdfPoints = item.optJSONArray("pdf_points")
        val startPoint = pdfPointAt(pdfPoints, 0)
        val endPoint = pdfPointAt(pdfPoints, 1)
        val lineLevelPageIndex = item.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(startPoint)
        // Drawing lines carry no text label; "style" defaults to "solid", and "dotted" is the only
        // other style the drawing code treats differently.
        output.add(
            PlanLineItem(
                points.optDouble(0).toFloat(),
                points.optDouble(1).toFloat(),
                points.optDouble(2).toFloat(),
                points.optDouble(3).toFloat(),
                "",
                item.optString("style", "solid"),
                colorFromJson(item.opt("color"), PlanColor(1f, 0f, 0f, 1f)),
                kind,
                secondColorFromJson(item.opt("color")),
                layer = item.optString("layer", "New Layer"),
                pdfPageIndex = lineLevelPageIndex,
                pdfPageIndex1 = pdfPageIndexFrom(startPoint) ?: lineLevelPageIndex,
                pdfX1 = pdfXFrom(startPoint),
                pdfY1 = pdfYFrom(startPoint),
                pdfPageIndex2 = pdfPageIndexFrom(endPoint) ?: lineLevelPageIndex,
                pdfX2 = pdfXFrom(endPoint),
                pdfY2 = pdfYFrom(endPoint)
            )
        )
    }
}

/**
 * Reads highlights from drawing.json, the same file as drawing lines. "rect" holds two desktop
 * corners and "pdf_rect_points" the matching PDF corner objects.
 */
private fun parseHighlights(file: File): List<PlanHighlightItem> {
    val content = readFileText(file)
    if (content.isBlank()) return emptyList()
    return try {
        val output = mutableListOf<PlanHighlightItem>()
        val root = JSONObject(content)
        val highlights = root.optJSONArray("highlights") ?: return emptyList()
        for (index in 0 until highlights.length()) {
            val item = highlights.optJSONObject(index) ?: continue
            val rect = item.optJSONArray("rect") ?: continue
            if (rect.length() < 4) continue
            // The default colour is yellow.
            val rawColor = colorFromJson(item.opt("color"), PlanColor(1f, 1f, 0f, 1f))
            // The colour's alpha is replaced by "opacity" (default 0.4), so any alpha inside the
            // colour is ignored, e.g. opacity 0.25 draws the highlight at 25%.
            val opacity = item.optDouble("opacity", 0.4).toFloat()
            val pdfPoints = item.optJSONArray("pdf_rect_points")
            val startPoint = pdfPointAt(pdfPoints, 0)
            val endPoint = pdfPointAt(pdfPoints, 1)
            val lineLevelPageIndex = item.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(startPoint)
            output.add(
                PlanHighlightItem(
                    rect.optDouble(0).toFloat(),
                    rect.optDouble(1).toFloat(),
                    rect.optDouble(2).toFloat(),
                    rect.optDouble(3).toFloat(),
                    rawColor.copy(a = opacity),
                    item.optString("layer", "New Layer"),
                    lineLevelPageIndex,
                    pdfPageIndexFrom(startPoint) ?: lineLevelPageIndex,
                    pdfXFrom(startPoint),
                    pdfYFrom(startPoint),
                    pdfPageIndexFrom(endPoint) ?: lineLevelPageIndex,
                    pdfXFrom(endPoint),
                    pdfYFrom(endPoint)
                )
            )
        }
        output
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Reads symbols.json, with the same position rules as notes.
 */
private fun parseSymbols(file: File): List<PlanSymbolItem> {
    val content = readFileText(file)
    if (content.isBlank()) return emptyList()
    return try {
        val output = mutableListOf<PlanSymbolItem>()
        val root = JSONObject(content)
        val symbols = root.optJSONArray("symbols") ?: return emptyList()
        for (index in 0 until symbols.length()) {
            val item = symbols.optJSONObject(index) ?: continue
            val pos = item.optJSONArray("pos") ?: continue
            val pdfPos = item.optJSONObject("pdf_pos")
            // "type" is the text drawn inside the symbol's box, defaulting to "SYM"; "size" scales
            // that box, defaulting to 1.
            output.add(
                PlanSymbolItem(
                    x = pos.optDouble(0).toFloat(),
                    y = pos.optDouble(1).toFloat(),
                    type = item.optString("type", "SYM"),
                    size = item.optDouble("size", 1.0).toFloat(),
                    layer = item.optString("layer", "New Layer"),
                    pdfPageIndex = item.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(pdfPos),
                    pdfX = pdfXFrom(pdfPos),
                    pdfY = pdfYFrom(pdfPos)
                )
            )
        }
        output
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Reads scale.json with the same point rules as conduits and drawing lines.
 */
private fun parseScaleLines(file: File): List<PlanLineItem> {
    val content = readFileText(file)
    if (content.isBlank()) return emptyList()
    return try {
        val output = mutableListOf<PlanLineItem>()
        val root = JSONObject(content)
        val scaleLines = root.optJSONArray("scale_lines") ?: return emptyList()
        for (index in 0 until scaleLines.length()) {
            val item = scaleLines.optJSONObject(index) ?: continue
            val points = item.optJSONArray("points") ?: continue
            if (points.length() < 4) continue
            val pdfPoints = item.optJSONArray("pdf_points")
            val startPoint = pdfPointAt(pdfPoints, 0)
            val endPoint = pdfPointAt(pdfPoints, 1)
            val lineLevelPageIndex = item.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(startPoint)
            // "label" defaults to "scale" and is drawn in the gap that drawScaleLikeDesktop leaves
            // at the midpoint.
            output.add(
                PlanLineItem(
                    points.optDouble(0).toFloat(),
                    points.optDouble(1).toFloat(),
                    points.optDouble(2).toFloat(),
                    points.optDouble(3).toFloat(),
                    item.optString("label", "scale"),
                    "solid",
                    colorFromJson(item.opt("color"), PlanColor(1f, 0f, 0f, 1f)),
                    "scale",
                    layer = item.optString("layer", "New Layer"),
                    pdfPageIndex = lineLevelPageIndex,
                    pdfPageIndex1 = pdfPageIndexFrom(startPoint) ?: lineLevelPageIndex,
                    pdfX1 = pdfXFrom(startPoint),
                    pdfY1 = pdfYFrom(startPoint),
                    pdfPageIndex2 = pdfPageIndexFrom(endPoint) ?: lineLevelPageIndex,
                    pdfX2 = pdfXFrom(endPoint),
                    pdfY2 = pdfYFrom(endPoint)
                )
            )
        }
        output
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Returns (all layers, visible layers). Blank names are dropped and duplicates removed keeping
 * first order; no layers gives ["New Layer"], and no visible layers means every layer is visible.
 * A blank file or parse error gives ["New Layer"] for both.
 */
private fun parseLayers(file: File): Pair<List<String>, List<String>> {
    val content = readFileText(file)
    if (content.isBlank()) return listOf("New Layer") to listOf("New Layer")
    return try {
        val root = JSONObject(content)
        val layersArray = root.optJSONArray("layers")
        val visibleArray = root.optJSONArray("visible_layers")
        val layers = mutableListOf<String>()
        val visible = mutableListOf<String>()
        if (layersArray != null) {
            for (index in 0 until layersArray.length()) {
                layersArray.optString(index).takeIf { it.isNotBlank() }?.let(layers::add)
            }
        }
        if (visibleArray != null) {
            for (index in 0 until visibleArray.length()) {
                visibleArray.optString(index).takeIf { it.isNotBlank() }?.let(visible::add)
            }
        }
        val safeLayers = if (layers.isNotEmpty()) layers.distinct() else listOf("New Layer")
        // Visible names are not checked against the layer list, so a name found only in
        // "visible_layers" is kept.
        val safeVisible = if (visible.isNotEmpty()) visible.distinct() else safeLayers
        safeLayers to safeVisible
    } catch (e: Exception) {
        listOf("New Layer") to listOf("New Layer")
    }
}

/**
 * Reads jumps.json; each jump links two endpoints that onPlanTap scrolls between.
 */
private fun parseJumps(file: File): List<PlanJumpItem> {
    val content = readFileText(file)
    if (content.isBlank()) return emptyList()
    return try {
        val output = mutableListOf<PlanJumpItem>()
        val root = JSONObject(content)
        val jumps = root.optJSONArray("jumps") ?: return emptyList()
        for (index in 0 until jumps.length()) {
            val item = jumps.optJSONObject(index) ?: continue
            // Jumps are numbered from "number" or their 1-based position and named "Jump N" by
            // default; an endpoint is null when its object or its "pos" is missing.
            output.add(
                PlanJumpItem(
                    number = item.optInt("number", index + 1),
                    name = item.optString("name", "Jump ${index + 1}"),
                    start = endpointFromJson(item.optJSONObject("start")),
                    end = endpointFromJson(item.optJSONObject("end")),
                    layer = item.optString("layer", "New Layer")
                )
            )
        }
        output
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * An endpoint needs a "pos" array; pan and zoom default to 0, 0 and 1, and its PDF position
 * follows the same precedence as other items.
 */
private fun endpointFromJson(point: JSONObject?): PlanJumpEndpoint? {
    if (point == null) return null
    val pos = point.optJSONArray("pos") ?: return null
    val pdfPos = point.optJSONObject("pdf_pos")
    return PlanJumpEndpoint(
        x = pos.optDouble(0).toFloat(),
        y = pos.optDouble(1).toFloat(),
        panX = point.optDouble("pan_x", 0.0).toFloat(),
        panY = point.optDouble("pan_y", 0.0).toFloat(),
        zoom = point.optDouble("zoom", 1.0).toFloat(),
        pdfPageIndex = point.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(pdfPos),
        pdfX = pdfXFrom(pdfPos),
        pdfY = pdfYFrom(pdfPos)
    )
}

/**
 * Reads overlays.json into the external overlay list the Overlay Manager screen shows.
 */
private fun parseExternalOverlays(file: File): List<PlanExternalOverlay> {
    val content = readFileText(file)
    if (content.isBlank()) return emptyList()
    return try {
        val output = mutableListOf<PlanExternalOverlay>()
        val root = JSONObject(content)
        val overlays = root.optJSONArray("overlays") ?: return emptyList()
        for (index in 0 until overlays.length()) {
            val item = overlays.optJSONObject(index) ?: continue
            // The path comes from "relative_path", else "path", else blank; enabled defaults to
            // true, the page index to 0 and the opacity to 1.
            output.add(
                PlanExternalOverlay(
                    name = item.optString("name", "Overlay ${index + 1}"),
                    relativePath = item.optString("relative_path", item.optString("path", "")),
                    enabled = item.optBoolean("enabled", true),
                    pageIndex = item.optInt("page_index", 0),
                    opacity = item.optDouble("opacity", 1.0).toFloat()
                )
            )
        }
        output
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Fills the given modifier and calls drawOverlays on each draw. Every list and flag is a
 * parameter, so a change in any of them recomposes and redraws; scroll movement reaches it through
 * the key() wrapper in Greeting.
 */
@Composable
fun NativeOverlayCanvas(
    pdfView: PdfView?,
    showOverlays: Boolean,
    visibleLayerNames: List<String>,
    planNotes: List<PlanNote>,
    planTextItems: List<PlanTextItem>,
    planBoxes: List<PlanBoxItem>,
    planConduits: List<PlanLineItem>,
    planDrawingLines: List<PlanLineItem>,
    planHighlights: List<PlanHighlightItem>,
    planSymbols: List<PlanSymbolItem>,
    planScaleLines: List<PlanLineItem>,
    planJumps: List<PlanJumpItem>,
    completedWorkItemIds: Set<String>,
    showCompletedItems: Boolean,
    pdfPageWidth: Int,
    pdfPageHeight: Int,
    totalPdfPages: Int,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        drawOverlays(
            showOverlays,
            pdfPageWidth,
            pdfPageHeight,
            totalPdfPages,
            visibleLayerNames,
            planHighlights,
            planDrawingLines,
            planScaleLines,
            planConduits,
            planBoxes,
            planSymbols,
            planTextItems,
            planJumps,
            planNotes,
            pdfView,
            showCompletedItems,
            completedWorkItemIds,
            this
        )
    }
}

/**
 * Hosts a PdfView fragment inside Compose: AndroidView creates a FragmentContainerView with a
 * generated id, the update block adds the fragment once, and later updates only swap in fresh
 * callbacks. The fragment is removed when the composable leaves.
 */
@Composable
fun NativePdfViewer(
    pdfFile: File,
    modifier: Modifier = Modifier,
    onPdfViewportChanged: (PdfView) -> Unit = {},
    onPdfTap: (Float, Float) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    // The cast needs a FragmentActivity context; MainActivity extends AppCompatActivity, which is
    // one.
    val activity = context as FragmentActivity

    // A new id is made for each PDF path, so opening another file gives a fresh container and
    // fragment, and the DisposableEffect keyed on the old id removes the old fragment.
    val containerId = remember(pdfFile.absolutePath) {
        View.generateViewId()
    }

    // The fragment goes with its container when the viewer leaves the screen, unless the activity
    // is already stopping, which ends its fragments itself.
    DisposableEffect(containerId) {
        onDispose {
            val fragments = activity.supportFragmentManager
            val fragment = fragments.findFragmentById(containerId)
            // commitNow completes the removal before onDispose returns; committing after the state
            // has been saved would throw IllegalStateException.
            if (fragment != null && !fragments.isStateSaved) fragments.beginTransaction().remove(fragment).commitNow()
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            FragmentContainerView(viewContext).apply {
                // The container must carry the id before the fragment transaction looks the
                // container up by it.
                id = containerId
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
        },
        update = {
            val existingFragment = activity.supportFragmentManager.findFragmentById(containerId)

            if (existingFragment == null) {
                // No fragment in the container yet means this is the first update after the view
                // exists, so the fragment is created with the current callbacks.
                val fragment = AepPdfViewerFragment().apply {
                    this.onPdfTap = onPdfTap
                    this.onPdfViewportChanged = { pdfView ->
                        onPdfViewportChanged(pdfView)
                    }
                }

                // commitNow attaches the fragment synchronously, so it is already in the container
                // when the document URI is assigned just after.
                activity.supportFragmentManager.beginTransaction()
                    .replace(containerId, fragment)
                    .commitNow()

                // The viewer is given a file URI for the cached PDF under filesDir.
                fragment.documentUri = Uri.fromFile(pdfFile)
            } else if (existingFragment is AepPdfViewerFragment) {
                // Later updates rebind both callbacks, so any later call through them uses lambdas
                // from the newest composition; the document is not reassigned here.
                existingFragment.onPdfTap = onPdfTap
                existingFragment.onPdfViewportChanged = { pdfView ->
                    onPdfViewportChanged(pdfView)
                }
            }
        }
    )
}

/**
 * Builds a DownloadResult from an unzipped plan set. Each overlay_data file is parsed separately,
 * so a missing or broken file only empties its own list. The PDF is the first ".pdf" entry of the
 * recursive listing, as a path relative to unzipFolder.
 */
fun loadOverlayData(unzipFolder: File): DownloadResult {
    val overlayFolder = unzipFolder.resolve("overlay_data")
    val notes = parseNotes(overlayFolder.resolve("notes.json"))
    val textItems = parseTextItems(overlayFolder.resolve("text.json"))
    val boxes = parseBoxes(overlayFolder.resolve("boxes.json"))
    val conduits = parseConduits(overlayFolder.resolve("conduit.json"))
    val drawingLines = parseDrawingLines(overlayFolder.resolve("drawing.json"))
    // Highlights come from drawing.json, the same file parseDrawingLines reads.
    val highlights = parseHighlights(overlayFolder.resolve("drawing.json"))
    val symbols = parseSymbols(overlayFolder.resolve("symbols.json"))
    val scaleLines = parseScaleLines(overlayFolder.resolve("scale.json"))
    val jumps = parseJumps(overlayFolder.resolve("jumps.json"))
    val layers = parseLayers(overlayFolder.resolve("layers.json"))
    val externalOverlays = parseExternalOverlays(overlayFolder.resolve("overlays.json"))
    // The listing covers the whole unzip folder, overlay_data included, with directories as
    // entries ending in "/".
    val files = listFilesRecursive(unzipFolder)
    // Matching ignores case, so "Plan.PDF" counts; the result is relative, e.g. "sheets/plan.pdf",
    // or "" when there is none.
    val pdf = files.firstOrNull { it.lowercase(Locale.US).endsWith(".pdf") }.orEmpty()
    // One count per kind; the layer count is of all layers, not only visible ones.
    val summary = buildString {
        appendLine("Overlay loaded")
        appendLine("Notes: ${notes.size}")
        appendLine("Text: ${textItems.size}")
        appendLine("Boxes: ${boxes.size}")
        appendLine("Conduit: ${conduits.size}")
        appendLine("Drawing lines: ${drawingLines.size}")
        appendLine("Highlights: ${highlights.size}")
        appendLine("Symbols: ${symbols.size}")
        appendLine("Scale lines: ${scaleLines.size}")
        appendLine("Jumps: ${jumps.size}")
        appendLine("Layers: ${layers.first.size}")
        append("External overlays: ${externalOverlays.size}")
    }
    // The status names the PDF when one was found, and always gives the number of listed entries,
    // directories included.
    return DownloadResult(
        if (pdf.isNotEmpty()) "PDF Found: $pdf\nFiles found: ${files.size}" else "Files found: ${files.size}",
        files,
        summary,
        pdf,
        notes,
        textItems,
        boxes,
        conduits,
        drawingLines,
        highlights,
        symbols,
        scaleLines,
        jumps,
        layers.first,
        layers.second,
        externalOverlays
    )
}

/**
 * Draws visible markup in a fixed order: highlights, drawing lines, scale lines, conduits, boxes,
 * symbols, text, jumps, notes, so later kinds paint over earlier ones. Each point is placed from
 * its stored PDF coordinates when present, otherwise from legacy desktop coordinates, and items
 * whose points can't be placed are skipped.
 */
fun drawOverlays(
    showOverlays: Boolean,
    pdfPageWidth: Int,
    pdfPageHeight: Int,
    totalPdfPages: Int,
    visibleLayerNames: List<String>,
    planHighlights: List<PlanHighlightItem>,
    planDrawingLines: List<PlanLineItem>,
    planScaleLines: List<PlanLineItem>,
    planConduits: List<PlanLineItem>,
    planBoxes: List<PlanBoxItem>,
    planSymbols: List<PlanSymbolItem>,
    planTextItems: List<PlanTextItem>,
    planJumps: List<PlanJumpItem>,
    planNotes: List<PlanNote>,
    pdfView: PdfView?,
    showCompletedItems: Boolean,
    completedWorkItemIds: Set<String>,
    drawScope: DrawScope
) = with(drawScope) {
    // Nothing is drawn until the page size and count are known; totalPdfPages must be at least 1
    // for the page clamp in convertLegacyDesktopPoint.
    if (!showOverlays || pdfPageWidth <= 0 || pdfPageHeight <= 0 || totalPdfPages <= 0) return@with
    // Converting once to a set keeps each per-item layer check cheap.
    val visibleSet = visibleLayerNames.toSet()
    // One page's height in desktop units plus the gap, e.g. a 792-point page gives 792 × 2 + 30 =
    // 1614.
    val desktopPageSpan = pdfPageHeight * DESKTOP_RENDER_SCALE + DESKTOP_PAGE_GAP
    // Highlights are filled rectangles between two corners; each corner tries its native PDF
    // position first and then the desktop one.
    planHighlights
        .filter { layerVisible(visibleSet, it.layer) }
        .forEach { item ->
            val p1 = convertNativePdfPoint(pdfView, item.pdfPageIndex1 ?: item.pdfPageIndex, item.pdfX1, item.pdfY1)
                ?: convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item.x1, item.y1)
            val p2 = convertNativePdfPoint(pdfView, item.pdfPageIndex2 ?: item.pdfPageIndex, item.pdfX2, item.pdfY2)
                ?: convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item.x2, item.y2)
            // Both corners must map; before the PdfView reports in, neither can.
            if (p1 != null && p2 != null) {
                val color = item.color.toComposeColor()
                // Using the smaller coordinates and absolute sizes draws the same rectangle
                // whatever corner order was stored.
                drawRect(
                    color = color,
                    topLeft = Offset(min(p1.x, p2.x), min(p1.y, p2.y)),
                    size = Size(abs(p2.x - p1.x), abs(p2.y - p1.y))
                )
            }
        }
    planDrawingLines
        .filter { layerVisible(visibleSet, it.layer) }
        .forEach { drawn ->
            val item = completedLine(showCompletedItems, completedWorkItemIds, "line", drawn)
            // completedLine may have greyed the item above, but the original item still supplies
            // the position.
            val p1 = convertLineStart(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, drawn)
            val p2 = convertLineEnd(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, drawn)
            if (p1 != null && p2 != null) {
                drawLineStyled(item, p1, p2, 4f)
                // Only arrows get a head at the end point, in the possibly greyed colour so it
                // matches the shaft.
                if (item.kind == "arrow") drawArrowHead(p1, p2, item.color, 4f)
            }
        }
    planScaleLines
        .filter { layerVisible(visibleSet, it.layer) }
        .forEach { item ->
            val p1 = convertLineStart(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item)
            val p2 = convertLineEnd(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item)
            // Scale lines are never greyed and are drawn as dimension lines with end caps.
            if (p1 != null && p2 != null) drawScaleLikeDesktop(this, item, p1, p2)
        }
    // Conduits may be greyed like drawing lines and are drawn 5 px wide, one pixel wider than
    // drawing lines.
    planConduits
        .filter { layerVisible(visibleSet, it.layer) }
        .forEach { drawn ->
            val item = completedLine(showCompletedItems, completedWorkItemIds, "conduit", drawn)
            val p1 = convertLineStart(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, drawn)
            val p2 = convertLineEnd(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, drawn)
            if (p1 != null && p2 != null) {
                drawLineStyled(item, p1, p2, 5f)
                val mid = Offset((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f)
                val dx = p2.x - p1.x
                val dy = p2.y - p1.y
                // coerceAtLeast(1) keeps the division defined when both ends map to the same
                // pixel.
                val len = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1f)
                val ux = dx / len
                val uy = dy / len
                // (nx, ny) is the line direction turned a quarter, used to push the size labels
                // off the line.
                val nx = -uy
                val ny = ux
                // Labels of lines changed by completedLine are drawn grey
                val labelColor = if (drawn != item) android.graphics.Color.rgb(70, 70, 70) else android.graphics.Color.BLACK
                if (item.lengthLabel.isNotBlank()) {
                    // The length label sits 18 px above the midpoint in screen terms, whatever the
                    // line's angle.
                    drawOverlayText(item.lengthLabel, Offset(mid.x, mid.y - 18f), labelColor, 22f)
                }
                if (item.label.isNotBlank()) {
                    // The size label is drawn at both ends, 34 px inward along the line and 4 px
                    // along the normal; e.g. a horizontal line from (0, 0) to (200, 0) puts labels
                    // at (34, 4) and (166, 4).
                    drawOverlayText(item.label, Offset(p1.x + ux * 34f + nx * 4f, p1.y + uy * 34f + ny * 4f), labelColor, 20f)
                    drawOverlayText(item.label, Offset(p2.x - ux * 34f + nx * 4f, p2.y - uy * 34f + ny * 4f), labelColor, 20f)
                }
            }
        }
    planBoxes
        .filter { layerVisible(visibleSet, it.layer) }
        .forEach { item ->
            val hasPdfCoords = item.pdfPageIndex != null && item.pdfX != null && item.pdfY != null && item.pdfWidth != null && item.pdfHeight != null
            // Boxes use the PDF corner and PDF size only when all five values exist; otherwise the
            // desktop corner and the desktop width and height are mapped.
            val start = if (hasPdfCoords) convertNativePdfPoint(pdfView, item.pdfPageIndex!!, item.pdfX!!, item.pdfY!!) else convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item.x, item.y)
            // The far corner adds pdfWidth to x and subtracts pdfHeight from y in stored PDF
            // units.
            val end = if (hasPdfCoords) convertNativePdfPoint(pdfView, item.pdfPageIndex!!, item.pdfX!! + item.pdfWidth!!, item.pdfY!! - item.pdfHeight!!) else convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item.x + item.rectWidth, item.y + item.rectHeight)
            if (start != null && end != null) {
                val left = min(start.x, end.x)
                val top = min(start.y, end.y)
                // Each side is at least 18 px, so small boxes stay visible when zoomed out.
                val w = abs(end.x - start.x).coerceAtLeast(18f)
                val h = abs(end.y - start.y).coerceAtLeast(18f)
                val color = item.color.toComposeColor()
                drawRect(color = color, topLeft = Offset(left, top), size = Size(w, h), style = Stroke(width = 4f))
                // The label keeps the text before the first "x" and drops "/11", e.g. "4/11x4/11"
                // becomes "4"; a label left blank is not drawn.
                val cleanLabel = item.label.substringBefore("x").replace("/11", "")
                if (cleanLabel.isNotBlank()) {
                    drawOverlayText(cleanLabel, Offset(left + w / 2f, top + h / 2f), android.graphics.Color.BLACK, 20f)
                }
            }
        }
    planSymbols
        .filter { layerVisible(visibleSet, it.layer) }
        .forEach { item ->
            val center = convertNativePdfPoint(pdfView, item.pdfPageIndex, item.pdfX, item.pdfY)
                ?: convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item.x, item.y)
            if (center != null) {
                // The symbol box is 42 × 32 px times its size, e.g. size 1.5 gives 63 × 48, drawn
                // as a near-opaque white fill with a black outline.
                val w = 42f * item.size
                val h = 32f * item.size
                drawRect(color = Color.White.copy(alpha = 0.92f), topLeft = Offset(center.x - w / 2f, center.y - h / 2f), size = Size(w, h))
                drawRect(color = Color.Black, topLeft = Offset(center.x - w / 2f, center.y - h / 2f), size = Size(w, h), style = Stroke(width = 3f))
                drawOverlayText(item.type, center, android.graphics.Color.BLACK, 18f)
            }
        }
    planTextItems
        .filter { layerVisible(visibleSet, it.layer) }
        .forEach { item ->
            val pos = convertNativePdfPoint(pdfView, item.pdfPageIndex, item.pdfX, item.pdfY)
                ?: convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item.x, item.y)
            if (pos != null && item.text.isNotBlank()) {
                // Channels in 0..1 become 0..255 and are clamped, so out-of-range values can't
                // wrap around.
                val color = android.graphics.Color.argb(
                    (item.color.a * 255f).toInt().coerceIn(0, 255),
                    (item.color.r * 255f).toInt().coerceIn(0, 255),
                    (item.color.g * 255f).toInt().coerceIn(0, 255),
                    (item.color.b * 255f).toInt().coerceIn(0, 255)
                )
                // e.g. a font size of 12 draws at 16.8 px and 30 is clamped to 34; text items are
                // drawn without bold.
                drawOverlayText(item.text, pos, color, (item.fontSize * 1.4f).coerceIn(14f, 34f), false)
            }
        }
    // Each jump draws its label at both endpoints, so the two ends of a pair can be matched by
    // number.
    planJumps
        .filter { layerVisible(visibleSet, it.layer) }
        .forEach { jump ->
            listOf(jump.start, jump.end).forEach { endpoint ->
                if (endpoint != null) {
                    val pos = convertNativePdfPoint(pdfView, endpoint.pdfPageIndex, endpoint.pdfX, endpoint.pdfY)
                        ?: convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, endpoint.x, endpoint.y)
                    if (pos != null) {
                        val label = "J${jump.number}"
                        // Label width grows with text length, e.g. "J12" gives max(34, 3 × 15 +
                        // 10) = 55 px.
                        val w = max(34f, label.length * 15f + 10f)
                        val h = 26f
                        drawRect(color = Color(1f, 0.25f, 0.70f, 0.55f), topLeft = Offset(pos.x - w / 2f, pos.y - h / 2f), size = Size(w, h))
                        drawOverlayText(label, pos, android.graphics.Color.rgb(125, 25, 120), 22f)
                    }
                }
            }
        }
    // Notes are drawn last, so they sit above every other kind; onPlanTap also prefers the last
    // matching note.
    planNotes
        .filter { layerVisible(visibleSet, it.layer) }
        .forEach { item ->
            val pos = convertNativePdfPoint(pdfView, item.pdfPageIndex, item.pdfX, item.pdfY)
                ?: convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item.x, item.y)
            if (pos != null) {
                val label = "N${item.number}"
                drawCircle(color = Color(1f, 0.25f, 0.70f, 0.65f), radius = 22f, center = pos)
                drawOverlayText(label, pos, android.graphics.Color.rgb(125, 25, 120))
            }
        }
}

// An empty visible set means every layer is shown.
private fun layerVisible(visibleSet: Set<String>, layer: String): Boolean =
    visibleSet.isEmpty() || visibleSet.contains(layer)

// Legacy desktop coordinates stack the pages bottom-up at twice the PDF scale.
internal fun convertLegacyDesktopPoint(
    view: PdfView?,
    desktopPageSpan: Float,
    totalPdfPages: Int,
    pdfPageHeight: Int,
    desktopX: Float,
    desktopY: Float,
): Offset? {
    // Without a live PdfView there is nothing to map through, so legacy points are skipped too.
    val targetView = view ?: return null
    // Desktop y counts pages from the bottom; e.g. with a span of 1614 and 3 pages, y = 2000 lies
    // in page 1 from the bottom, which is PDF page 2 − 1 = 1, at local y 386.
    val pageIndexFromBottom = (desktopY / desktopPageSpan).toInt().coerceIn(0, totalPdfPages - 1)
    val pdfPage = (totalPdfPages - 1) - pageIndexFromBottom
    val localYFromBottom = desktopY - (pageIndexFromBottom * desktopPageSpan)

    // Dividing by the render scale gives PDF units, e.g. local y 386 gives 193.
    val pdfX = desktopX / DESKTOP_RENDER_SCALE
    // y is clamped to the page, so points in the gap between pages land on the page edge.
    val pdfY = (localYFromBottom / DESKTOP_RENDER_SCALE).coerceIn(0f, pdfPageHeight.toFloat())
    // pdfToViewPoint can return null, and then the item is skipped.
    val point = targetView.pdfToViewPoint(PdfPoint(pdfPage, pdfX, pdfY)) ?: return null
    return Offset(point.x, point.y)
}

/**
 * Maps a stored PDF position through the live view; any missing part returns null so the caller
 * can fall back to desktop coordinates.
 */
private fun convertNativePdfPoint(
    view: PdfView?,
    pdfPageIndex: Int?,
    pdfX: Float?,
    pdfY: Float?,
): Offset? {
    val targetView = view ?: return null
    if (pdfPageIndex == null || pdfX == null || pdfY == null) {
        return null
    }
    val point = targetView.pdfToViewPoint(PdfPoint(pdfPageIndex, pdfX, pdfY)) ?: return null
    return Offset(point.x, point.y)
}

/**
 * Start point of a line: the start's own page falls back to the line-level page, and with no PDF
 * position the desktop x1, y1 are used.
 */
private fun convertLineStart(
    view: PdfView?,
    desktopPageSpan: Float,
    totalPdfPages: Int,
    pdfPageHeight: Int,
    line: PlanLineItem,
): Offset? {
    return convertNativePdfPoint(
        view = view,
        pdfPageIndex = line.pdfPageIndex1 ?: line.pdfPageIndex,
        pdfX = line.pdfX1,
        pdfY = line.pdfY1,
    ) ?: convertLegacyDesktopPoint(
        view = view,
        desktopPageSpan = desktopPageSpan,
        totalPdfPages = totalPdfPages,
        pdfPageHeight = pdfPageHeight,
        desktopX = line.x1,
        desktopY = line.y1,
    )
}

/**
 * End point of a line, with the same fallbacks using the end's page and the desktop x2, y2.
 */
private fun convertLineEnd(
    view: PdfView?,
    desktopPageSpan: Float,
    totalPdfPages: Int,
    pdfPageHeight: Int,
    line: PlanLineItem,
): Offset? {
    return convertNativePdfPoint(
        view = view,
        pdfPageIndex = line.pdfPageIndex2 ?: line.pdfPageIndex,
        pdfX = line.pdfX2,
        pdfY = line.pdfY2,
    ) ?: convertLegacyDesktopPoint(
        view = view,
        desktopPageSpan = desktopPageSpan,
        totalPdfPages = totalPdfPages,
        pdfPageHeight = pdfPageHeight,
        desktopX = line.x2,
        desktopY = line.y2,
    )
}

/**
 * Draws text centred on a point through the platform canvas; a new Paint is made per call with the
 * given ARGB colour and size, bold by default.
 */
private fun DrawScope.drawOverlayText(text: String, center: Offset, color: Int, textSize: Float = 24f, bold: Boolean = true) {
    drawIntoCanvas { canvas ->
        val paint = Paint().apply {
            this.color = color
            this.textSize = textSize
            // Align.CENTER centres the text horizontally on center.x.
            this.textAlign = Paint.Align.CENTER
            this.isFakeBoldText = bold
        }
        // Shift the baseline so the text is vertically centred on the point.
        val y = center.y - ((paint.descent() + paint.ascent()) / 2f)
        canvas.nativeCanvas.drawText(text, center.x, y, paint)
    }
}

/**
 * Straight-line distance between two points, in pixels.
 */
private fun lineLength(p1: Offset, p2: Offset): Float {
    val dx = p2.x - p1.x
    val dy = p2.y - p1.y
    return hypot(dx, dy)
}

/**
 * Draws dashes of dash px separated by gap px from p1 toward p2, with the last dash cut at the
 * end; e.g. a 50 px line gets 0–12, 20–32 and 40–50.
 */
private fun DrawScope.drawDashedLine(
    p1: Offset,
    p2: Offset,
    color: Color,
    strokeWidth: Float,
    dash: Float = 12f,
    gap: Float = 8f,
) {
    val len = lineLength(p1, p2)
    // Lines under 1 px are skipped, which also keeps the divisions by len defined.
    if (len < 1f) return
    val dx = p2.x - p1.x
    val dy = p2.y - p1.y
    var t = 0f
    while (t < len) {
        val t2 = min(t + dash, len)
        val a = t / len
        val b = t2 / len
        val s = Offset(p1.x + dx * a, p1.y + dy * a)
        val e = Offset(p1.x + dx * b, p1.y + dy * b)
        drawLine(color, s, e, strokeWidth = strokeWidth)
        t += dash + gap
    }
}

// Draws the line as alternating segments of two colours.
private fun DrawScope.drawCandyLine(
    p1: Offset,
    p2: Offset,
    c1: Color,
    c2: Color,
    strokeWidth: Float,
    segments: Int = 10,
) {
    val dx = p2.x - p1.x
    val dy = p2.y - p1.y
    // Ten equal pieces by default, starting with c1; e.g. a 100 px line gets 10 px pieces with c1
    // on pieces 0, 2, 4, 6 and 8 and c2 between them.
    for (i in 0 until segments) {
        val a = i / segments.toFloat()
        val b = (i + 1) / segments.toFloat()
        val color = if (i % 2 == 0) c1 else c2
        val s = Offset(p1.x + dx * a, p1.y + dy * a)
        val e = Offset(p1.x + dx * b, p1.y + dy * b)
        drawLine(color, s, e, strokeWidth = strokeWidth)
    }
}

// Approximates a quadratic Bezier curve bowed off the line's normal with straight segments.
private fun DrawScope.drawCurvedApprox(
    line: PlanLineItem,
    p1: Offset,
    p2: Offset,
    strokeWidth: Float,
) {
    val color = line.color.toComposeColor()
    val len = lineLength(p1, p2)
    // Lines under 1 px are skipped, which also avoids dividing by zero for the normal.
    if (len < 1f) return
    val dx = p2.x - p1.x
    val dy = p2.y - p1.y
    val nx = -dy / len
    val ny = dx / len
    // The control point sits 0.22 × length from the midpoint, against the normal (−dy, dx); e.g.
    // from (0, 0) to (100, 0) it is (50, −22), bowing the curve toward smaller y.
    val ctrl = Offset(
        x = (p1.x + p2.x) / 2f + nx * len * 0.22f * -1f,
        y = (p1.y + p2.y) / 2f + ny * len * 0.22f * -1f,
    )

    var prev = p1
    val segments = 24
    // 24 segments follow (1−t)²·p1 + 2(1−t)t·ctrl + t²·p2; with style "dotted" only the
    // even-numbered segments are drawn, leaving gaps between them.
    for (i in 1..segments) {
        val t = i / segments.toFloat()
        val omt = 1f - t
        val x = omt * omt * p1.x + 2f * omt * t * ctrl.x + t * t * p2.x
        val y = omt * omt * p1.y + 2f * omt * t * ctrl.y + t * t * p2.y
        val curr = Offset(x, y)
        if (line.style == "dotted") {
            if (i % 2 == 0) drawLine(color, prev, curr, strokeWidth = strokeWidth)
        } else {
            drawLine(color, prev, curr, strokeWidth = strokeWidth)
        }
        prev = curr
    }
}

private fun DrawScope.drawLineStyled(
    line: PlanLineItem,
    p1: Offset,
    p2: Offset,
    strokeWidth: Float,
) {
    val color = line.color.toComposeColor()
    val altColor = line.altColor?.toComposeColor()
    // "curved" always draws the curve and ignores any second colour; other kinds use a two-colour
    // line when altColor exists, then dashes for "dotted", else a solid line, so styles other than
    // "dotted" draw solid.
    when (line.kind) {
        "curved" -> {
            drawCurvedApprox(line, p1, p2, strokeWidth)
        }
        else -> {
            if (altColor != null) {
                drawCandyLine(p1, p2, color, altColor, strokeWidth)
            } else if (line.style == "dotted") {
                drawDashedLine(p1, p2, color, strokeWidth)
            } else {
                drawLine(color, p1, p2, strokeWidth = strokeWidth)
            }
        }
    }
}

// Completed work items are greyed out when they are shown.
private fun completedLine(
    showCompletedItems: Boolean,
    completedWorkItemIds: Set<String>,
    prefix: String,
    line: PlanLineItem,
): PlanLineItem = if (showCompletedItems && stableWorkItemId(prefix, line) in completedWorkItemIds) {
    // Only the colour changes, to grey at 0.9 alpha; with showCompletedItems off, completed lines
    // keep their own colour. The id is built by stableWorkItemId exactly as onPlanTap builds it.
    line.copy(color = PlanColor(0.55f, 0.55f, 0.55f, 0.9f))
} else {
    line
}

private fun DrawScope.drawArrowHead(p1: Offset, p2: Offset, color: PlanColor, strokeWidth: Float) {
    val dx = p2.x - p1.x
    val dy = p2.y - p1.y
    // Two 18 px strokes leave the tip at ±150° from the line direction; e.g. for a line pointing
    // along +x, one stroke ends about (−15.6, +9) from the tip.
    val angle = atan2(dy, dx)
    val headLen = 18f
    val a1 = angle + Math.toRadians(150.0).toFloat()
    val a2 = angle - Math.toRadians(150.0).toFloat()
    val h1 = Offset(p2.x + cos(a1) * headLen, p2.y + sin(a1) * headLen)
    val h2 = Offset(p2.x + cos(a2) * headLen, p2.y + sin(a2) * headLen)
    val c = color.toComposeColor()
    drawLine(c, p2, h1, strokeWidth = strokeWidth)
    drawLine(c, p2, h2, strokeWidth = strokeWidth)
}

// Draws a dimension line: split around the midpoint for the label when long enough, with perpendicular end caps.
private fun drawScaleLikeDesktop(scope: DrawScope, line: PlanLineItem, p1: Offset, p2: Offset) {
    val len = lineLength(p1, p2); if (len < 1f) return; val ux = (p2.x - p1.x) / len; val uy = (p2.y - p1.y) / len; val color = line.color.toComposeColor(); val stroke = 4f
    // half is at most 45 px and at most a third of the length; e.g. a 300 px line is drawn from 0
    // to 105 and from 195 to 300, leaving 90 px for the label.
    val gap = 90f; val half = min(gap/2f, len/3f)
    // Lines of 90 px or less are drawn whole, with the label over them.
    if (len > gap) { val mid = Offset((p1.x+p2.x)/2f, (p1.y+p2.y)/2f); scope.drawLine(color, p1, Offset(mid.x-ux*half, mid.y-uy*half), strokeWidth = stroke); scope.drawLine(color, Offset(mid.x+ux*half, mid.y+uy*half), p2, strokeWidth = stroke) } else scope.drawLine(color, p1, p2, strokeWidth = stroke)
    // End caps run 12 px to each side of both ends, perpendicular to the line.
    val cap = 12f; val tx = -uy; val ty = ux; scope.drawLine(color, Offset(p1.x-tx*cap, p1.y-ty*cap), Offset(p1.x+tx*cap, p1.y+ty*cap), strokeWidth = stroke); scope.drawLine(color, Offset(p2.x-tx*cap, p2.y-ty*cap), Offset(p2.x+tx*cap, p2.y+ty*cap), strokeWidth = stroke)
    if (line.label.isNotBlank()) scope.drawOverlayText(line.label, Offset((p1.x+p2.x)/2f, (p1.y+p2.y)/2f), android.graphics.Color.BLACK, 22f)
}
/**
 * Euclid's algorithm on absolute values; it returns 1 when both inputs are zero so callers can
 * always divide by the result.
 */
private fun greatestCommonDivisor(aValue: Long, bValue: Long): Long {
    var a = abs(aValue)
    var b = abs(bValue)
    while (b != 0L) {
        val temp = a % b
        a = b
        b = temp
    }
    return if (a == 0L) 1L else a
}

/**
 * Rounds to the nearest 1/denominator and reduces the fraction, e.g. 2.3 × 16 = 36.8 rounds to 37,
 * giving whole 2 and 5/16, so "2 5/16\""; 0.75 gives 12/16, reduced by 4 to "3/4\"". NaN and
 * infinities give "Invalid".
 */
internal fun formatFractionImperial(value: Double, denominator: Int = 16, includeInchMark: Boolean = true): String {
    if (!value.isFinite()) return "Invalid"
    val sign = if (value < 0) "-" else ""
    // kotlin.math.round sends ties to the even neighbour, so 1/32 (half a sixteenth) rounds to 0.
    val scaled = round(abs(value) * denominator).toLong()
    val whole = scaled / denominator
    var numerator = scaled % denominator
    // An exact whole number has no fraction part, e.g. 3.0 gives "3\"".
    if (numerator == 0L) return sign + whole + if (includeInchMark) "\"" else ""
    // e.g. 4/16 has divisor 4 and becomes 1/4.
    val divisor = greatestCommonDivisor(numerator, denominator.toLong())
    numerator /= divisor
    val reducedDenominator = denominator / divisor.toInt()
    val fraction = "$numerator/$reducedDenominator"
    // A zero whole part is left out, so 0.5 gives "1/2\"" rather than "0 1/2\"".
    val body = if (whole > 0) "$whole $fraction" else fraction
    return sign + body + if (includeInchMark) "\"" else ""
}

/**
 * Parses "1 3/4", "3/4" or "1.5", with optional inch marks or "in", into a number; blank,
 * malformed or zero-denominator input gives null.
 */
internal fun parseFractionValue(raw: String): Double? {
    // "in" is removed wherever it appears and in any case, along with all double quotes.
    val text = raw.trim().replace("\"", "").replace("in", "", ignoreCase = true)
    if (text.isBlank()) return null
    return try {
        when {
            // Whole plus fraction: a negative whole subtracts the fraction, e.g. "-1 1/2" gives −1
            // − 0.5 = −1.5, and "2 3/0" gives null.
            text.contains(" ") && text.substringAfter(" ").contains("/") -> {
                val whole = text.substringBefore(" ").toDouble()
                val fraction = text.substringAfter(" ")
                val numerator = fraction.substringBefore("/").toDouble()
                val denominator = fraction.substringAfter("/").toDouble()
                if (denominator == 0.0) null else whole + (numerator / denominator) * if (whole < 0) -1 else 1
            }
            // A bare fraction, e.g. "3/8" gives 0.375.
            text.contains("/") -> {
                val numerator = text.substringBefore("/").toDouble()
                val denominator = text.substringAfter("/").toDouble()
                if (denominator == 0.0) null else numerator / denominator
            }
            else -> text.toDouble()
        }
    } catch (_: Exception) {
        null
    }
}

// State accessor pairs used by Greeting: each read function returns a
// delegated state value and each write function stores a new one.

private fun readLoggedIn(loggedInDelegate: MutableState<Boolean>): Boolean {
    return loggedInDelegate.value
}

internal fun writeLoggedIn(loggedInDelegate: MutableState<Boolean>, value: Boolean) {
    loggedInDelegate.value = value
}

private fun readScreen(screenDelegate: MutableState<String>): String {
    return screenDelegate.value
}

private fun writeScreen(screenDelegate: MutableState<String>, value: String) {
    screenDelegate.value = value
}

private fun readStatus(statusDelegate: MutableState<String>): String {
    return statusDelegate.value
}

internal fun writeStatus(statusDelegate: MutableState<String>, value: String) {
    statusDelegate.value = value
}

private fun readServerStatus(serverStatusDelegate: MutableState<String>): String {
    return serverStatusDelegate.value
}

internal fun writeServerStatus(serverStatusDelegate: MutableState<String>, value: String) {
    serverStatusDelegate.value = value
}

internal fun readEmail(emailDelegate: MutableState<String>): String {
    return emailDelegate.value
}

private fun writeEmail(emailDelegate: MutableState<String>, value: String) {
    emailDelegate.value = value
}

private fun readPassword(passwordDelegate: MutableState<String>): String {
    return passwordDelegate.value
}

private fun writePassword(passwordDelegate: MutableState<String>, value: String) {
    passwordDelegate.value = value
}

private fun readCompanyInput(companyInputDelegate: MutableState<String>): String {
    return companyInputDelegate.value
}

private fun writeCompanyInput(companyInputDelegate: MutableState<String>, value: String) {
    companyInputDelegate.value = value
}

internal fun readAuthToken(authTokenDelegate: MutableState<String>): String {
    return authTokenDelegate.value
}

internal fun writeAuthToken(authTokenDelegate: MutableState<String>, value: String) {
    authTokenDelegate.value = value
}

private fun readCurrentEmployeeRole(currentEmployeeRoleDelegate: MutableState<String>): String {
    return currentEmployeeRoleDelegate.value
}

internal fun writeCurrentEmployeeRole(currentEmployeeRoleDelegate: MutableState<String>, value: String) {
    currentEmployeeRoleDelegate.value = value
}

private fun readCurrentEmployeeName(currentEmployeeNameDelegate: MutableState<String>): String {
    return currentEmployeeNameDelegate.value
}

internal fun writeCurrentEmployeeName(currentEmployeeNameDelegate: MutableState<String>, value: String) {
    currentEmployeeNameDelegate.value = value
}

private fun readCurrentLicenseType(currentLicenseTypeDelegate: MutableState<String>): String {
    return currentLicenseTypeDelegate.value
}

internal fun writeCurrentLicenseType(currentLicenseTypeDelegate: MutableState<String>, value: String) {
    currentLicenseTypeDelegate.value = value
}

internal fun readSelectedCompany(selectedCompanyDelegate: MutableState<String>): String {
    return selectedCompanyDelegate.value
}

internal fun writeSelectedCompany(selectedCompanyDelegate: MutableState<String>, value: String) {
    selectedCompanyDelegate.value = value
}

private fun readProjectStatus(projectStatusDelegate: MutableState<String>): String {
    return projectStatusDelegate.value
}

private fun writeProjectStatus(projectStatusDelegate: MutableState<String>, value: String) {
    projectStatusDelegate.value = value
}

private fun readProjects(projectsDelegate: MutableState<List<MobileProject>>): List<MobileProject> {
    return projectsDelegate.value
}

private fun writeProjects(projectsDelegate: MutableState<List<MobileProject>>, value: List<MobileProject>) {
    projectsDelegate.value = value
}

private fun readSelectedProjectId(selectedProjectIdDelegate: MutableState<String>): String {
    return selectedProjectIdDelegate.value
}

private fun writeSelectedProjectId(selectedProjectIdDelegate: MutableState<String>, value: String) {
    selectedProjectIdDelegate.value = value
}

internal fun readSelectedProjectName(selectedProjectNameDelegate: MutableState<String>): String {
    return selectedProjectNameDelegate.value
}

private fun writeSelectedProjectName(selectedProjectNameDelegate: MutableState<String>, value: String) {
    selectedProjectNameDelegate.value = value
}

private fun readPlanSetStatus(planSetStatusDelegate: MutableState<String>): String {
    return planSetStatusDelegate.value
}

private fun writePlanSetStatus(planSetStatusDelegate: MutableState<String>, value: String) {
    planSetStatusDelegate.value = value
}

private fun readPlanSetNames(planSetNamesDelegate: MutableState<List<String>>): List<String> {
    return planSetNamesDelegate.value
}

private fun writePlanSetNames(planSetNamesDelegate: MutableState<List<String>>, value: List<String>) {
    planSetNamesDelegate.value = value
}

private fun readPlanSetIds(planSetIdsDelegate: MutableState<List<String>>): List<String> {
    return planSetIdsDelegate.value
}

private fun writePlanSetIds(planSetIdsDelegate: MutableState<List<String>>, value: List<String>) {
    planSetIdsDelegate.value = value
}

private fun writePlanSetVersions(planSetVersionsDelegate: MutableState<List<String>>, value: List<String>) {
    planSetVersionsDelegate.value = value
}

private fun readPlanSetVersions(planSetVersionsDelegate: MutableState<List<String>>): List<String> {
    return planSetVersionsDelegate.value
}

private fun readPlanSetLastEditBy(planSetLastEditByDelegate: MutableState<List<String>>): List<String> {
    return planSetLastEditByDelegate.value
}

private fun writePlanSetLastEditBy(planSetLastEditByDelegate: MutableState<List<String>>, value: List<String>) {
    planSetLastEditByDelegate.value = value
}

private fun readPlanSetLastEditTime(planSetLastEditTimeDelegate: MutableState<List<String>>): List<String> {
    return planSetLastEditTimeDelegate.value
}

private fun writePlanSetLastEditTime(planSetLastEditTimeDelegate: MutableState<List<String>>, value: List<String>) {
    planSetLastEditTimeDelegate.value = value
}

private fun readSelectedPlanSet(selectedPlanSetDelegate: MutableState<String>): String {
    return selectedPlanSetDelegate.value
}

private fun writeSelectedPlanSet(selectedPlanSetDelegate: MutableState<String>, value: String) {
    selectedPlanSetDelegate.value = value
}

internal fun readSelectedPlanSetId(selectedPlanSetIdDelegate: MutableState<String>): String {
    return selectedPlanSetIdDelegate.value
}

private fun writeSelectedPlanSetId(selectedPlanSetIdDelegate: MutableState<String>, value: String) {
    selectedPlanSetIdDelegate.value = value
}

internal fun readSelectedPlanVersion(selectedPlanVersionDelegate: MutableState<String>): String {
    return selectedPlanVersionDelegate.value
}

private fun writeSelectedPlanVersion(selectedPlanVersionDelegate: MutableState<String>, value: String) {
    selectedPlanVersionDelegate.value = value
}

private fun readSelectedPlanLastEditBy(selectedPlanLastEditByDelegate: MutableState<String>): String {
    return selectedPlanLastEditByDelegate.value
}

private fun writeSelectedPlanLastEditBy(selectedPlanLastEditByDelegate: MutableState<String>, value: String) {
    selectedPlanLastEditByDelegate.value = value
}

private fun readSelectedPlanLastEditTime(selectedPlanLastEditTimeDelegate: MutableState<String>): String {
    return selectedPlanLastEditTimeDelegate.value
}

private fun writeSelectedPlanLastEditTime(selectedPlanLastEditTimeDelegate: MutableState<String>, value: String) {
    selectedPlanLastEditTimeDelegate.value = value
}

private fun readShowTechnicalDetails(showTechnicalDetailsDelegate: MutableState<Boolean>): Boolean {
    return showTechnicalDetailsDelegate.value
}

private fun writeShowTechnicalDetails(showTechnicalDetailsDelegate: MutableState<Boolean>, value: Boolean) {
    showTechnicalDetailsDelegate.value = value
}

private fun readDownloadStatus(downloadStatusDelegate: MutableState<String>): String {
    return downloadStatusDelegate.value
}

private fun writeDownloadStatus(downloadStatusDelegate: MutableState<String>, value: String) {
    downloadStatusDelegate.value = value
}

private fun readExtractedFiles(extractedFilesDelegate: MutableState<List<String>>): List<String> {
    return extractedFilesDelegate.value
}

private fun writeExtractedFiles(extractedFilesDelegate: MutableState<List<String>>, value: List<String>) {
    extractedFilesDelegate.value = value
}

private fun readOverlayStatus(overlayStatusDelegate: MutableState<String>): String {
    return overlayStatusDelegate.value
}

private fun writeOverlayStatus(overlayStatusDelegate: MutableState<String>, value: String) {
    overlayStatusDelegate.value = value
}

private fun readSelectedPdfPath(selectedPdfPathDelegate: MutableState<String>): String {
    return selectedPdfPathDelegate.value
}

private fun writeSelectedPdfPath(selectedPdfPathDelegate: MutableState<String>, value: String) {
    selectedPdfPathDelegate.value = value
}

private fun readOpenStatus(openStatusDelegate: MutableState<String>): String {
    return openStatusDelegate.value
}

private fun writeOpenStatus(openStatusDelegate: MutableState<String>, value: String) {
    openStatusDelegate.value = value
}

private fun readPlanOutOfDateMessage(planOutOfDateMessageDelegate: MutableState<String>): String {
    return planOutOfDateMessageDelegate.value
}

internal fun writePlanOutOfDateMessage(planOutOfDateMessageDelegate: MutableState<String>, value: String) {
    planOutOfDateMessageDelegate.value = value
}

private fun readLocalPlanMeta(localPlanMetaDelegate: MutableState<LocalPlanSetMeta?>): LocalPlanSetMeta? {
    return localPlanMetaDelegate.value
}

internal fun writeLocalPlanMeta(localPlanMetaDelegate: MutableState<LocalPlanSetMeta?>, value: LocalPlanSetMeta?) {
    localPlanMetaDelegate.value = value
}

private fun readTotalPdfPages(totalPdfPagesDelegate: MutableState<Int>): Int {
    return totalPdfPagesDelegate.value
}

private fun writeTotalPdfPages(totalPdfPagesDelegate: MutableState<Int>, value: Int) {
    totalPdfPagesDelegate.value = value
}

private fun readPdfPageWidth(pdfPageWidthDelegate: MutableState<Int>): Int {
    return pdfPageWidthDelegate.value
}

private fun writePdfPageWidth(pdfPageWidthDelegate: MutableState<Int>, value: Int) {
    pdfPageWidthDelegate.value = value
}

private fun readPdfPageHeight(pdfPageHeightDelegate: MutableState<Int>): Int {
    return pdfPageHeightDelegate.value
}

private fun writePdfPageHeight(pdfPageHeightDelegate: MutableState<Int>, value: Int) {
    pdfPageHeightDelegate.value = value
}

private fun readMobileEditingEnabled(mobileEditingEnabledDelegate: MutableState<Boolean>): Boolean {
    return mobileEditingEnabledDelegate.value
}

private fun writeMobileEditingEnabled(mobileEditingEnabledDelegate: MutableState<Boolean>, value: Boolean) {
    mobileEditingEnabledDelegate.value = value
}

private fun readShowOverlays(showOverlaysDelegate: MutableState<Boolean>): Boolean {
    return showOverlaysDelegate.value
}

private fun writeShowOverlays(showOverlaysDelegate: MutableState<Boolean>, value: Boolean) {
    showOverlaysDelegate.value = value
}

private fun readPlanLayers(planLayersDelegate: MutableState<List<String>>): List<String> {
    return planLayersDelegate.value
}

private fun writePlanLayers(planLayersDelegate: MutableState<List<String>>, value: List<String>) {
    planLayersDelegate.value = value
}

private fun readVisiblePlanLayers(visiblePlanLayersDelegate: MutableState<List<String>>): List<String> {
    return visiblePlanLayersDelegate.value
}

private fun writeVisiblePlanLayers(visiblePlanLayersDelegate: MutableState<List<String>>, value: List<String>) {
    visiblePlanLayersDelegate.value = value
}

private fun readExternalOverlays(externalOverlaysDelegate: MutableState<List<PlanExternalOverlay>>): List<PlanExternalOverlay> {
    return externalOverlaysDelegate.value
}

private fun writeExternalOverlays(externalOverlaysDelegate: MutableState<List<PlanExternalOverlay>>, value: List<PlanExternalOverlay>) {
    externalOverlaysDelegate.value = value
}

private fun readPlanUpdateNotificationsEnabled(planUpdateNotificationsEnabledDelegate: MutableState<Boolean>): Boolean {
    return planUpdateNotificationsEnabledDelegate.value
}

private fun writePlanUpdateNotificationsEnabled(planUpdateNotificationsEnabledDelegate: MutableState<Boolean>, value: Boolean) {
    planUpdateNotificationsEnabledDelegate.value = value
}

private fun readNotificationWindowText(notificationWindowTextDelegate: MutableState<String>): String {
    return notificationWindowTextDelegate.value
}

private fun writeNotificationWindowText(notificationWindowTextDelegate: MutableState<String>, value: String) {
    notificationWindowTextDelegate.value = value
}

private fun readCompletedToolActive(completedToolActiveDelegate: MutableState<Boolean>): Boolean {
    return completedToolActiveDelegate.value
}

private fun writeCompletedToolActive(completedToolActiveDelegate: MutableState<Boolean>, value: Boolean) {
    completedToolActiveDelegate.value = value
}

private fun readShowCompletedItems(showCompletedItemsDelegate: MutableState<Boolean>): Boolean {
    return showCompletedItemsDelegate.value
}

private fun writeShowCompletedItems(showCompletedItemsDelegate: MutableState<Boolean>, value: Boolean) {
    showCompletedItemsDelegate.value = value
}

private fun readSelectedNoteForPopup(selectedNoteForPopupDelegate: MutableState<PlanNote?>): PlanNote? {
    return selectedNoteForPopupDelegate.value
}

private fun writeSelectedNoteForPopup(selectedNoteForPopupDelegate: MutableState<PlanNote?>, value: PlanNote?) {
    selectedNoteForPopupDelegate.value = value
}

private fun readViewerStatusMessage(viewerStatusMessageDelegate: MutableState<String>): String {
    return viewerStatusMessageDelegate.value
}

private fun writeViewerStatusMessage(viewerStatusMessageDelegate: MutableState<String>, value: String) {
    viewerStatusMessageDelegate.value = value
}

private fun readCompletedWorkItemIds(completedWorkItemIdsDelegate: MutableState<Set<String>>): Set<String> {
    return completedWorkItemIdsDelegate.value
}

private fun writeCompletedWorkItemIds(completedWorkItemIdsDelegate: MutableState<Set<String>>, value: Set<String>) {
    completedWorkItemIdsDelegate.value = value
}

private fun readConduitOffsetInput(conduitOffsetInputDelegate: MutableState<String>): String {
    return conduitOffsetInputDelegate.value
}

private fun writeConduitOffsetInput(conduitOffsetInputDelegate: MutableState<String>, value: String) {
    conduitOffsetInputDelegate.value = value
}

private fun readConduitRollInput(conduitRollInputDelegate: MutableState<String>): String {
    return conduitRollInputDelegate.value
}

private fun writeConduitRollInput(conduitRollInputDelegate: MutableState<String>, value: String) {
    conduitRollInputDelegate.value = value
}

private fun readConduitAngleInput(conduitAngleInputDelegate: MutableState<String>): String {
    return conduitAngleInputDelegate.value
}

private fun writeConduitAngleInput(conduitAngleInputDelegate: MutableState<String>, value: String) {
    conduitAngleInputDelegate.value = value
}

private fun readConduitBendResult(conduitBendResultDelegate: MutableState<String>): String {
    return conduitBendResultDelegate.value
}

private fun writeConduitBendResult(conduitBendResultDelegate: MutableState<String>, value: String) {
    conduitBendResultDelegate.value = value
}

private fun readFractionDisplay(fractionDisplayDelegate: MutableState<String>): String {
    return fractionDisplayDelegate.value
}

private fun writeFractionDisplay(fractionDisplayDelegate: MutableState<String>, value: String) {
    fractionDisplayDelegate.value = value
}

private fun readFractionStoredValue(fractionStoredValueDelegate: MutableState<Double?>): Double? {
    return fractionStoredValueDelegate.value
}

// Copies a downloaded or saved plan set's results into the screen state.
private fun applyDownloadResult(
    downloadStatus: MutableState<String>,
    extractedFiles: MutableState<List<String>>,
    overlayStatus: MutableState<String>,
    selectedPdfPath: MutableState<String>,
    planNotes: MutableState<List<PlanNote>>,
    planTextItems: MutableState<List<PlanTextItem>>,
    planBoxes: MutableState<List<PlanBoxItem>>,
    planConduits: MutableState<List<PlanLineItem>>,
    planDrawingLines: MutableState<List<PlanLineItem>>,
    planHighlights: MutableState<List<PlanHighlightItem>>,
    planSymbols: MutableState<List<PlanSymbolItem>>,
    planScaleLines: MutableState<List<PlanLineItem>>,
    planJumps: MutableState<List<PlanJumpItem>>,
    planLayers: MutableState<List<String>>,
    visiblePlanLayers: MutableState<List<String>>,
    externalOverlays: MutableState<List<PlanExternalOverlay>>,
    result: DownloadResult
) {
    // The status and file list come straight from the result; the markup status is then derived
    // from how many items loaded.
    downloadStatus.value = result.status
    extractedFiles.value = result.files

    // The count covers every markup kind; layers and external overlays are not counted.
    val markupCount =
        result.notes.size +
            result.textItems.size +
            result.boxes.size +
            result.conduits.size +
            result.drawingLines.size +
            result.highlights.size +
            result.symbols.size +
            result.scaleLines.size +
            result.jumps.size

    overlayStatus.value =
        if (markupCount > 0) {
            "Markup loaded"
        } else {
            "Markup failed to load"
        }

    // A result without a PDF keeps the previously selected path.
    if (result.pdfPath.isNotEmpty()) {
        selectedPdfPath.value = result.pdfPath
    }

    // Every markup list is replaced, so items of the previous set disappear even when the new
    // lists are empty.
    planNotes.value = result.notes
    planTextItems.value = result.textItems
    planBoxes.value = result.boxes
    planConduits.value = result.conduits
    planDrawingLines.value = result.drawingLines
    planHighlights.value = result.highlights
    planSymbols.value = result.symbols
    planScaleLines.value = result.scaleLines
    planJumps.value = result.jumps
    // Empty lists fall back as in parseLayers: one "New Layer", and visible layers default to all
    // layers.
    planLayers.value = result.layers.ifEmpty { listOf("New Layer") }
    visiblePlanLayers.value = result.visibleLayers.ifEmpty { planLayers.value }
    externalOverlays.value = result.externalOverlays
}

// Loads the plan set saved under filesDir/planSetId if its PDF is still present.
private fun loadSavedPlanSetIfPresent(
    context: Context,
    localPlanMeta: MutableState<LocalPlanSetMeta?>,
    selectedPdfPath: MutableState<String>,
    downloadStatus: MutableState<String>,
    extractedFiles: MutableState<List<String>>,
    overlayStatus: MutableState<String>,
    planNotes: MutableState<List<PlanNote>>,
    planTextItems: MutableState<List<PlanTextItem>>,
    planBoxes: MutableState<List<PlanBoxItem>>,
    planConduits: MutableState<List<PlanLineItem>>,
    planDrawingLines: MutableState<List<PlanLineItem>>,
    planHighlights: MutableState<List<PlanHighlightItem>>,
    planSymbols: MutableState<List<PlanSymbolItem>>,
    planScaleLines: MutableState<List<PlanLineItem>>,
    planJumps: MutableState<List<PlanJumpItem>>,
    planLayers: MutableState<List<String>>,
    visiblePlanLayers: MutableState<List<String>>,
    externalOverlays: MutableState<List<PlanExternalOverlay>>,
    selectedPlanVersion: MutableState<String>,
    planOutOfDateMessage: MutableState<String>,
    planSetId: String
) {
    // Plan sets are cached in a folder named by their id under filesDir.
    val unzipFolder = context.filesDir.resolve(planSetId)
    // A missing or unreadable meta file gives default meta with a blank PDF path, which leads to
    // the else branch.
    val meta = readLocalPlanSetMeta(unzipFolder)
    localPlanMeta.value = meta

    // The cached set is used only if its meta names a PDF and that file still exists, relative to
    // the set's folder.
    if (meta.pdfPath.isNotBlank() && unzipFolder.resolve(meta.pdfPath).exists()) {
        selectedPdfPath.value = meta.pdfPath

        val result = loadOverlayData(unzipFolder)

        applyDownloadResult(
            result = result,
            downloadStatus = downloadStatus,
            extractedFiles = extractedFiles,
            overlayStatus = overlayStatus,
            planNotes = planNotes,
            planTextItems = planTextItems,
            planBoxes = planBoxes,
            planConduits = planConduits,
            planDrawingLines = planDrawingLines,
            planHighlights = planHighlights,
            planSymbols = planSymbols,
            planScaleLines = planScaleLines,
            planJumps = planJumps,
            planLayers = planLayers,
            visiblePlanLayers = visiblePlanLayers,
            externalOverlays = externalOverlays,
            selectedPdfPath = selectedPdfPath
        )

        // This replaces the status applyDownloadResult just wrote with the cached version.
        downloadStatus.value =
            "Downloaded version: ${meta.downloadedVersion.ifBlank { "unknown" }}"

        // selectedPlanVersion holds the version listed by the server, written by onProjectSelected
        // before this call.
        val newestVersion = selectedPlanVersion.value

        // The warning needs both versions known and compares them as strings, e.g. "3" against "4"
        // warns, while a blank downloaded version never does.
        planOutOfDateMessage.value =
            if (
                newestVersion.isNotBlank() &&
                meta.downloadedVersion.isNotBlank() &&
                meta.downloadedVersion != newestVersion
            ) {
                "⚠ Downloaded set is out of date. Downloaded v${meta.downloadedVersion}; newest v$newestVersion."
            } else {
                ""
            }
    } else {
        selectedPdfPath.value = ""
        planOutOfDateMessage.value = ""
        // The plan set picked before may have been downloaded; its status and files are not this one's.
        downloadStatus.value = ""
        extractedFiles.value = emptyList()
        overlayStatus.value = ""
    }
}

// Reads the PDF's page size and count off the main thread, then switches to the viewer.
private fun openCurrentPlanSet(
    context: Context,
    scope: CoroutineScope,
    selectedPdfPath: MutableState<String>,
    openStatus: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    pdfPageWidth: MutableState<Int>,
    pdfPageHeight: MutableState<Int>,
    totalPdfPages: MutableState<Int>,
    currentScreen: MutableState<String>
) {
    val pdfPathText = selectedPdfPath.value

    // A blank path means no cached PDF for this set.
    if (pdfPathText.isBlank()) {
        openStatus.value = "Download this plan set first."
        return
    }

    // The PDF lives at filesDir/planSetId/pdfPath, the same path NativePdfViewer later builds.
    val pdfFile = context.filesDir
        .resolve(selectedPlanSetId.value)
        .resolve(selectedPdfPath.value)

    // The path may still be set while its file has been removed.
    if (!pdfFile.exists()) {
        openStatus.value = "PDF file not found: ${pdfFile.absolutePath}"
        return
    }

    // Shown while the page size is read; an error replaces it, and on success the viewer opens
    // over it.
    openStatus.value = "Opening plan set..."

    scope.launch {
        try {
            // Opening a renderer reads the file, so the size and count are read on Dispatchers.IO.
            val pageInfo = withContext(Dispatchers.IO) {
                val descriptor = ParcelFileDescriptor.open(
                    pdfFile,
                    ParcelFileDescriptor.MODE_READ_ONLY
                )

                val renderer = PdfRenderer(descriptor)

                val totalPages = renderer.pageCount

                // Only page 0 is measured, and its width and height serve every page in
                // drawOverlays' desktop mapping. A PDF with no pages makes openPage throw, which
                // the catch reports.
                val page = renderer.openPage(0)

                val width = page.width
                val height = page.height

                // A page must be closed before its renderer, and the renderer before its
                // descriptor.
                page.close()
                renderer.close()
                descriptor.close()

                Triple(width, height, totalPages)
            }

            // These writes run after withContext returns, back on the composition's main-thread
            // dispatcher; the screen switches only after all three values are set, so drawOverlays
            // sees them.
            pdfPageWidth.value = pageInfo.first
            pdfPageHeight.value = pageInfo.second
            totalPdfPages.value = pageInfo.third

            currentScreen.value = "plan_viewer"
        } catch (e: Exception) {
            // A damaged or unreadable PDF is reported here, and the screen stays on the plan set.
            openStatus.value = "Open plan set error: ${e.message}"
        }
    }
}

/**
 * Shows a saving status, saves the checklist off the main thread, and replaces the selected
 * document with one reflecting the outcome.
 */
private fun saveWorkspaceChecklist(
    scope: CoroutineScope,
    workspaceAssetStatusDelegate: MutableState<String>,
    selectedCompanyDelegate: MutableState<String>,
    selectedProjectNameDelegate: MutableState<String>,
    selectedPlanSetIdDelegate: MutableState<String>,
    selectedPlanSetDelegate: MutableState<String>,
    selectedProjectIdDelegate: MutableState<String>,
    authTokenDelegate: MutableState<String>,
    selectedWorkspaceAssetDocumentDelegate: MutableState<WorkspaceAssetDocument?>,
    doc: WorkspaceAssetDocument,
    rows: List<Pair<String, Boolean>>,
) {
    writeWorkspaceAssetStatus(workspaceAssetStatusDelegate, "Saving ${doc.title}...")
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            saveWorkspaceChecklistResult(
                doc = doc,
                rows = rows,
                selectedCompanyState = selectedCompanyDelegate,
                selectedProjectNameState = selectedProjectNameDelegate,
                selectedPlanSetIdState = selectedPlanSetIdDelegate,
                selectedPlanSetState = selectedPlanSetDelegate,
                selectedProjectIdState = selectedProjectIdDelegate,
                authTokenState = authTokenDelegate
            )
        }
        // The result is "OK|" followed by fields (project key third, raw JSON fourth) or "FAIL|" followed by a message.
        if (result.startsWith("OK|")) {
            // limit = 4 keeps any "|" inside the fourth field, the raw JSON, in one piece.
            val parts = result.split("|", limit = 4)
            // A missing project key keeps the document's own key.
            val savedJob = parts.getOrNull(2) ?: doc.workspaceJobKey
            writeWorkspaceAssetStatus(workspaceAssetStatusDelegate, "Saved ${doc.title}\nProject key: $savedJob")
            // On success the document takes the saved rows and returned JSON; a new rawJson also
            // resets the local checklist state keyed on it in WorkspaceAssetDocumentView.
            writeSelectedWorkspaceAssetDocument(
                selectedWorkspaceAssetDocumentDelegate,
                doc.copy(
                    status = "Saved",
                    checklistRows = rows,
                    rawJson = parts.getOrNull(3) ?: doc.rawJson,
                    workspaceJobKey = savedJob
                )
            )
        } else {
            // On failure the message is shown and copied into the document's status as well.
            writeWorkspaceAssetStatus(workspaceAssetStatusDelegate, result.removePrefix("FAIL|"))
            writeSelectedWorkspaceAssetDocument(
                selectedWorkspaceAssetDocumentDelegate,
                doc.copy(status = readWorkspaceAssetStatus(workspaceAssetStatusDelegate))
            )
        }
    }
}

/**
 * Reads offset, roll and angle from text fields and writes a two-part result: a plain offset bend
 * and a rolling offset. Blank or unparsable offset and roll count as 0, and a non-numeric angle
 * counts as 30.
 */
internal fun calculateConduitBends(
    conduitOffsetInputDelegate: MutableState<String>,
    conduitRollInputDelegate: MutableState<String>,
    conduitAngleInputDelegate: MutableState<String>,
    conduitBendResultDelegate: MutableState<String>,
) {
    val offset = parseFractionValue(readConduitOffsetInput(conduitOffsetInputDelegate)) ?: 0.0
    val roll = parseFractionValue(readConduitRollInput(conduitRollInputDelegate)) ?: 0.0
    val angle = readConduitAngleInput(conduitAngleInputDelegate).toDoubleOrNull() ?: 30.0
    // The clamp applies only to the trigonometric fallback; the table below matches on the raw
    // angle, rounded.
    val safeAngle = angle.coerceIn(1.0, 89.0)
    // Standard field values for common bend angles; other angles use the trigonometric value.
    val multiplier = when (angle.roundToInt()) {
        10 -> 6.0
        22, 23 -> 2.6
        30 -> 2.0
        45 -> 1.4
        60 -> 1.2
        else -> 1.0 / sin(Math.toRadians(safeAngle))
    }
    // Shrink per inch uses the same table keys; other angles use tan(angle / 2), e.g. 40° gives
    // tan 20° ≈ 0.364 alongside a multiplier of 1 / sin 40° ≈ 1.556.
    val shrinkPerInch = when (angle.roundToInt()) {
        10 -> 1.0 / 16.0
        22, 23 -> 3.0 / 16.0
        30 -> 0.25
        45 -> 0.375
        60 -> 0.5
        else -> tan(Math.toRadians(safeAngle / 2.0))
    }
    // e.g. a 6 inch offset at 30° gives marks 12 inches apart and 1.5 inches of shrink, shown as
    // "12\"" and "1 1/2\"".
    val distance = offset * multiplier
    val shrink = offset * shrinkPerInch
    // The true offset is the diagonal of rise and roll, e.g. rise 6 and roll 8 give 10, which then
    // uses the same multiplier and shrink.
    val trueOffset = sqrt((offset * offset) + (roll * roll))
    val rollDistance = trueOffset * multiplier
    val rollShrink = trueOffset * shrinkPerInch
    // The roll angle is measured from the rise, e.g. rise 6 and roll 8 give atan2(8, 6) ≈ 53.1°;
    // both zero gives 0.
    val rollAngle = if (offset > 0.0 || roll > 0.0) Math.toDegrees(atan2(roll, offset)) else 0.0
    // The angle is printed as a Double, e.g. "30.0°", while all lengths go through
    // formatFractionImperial.
    writeConduitBendResult(
        conduitBendResultDelegate,
        """
        Offset Bend
        Angle: ${angle}°
        Offset: ${formatFractionImperial(offset)}
        Distance between marks: ${formatFractionImperial(distance)}
        Shrink: ${formatFractionImperial(shrink)}

        Rolling Offset
        Rise: ${formatFractionImperial(offset)}
        Roll: ${formatFractionImperial(roll)}
        True offset: ${formatFractionImperial(trueOffset)}
        Distance between marks: ${formatFractionImperial(rollDistance)}
        Approx. shrink: ${formatFractionImperial(rollShrink)}
        Roll angle reference: ${String.format(Locale.US, "%.1f", rollAngle)}°
        """.trimIndent()
    )
}

/**
 * Applies one key press to the display text. Digits always append, while ".", "/" and "space" are
 * refused when they would break the whole-plus-fraction or decimal shape; a refusal leaves the
 * text, or "0" if it was empty. e.g. 1, space, 3, /, 4 gives "1 3/4".
 */
private fun fractionInput(
    fractionCalculatorStatusDelegate: MutableState<String>,
    fractionFreshEntryDelegate: MutableState<Boolean>,
    fractionDisplayDelegate: MutableState<String>,
    token: String,
) {
    writeFractionCalculatorStatus(fractionCalculatorStatusDelegate, "")
    // A fresh entry or a plain "0" starts from empty, so the first key replaces it.
    val current = if (readFractionFreshEntry(fractionFreshEntryDelegate) || readFractionDisplay(fractionDisplayDelegate) == "0") {
        ""
    } else {
        readFractionDisplay(fractionDisplayDelegate)
    }
    val next = when (token) {
        "." -> {
            val lastSegment = current.substringAfterLast(" ")
            // "." is refused after a "/" anywhere or a "." in the last segment; on empty text it
            // starts "0.".
            if (lastSegment.contains(".") || current.contains("/")) current.ifBlank { "0" } else if (current.isBlank()) "0." else current + "."
        }
        "/" -> {
            val lastSegment = current.substringAfterLast(" ")
            // "/" needs a number before it, no "/" in the last segment and no "." anywhere.
            if (current.isBlank() || lastSegment.contains("/") || current.contains(".")) current.ifBlank { "0" } else current + "/"
        }
        "space" -> {
            // A space may follow only a plain whole number, and only once.
            if (current.isBlank() || current.endsWith(" ") || current.contains("/") || current.contains(".")) current.ifBlank { "0" } else current + " "
        }
        else -> current + token
    }
    writeFractionDisplay(fractionDisplayDelegate, next)
    // Any key, accepted or refused, ends the fresh-entry state.
    writeFractionFreshEntry(fractionFreshEntryDelegate, false)
}

/**
 * Resets the calculator to "0" with no stored value or pending operation, ready for a fresh entry.
 */
private fun fractionClear(
    fractionDisplayDelegate: MutableState<String>,
    fractionStoredValueDelegate: MutableState<Double?>,
    fractionPendingOperationDelegate: MutableState<String?>,
    fractionFreshEntryDelegate: MutableState<Boolean>,
    fractionCalculatorStatusDelegate: MutableState<String>,
) {
    writeFractionDisplay(fractionDisplayDelegate, "0")
    writeFractionStoredValue(fractionStoredValueDelegate, null)
    writeFractionPendingOperation(fractionPendingOperationDelegate, null)
    writeFractionFreshEntry(fractionFreshEntryDelegate, true)
    writeFractionCalculatorStatus(fractionCalculatorStatusDelegate, "")
}

private fun fractionBackspace(
    fractionFreshEntryDelegate: MutableState<Boolean>,
    fractionDisplayDelegate: MutableState<String>,
    fractionCalculatorStatusDelegate: MutableState<String>,
) {
    // A result or cleared display is not edited; the next key replaces it instead.
    if (readFractionFreshEntry(fractionFreshEntryDelegate)) return
    // Removing the only character leaves "0", which counts as a fresh entry again.
    val trimmed = readFractionDisplay(fractionDisplayDelegate).dropLast(1).ifBlank { "0" }
    writeFractionDisplay(fractionDisplayDelegate, trimmed)
    if (readFractionDisplay(fractionDisplayDelegate) == "0") {
        writeFractionFreshEntry(fractionFreshEntryDelegate, true)
    }
    writeFractionCalculatorStatus(fractionCalculatorStatusDelegate, "")
}

/**
 * Handles an operator key. With nothing pending, or right after another operator or "=", the
 * current value is just stored; otherwise the pending operation runs first, so "1/2 + 1/4 ×" shows
 * "3/4" and waits to multiply. Unparsable input or dividing by zero leaves every state as it was.
 */
private fun fractionApplyOperation(
    fractionDisplayDelegate: MutableState<String>,
    fractionCalculatorStatusDelegate: MutableState<String>,
    fractionStoredValueDelegate: MutableState<Double?>,
    fractionPendingOperationDelegate: MutableState<String?>,
    fractionFreshEntryDelegate: MutableState<Boolean>,
    operation: String,
) {
    val current = parseFractionValue(readFractionDisplay(fractionDisplayDelegate))
    if (current == null) {
        writeFractionCalculatorStatus(fractionCalculatorStatusDelegate, "Invalid fraction")
        return
    }
    if (readFractionStoredValue(fractionStoredValueDelegate) == null || readFractionPendingOperation(fractionPendingOperationDelegate) == null || readFractionFreshEntry(fractionFreshEntryDelegate)) {
        writeFractionStoredValue(fractionStoredValueDelegate, current)
    } else {
        // Non-null here because the branch above handles a null stored value.
        val previous = readFractionStoredValue(fractionStoredValueDelegate)!!
        val pending = readFractionPendingOperation(fractionPendingOperationDelegate)
        val result = when (pending) {
            "+" -> previous + current
            "-" -> previous - current
            "×" -> previous * current
            "÷" -> if (current == 0.0) {
                writeFractionCalculatorStatus(fractionCalculatorStatusDelegate, "Cannot divide by zero")
                return
            } else {
                previous / current
            }
            else -> current
        }
        writeFractionStoredValue(fractionStoredValueDelegate, result)
        // The display is rounded to sixteenths but the stored value keeps full precision, e.g. 1 ÷
        // 3 shows "5/16" and continues from 0.333….
        writeFractionDisplay(fractionDisplayDelegate, formatFractionImperial(result, includeInchMark = false))
    }
    writeFractionPendingOperation(fractionPendingOperationDelegate, operation)
    writeFractionFreshEntry(fractionFreshEntryDelegate, true)
    // The status line shows the operator now waiting.
    writeFractionCalculatorStatus(fractionCalculatorStatusDelegate, operation)
}

/**
 * Finishes the pending operation with the displayed value and clears stored value and operation.
 */
private fun fractionEquals(
    fractionStoredValueDelegate: MutableState<Double?>,
    fractionPendingOperationDelegate: MutableState<String?>,
    fractionDisplayDelegate: MutableState<String>,
    fractionCalculatorStatusDelegate: MutableState<String>,
    fractionFreshEntryDelegate: MutableState<Boolean>,
) {
    val previous = readFractionStoredValue(fractionStoredValueDelegate)
    val pending = readFractionPendingOperation(fractionPendingOperationDelegate)
    val current = parseFractionValue(readFractionDisplay(fractionDisplayDelegate))
    // "=" with no stored value, no operation or an unparsable display only shows a status message.
    if (previous == null || pending == null || current == null) {
        writeFractionCalculatorStatus(fractionCalculatorStatusDelegate, "Enter a complete calculation")
        return
    }
    val result = when (pending) {
        "+" -> previous + current
        "-" -> previous - current
        "×" -> previous * current
        "÷" -> if (current == 0.0) {
            writeFractionCalculatorStatus(fractionCalculatorStatusDelegate, "Cannot divide by zero")
            return
        } else {
            previous / current
        }
        else -> current
    }
    // Shown without an inch mark; the next digit replaces it because the entry is fresh.
    writeFractionDisplay(fractionDisplayDelegate, formatFractionImperial(result, includeInchMark = false))
    writeFractionStoredValue(fractionStoredValueDelegate, null)
    writeFractionPendingOperation(fractionPendingOperationDelegate, null)
    writeFractionFreshEntry(fractionFreshEntryDelegate, true)
    writeFractionCalculatorStatus(fractionCalculatorStatusDelegate, "")
}

/**
 * Copies a picked document into filesDir/local_pdf, switches the selection to that copy, clears
 * all markup, reads the first page size and the page count, and opens the viewer. Any failure,
 * including an unreadable PDF, is shown in openStatus. The copy and the PDF read run on the
 * calling thread.
 */
private fun openLocalPdfFromUri(
    context: Context,
    selectedProjectId: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedPdfPath: MutableState<String>,
    selectedPlanVersion: MutableState<String>,
    selectedPlanLastEditBy: MutableState<String>,
    selectedPlanLastEditTime: MutableState<String>,
    planNotes: MutableState<List<PlanNote>>,
    planTextItems: MutableState<List<PlanTextItem>>,
    planBoxes: MutableState<List<PlanBoxItem>>,
    planConduits: MutableState<List<PlanLineItem>>,
    planDrawingLines: MutableState<List<PlanLineItem>>,
    planHighlights: MutableState<List<PlanHighlightItem>>,
    planSymbols: MutableState<List<PlanSymbolItem>>,
    planScaleLines: MutableState<List<PlanLineItem>>,
    planJumps: MutableState<List<PlanJumpItem>>,
    planLayers: MutableState<List<String>>,
    visiblePlanLayers: MutableState<List<String>>,
    externalOverlays: MutableState<List<PlanExternalOverlay>>,
    completedWorkItemIds: MutableState<Set<String>>,
    selectedNoteForPopup: MutableState<PlanNote?>,
    pdfPageWidth: MutableState<Int>,
    pdfPageHeight: MutableState<Int>,
    totalPdfPages: MutableState<Int>,
    screen: MutableState<String>,
    openStatus: MutableState<String>,
    uri: Uri
) {
    try {
        // The time in milliseconds keeps each copy's name distinct.
        val outFile = File(File(context.filesDir, "local_pdf"), "opened_${System.currentTimeMillis()}.pdf")

        outFile.parentFile?.mkdirs()

        // openInputStream can return null, in which case nothing is copied and opening the missing
        // file below fails.
        context.contentResolver.openInputStream(uri)?.use { input ->
            outFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        writeSelectedProjectId(selectedProjectId, "")
        writeSelectedProjectName(selectedProjectName, "")
        // The id "local_pdf" makes the viewer read from filesDir/local_pdf and makes
        // navigateBackFromViewer return to the workspace.
        writeSelectedPlanSetId(selectedPlanSetId, "local_pdf")
        writeSelectedPlanSet(selectedPlanSet, "Open PDF")

        // Only the file name is stored; the folder comes from the "local_pdf" plan set id.
        writeSelectedPdfPath(selectedPdfPath, outFile.name)

        writeSelectedPlanVersion(selectedPlanVersion, "")
        writeSelectedPlanLastEditBy(selectedPlanLastEditBy, "")
        writeSelectedPlanLastEditTime(selectedPlanLastEditTime, "")

        // The previous set's markup, layers and completed marks would otherwise be drawn over the
        // new PDF.
        clearPlanData(
            planNotes = planNotes,
            planTextItems = planTextItems,
            planBoxes = planBoxes,
            planConduits = planConduits,
            planDrawingLines = planDrawingLines,
            planHighlights = planHighlights,
            planSymbols = planSymbols,
            planScaleLines = planScaleLines,
            planJumps = planJumps,
            planLayers = planLayers,
            visiblePlanLayers = visiblePlanLayers,
            externalOverlays = externalOverlays,
            completedWorkItemIds = completedWorkItemIds,
            selectedNoteForPopup = selectedNoteForPopup
        )

        // Width and height come from page 0, as in openCurrentPlanSet.
        val fileDescriptor = ParcelFileDescriptor.open(outFile, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = PdfRenderer(fileDescriptor)
        val firstPage = renderer.openPage(0)

        writePdfPageWidth(pdfPageWidth, firstPage.width)
        writePdfPageHeight(pdfPageHeight, firstPage.height)
        writeTotalPdfPages(totalPdfPages, renderer.pageCount)

        firstPage.close()
        renderer.close()
        fileDescriptor.close()

        // The viewer opens only after the page size and count are written.
        writeScreen(screen, "plan_viewer")
    } catch (error: Exception) {
        writeOpenStatus(openStatus, "Open PDF error: ${error.message}")
    }
}

/**
 * Result callback of the PDF picker; a null URI means nothing was picked and is reported instead
 * of opening anything.
 */
private fun onPdfPicked(
    context: Context,
    selectedProjectId: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedPdfPath: MutableState<String>,
    selectedPlanVersion: MutableState<String>,
    selectedPlanLastEditBy: MutableState<String>,
    selectedPlanLastEditTime: MutableState<String>,
    planNotes: MutableState<List<PlanNote>>,
    planTextItems: MutableState<List<PlanTextItem>>,
    planBoxes: MutableState<List<PlanBoxItem>>,
    planConduits: MutableState<List<PlanLineItem>>,
    planDrawingLines: MutableState<List<PlanLineItem>>,
    planHighlights: MutableState<List<PlanHighlightItem>>,
    planSymbols: MutableState<List<PlanSymbolItem>>,
    planScaleLines: MutableState<List<PlanLineItem>>,
    planJumps: MutableState<List<PlanJumpItem>>,
    planLayers: MutableState<List<String>>,
    visiblePlanLayers: MutableState<List<String>>,
    externalOverlays: MutableState<List<PlanExternalOverlay>>,
    completedWorkItemIds: MutableState<Set<String>>,
    selectedNoteForPopup: MutableState<PlanNote?>,
    pdfPageWidth: MutableState<Int>,
    pdfPageHeight: MutableState<Int>,
    totalPdfPages: MutableState<Int>,
    screen: MutableState<String>,
    openStatus: MutableState<String>,
    uri: Uri?
) {
    if (uri != null) {
        openLocalPdfFromUri(
            context = context,
            selectedProjectId = selectedProjectId,
            selectedProjectName = selectedProjectName,
            selectedPlanSetId = selectedPlanSetId,
            selectedPlanSet = selectedPlanSet,
            selectedPdfPath = selectedPdfPath,
            selectedPlanVersion = selectedPlanVersion,
            selectedPlanLastEditBy = selectedPlanLastEditBy,
            selectedPlanLastEditTime = selectedPlanLastEditTime,
            planNotes = planNotes,
            planTextItems = planTextItems,
            planBoxes = planBoxes,
            planConduits = planConduits,
            planDrawingLines = planDrawingLines,
            planHighlights = planHighlights,
            planSymbols = planSymbols,
            planScaleLines = planScaleLines,
            planJumps = planJumps,
            planLayers = planLayers,
            visiblePlanLayers = visiblePlanLayers,
            externalOverlays = externalOverlays,
            completedWorkItemIds = completedWorkItemIds,
            selectedNoteForPopup = selectedNoteForPopup,
            pdfPageWidth = pdfPageWidth,
            pdfPageHeight = pdfPageHeight,
            totalPdfPages = totalPdfPages,
            screen = screen,
            openStatus = openStatus,
            uri = uri
        )
    } else {
        writeOpenStatus(openStatus, "No PDF selected.")
    }
}

/**
 * The preview camera contract gives null when no picture was taken, and the previous preview is
 * then kept.
 */
private fun onPhotoPreviewTaken(
    photoPreviewBitmap: MutableState<Bitmap?>,
    bitmap: Bitmap?
) {
    if (bitmap != null) {
        writePhotoPreviewBitmap(photoPreviewBitmap, bitmap)
    }
}

/**
 * Handles a picked gallery image: bumps the photo count, names the upload after the picked file
 * with a ".jpg" extension, uploads a JPEG re-encoding when the bytes decode or the raw bytes when
 * they don't, and adds a line to the photo log. Errors go to the workspace asset status.
 */
private fun onExistingPhotoPicked(
    context: Context,
    photoCount: MutableState<Int>,
    selectedExistingPhotoName: MutableState<String>,
    capturedPhotoBitmaps: MutableState<List<Bitmap>>,
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    photos: MutableState<List<String>>,
    uri: Uri?
) {
    if (uri != null) {
        try {
            // The count is raised first, so the fallback name and log line use the new number.
            writePhotoCount(photoCount, readPhotoCount(photoCount) + 1)

            // lastPathSegment can be null; the fallback then uses the count, e.g.
            // "existing_photo_3.jpg".
            val pickedName = uri.lastPathSegment ?: "existing_photo_${readPhotoCount(photoCount)}.jpg"

            // Base name of the picked file, always saved with a .jpg extension
            writeSelectedExistingPhotoName(
                selectedExistingPhotoName,
                pickedName.substringAfterLast('/').substringBeforeLast('.') + ".jpg"
            )

            // A null stream gives empty bytes, which decode to null and are not uploaded.
            val imageBytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)

            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            if (bitmap != null) {
                writeCapturedPhotoBitmaps(
                    capturedPhotoBitmaps,
                    readCapturedPhotoBitmaps(capturedPhotoBitmaps) + bitmap
                )

                // Re-encoding at quality 90 makes the bytes match the ".jpg" name whatever the
                // source format was.
                val outputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)

                uploadWorkspacePhoto(
                    scope = scope,
                    workspaceAssetStatus = workspaceAssetStatus,
                    selectedCompany = selectedCompany,
                    selectedWorkspacePhotoJobKey = selectedWorkspacePhotoJobKey,
                    selectedProjectName = selectedProjectName,
                    selectedPlanSetId = selectedPlanSetId,
                    selectedPlanSet = selectedPlanSet,
                    selectedProjectId = selectedProjectId,
                    authToken = authToken,
                    workspaceAssetFiles = workspaceAssetFiles,
                    fileName = readSelectedExistingPhotoName(selectedExistingPhotoName),
                    bytes = outputStream.toByteArray()
                )
            } else if (imageBytes.isNotEmpty()) {
                // Bytes that don't decode as a bitmap but are not empty are uploaded unchanged
                // under the same name.
                uploadWorkspacePhoto(
                    scope = scope,
                    workspaceAssetStatus = workspaceAssetStatus,
                    selectedCompany = selectedCompany,
                    selectedWorkspacePhotoJobKey = selectedWorkspacePhotoJobKey,
                    selectedProjectName = selectedProjectName,
                    selectedPlanSetId = selectedPlanSetId,
                    selectedPlanSet = selectedPlanSet,
                    selectedProjectId = selectedProjectId,
                    authToken = authToken,
                    workspaceAssetFiles = workspaceAssetFiles,
                    fileName = readSelectedExistingPhotoName(selectedExistingPhotoName),
                    bytes = imageBytes
                )
            }

            // The log line is added even when no upload was started.
            writePhotos(
                photos,
                readPhotos(photos) +
                    "Existing photo ${readPhotoCount(photoCount)}: ${readSelectedExistingPhotoName(selectedExistingPhotoName)}"
            )
        } catch (error: Exception) {
            writeWorkspaceAssetStatus(workspaceAssetStatus, "Existing photo error: ${error.message}")
        }
    }
}

private fun selectViewerTool(screen: MutableState<String>, tool: String) {
    writeScreen(screen, tool)
}

/**
 * force = false lets a focused element keep focus if it refuses to release it; the keyboard is
 * hidden when a controller exists.
 */
private fun clearFocusAndHideKeyboard(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?
) {
    focusManager.clearFocus(force = false)
    keyboardController?.hide()
}

private fun openCreateProfile(
    screen: MutableState<String>
) {
    writeScreen(screen, "create_profile")
}

private fun onCompanyInputChange(
    companyInput: MutableState<String>,
    text: String
) {
    writeCompanyInput(companyInput, text)
}

private fun onEmailChange(
    email: MutableState<String>,
    text: String
) {
    writeEmail(email, text)
}

private fun onPasswordChange(
    password: MutableState<String>,
    text: String
) {
    writePassword(password, text)
}

/**
 * Trims the three inputs now, then runs companyLoginFlow in the composition's scope, passing the
 * state holders it may write.
 */
private fun onLogIn(
    scope: CoroutineScope,
    companyInput: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    prefs: SharedPreferences,
    authToken: MutableState<String>,
    selectedCompany: MutableState<String>,
    currentEmployeeName: MutableState<String>,
    currentEmployeeRole: MutableState<String>,
    currentLicenseType: MutableState<String>,
    loggedIn: MutableState<Boolean>,
    status: MutableState<String>
) {
    val cleanCompany = readCompanyInput(companyInput).trim()
    val cleanEmail = readEmail(email).trim()
    val cleanPassword = readPassword(password).trim()

    scope.launch {
        companyLoginFlow(
            cleanCompany = cleanCompany,
            prefs = prefs,
            cleanEmail = cleanEmail,
            cleanPassword = cleanPassword,
            authToken = authToken,
            selectedCompany = selectedCompany,
            currentEmployeeName = currentEmployeeName,
            currentEmployeeRole = currentEmployeeRole,
            currentLicenseType = currentLicenseType,
            loggedIn = loggedIn,
            status = status
        )
    }
}

private fun onCheckServer(
    scope: CoroutineScope,
    serverStatus: MutableState<String>
) {
    // The checking text is written first so it shows while refreshServerStatus runs.
    writeServerStatus(serverStatus, "Server: Checking...")

    scope.launch {
        refreshServerStatus(serverStatus)
    }
}

private fun openBendCalcFromHome(
    screen: MutableState<String>
) {
    writeScreen(screen, "bend_calc")
}

private fun openFractionCalcFromHome(
    screen: MutableState<String>
) {
    writeScreen(screen, "fraction_calc")
}

private fun launchPdfPickerFromHome(
    openPdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    openPdfLauncher.launch(arrayOf("application/pdf"))
}

private fun loadPlanSetsFromHome(
    scope: CoroutineScope,
    screen: MutableState<String>,
    projectStatus: MutableState<String>,
    planSetStatus: MutableState<String>,
    authToken: MutableState<String>,
    selectedCompany: MutableState<String>,
    projects: MutableState<List<MobileProject>>,
    selectedProjectId: MutableState<String>,
    selectedProjectName: MutableState<String>,
    planSetNames: MutableState<List<String>>,
    planSetIds: MutableState<List<String>>,
    planSetVersions: MutableState<List<String>>,
    planSetLastEditBy: MutableState<List<String>>,
    planSetLastEditTime: MutableState<List<String>>
) {
    loadPlanSets(
        scope = scope,
        screen = screen,
        projectStatus = projectStatus,
        planSetStatus = planSetStatus,
        authToken = authToken,
        selectedCompany = selectedCompany,
        projects = projects,
        selectedProjectId = selectedProjectId,
        selectedProjectName = selectedProjectName,
        planSetNames = planSetNames,
        planSetIds = planSetIds,
        planSetVersions = planSetVersions,
        planSetLastEditBy = planSetLastEditBy,
        planSetLastEditTime = planSetLastEditTime
    )
}

/**
 * Returns to the home screen as a logged-out free viewer: token, name and project list are cleared
 * and the status lines reset.
 */
private fun logOut(
    loggedIn: MutableState<Boolean>,
    screen: MutableState<String>,
    status: MutableState<String>,
    authToken: MutableState<String>,
    currentEmployeeName: MutableState<String>,
    currentEmployeeRole: MutableState<String>,
    currentLicenseType: MutableState<String>,
    projects: MutableState<List<MobileProject>>,
    selectedProjectId: MutableState<String>,
    selectedProjectName: MutableState<String>,
    projectStatus: MutableState<String>,
    planSetNames: MutableState<List<String>>,
    planSetStatus: MutableState<String>
) {
    // loggedIn false hides the plan set and log out buttons and shows the login fields again.
    writeLoggedIn(loggedIn, false)
    writeScreen(screen, "home")
    writeStatus(status, "Server: Online")
    writeAuthToken(authToken, "")
    writeCurrentEmployeeName(currentEmployeeName, "")
    writeCurrentEmployeeRole(currentEmployeeRole, "viewer")
    writeCurrentLicenseType(currentLicenseType, "free")
    writeProjects(projects, emptyList())
    writeSelectedProjectId(selectedProjectId, "")
    writeSelectedProjectName(selectedProjectName, "")
    writeProjectStatus(projectStatus, "Projects: Not loaded")
    writePlanSetNames(planSetNames, emptyList())
    writePlanSetStatus(planSetStatus, "Plan sets: Not loaded")
}

private fun onCreateProfileNameChange(
    createProfileName: MutableState<String>,
    text: String
) {
    writeCreateProfileName(createProfileName, text)
}

private fun onCreateProfileEmailChange(
    createProfileEmail: MutableState<String>,
    text: String
) {
    writeCreateProfileEmail(createProfileEmail, text)
}

private fun onCreateProfilePasswordChange(
    createProfilePassword: MutableState<String>,
    text: String
) {
    writeCreateProfilePassword(createProfilePassword, text)
}

/**
 * Uploads a photo taken with the preview camera: counts it, keeps the bitmap, logs "Captured photo
 * N", sends JPEG bytes at quality 90 as "captured_photo_N.jpg", and clears the preview so its
 * Upload and Discard buttons disappear.
 */
fun captureAndUploadPhoto(bitmap: Bitmap, photoCount: MutableState<Int>, capturedPhotoBitmaps: MutableState<List<Bitmap>>, photos: MutableState<List<String>>, scope: CoroutineScope, workspaceAssetStatus: MutableState<String>, selectedCompany: MutableState<String>, selectedWorkspacePhotoJobKey: MutableState<String>, selectedProjectName: MutableState<String>, selectedPlanSetId: MutableState<String>, selectedPlanSet: MutableState<String>, selectedProjectId: MutableState<String>, authToken: MutableState<String>, workspaceAssetFiles: MutableState<List<String>>, photoPreviewBitmap: MutableState<Bitmap?>) {
    // The count is raised first so the log entry and the file name use the new number, e.g. the
    // third photo becomes "captured_photo_3.jpg".
    writePhotoCount(photoCount, readPhotoCount(photoCount) + 1)
    writeCapturedPhotoBitmaps(capturedPhotoBitmaps, readCapturedPhotoBitmaps(capturedPhotoBitmaps) + bitmap)
    writePhotos(photos, readPhotos(photos) + ("Captured photo " + readPhotoCount(photoCount)))
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    val photoName = "captured_photo_" + readPhotoCount(photoCount) + ".jpg"
    val photoBytes = out.toByteArray()
    uploadWorkspacePhoto(scope, workspaceAssetStatus, selectedCompany, selectedWorkspacePhotoJobKey, selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, workspaceAssetFiles, photoName, photoBytes)
    writePhotoPreviewBitmap(photoPreviewBitmap, null)
}

fun clearPhotoPreview(photoPreviewBitmap: MutableState<Bitmap?>) {
    writePhotoPreviewBitmap(photoPreviewBitmap, null)
}

fun launchUploadExistingPhoto(uploadExistingPhotoLauncher: ManagedActivityResultLauncher<String, *>) {
    uploadExistingPhotoLauncher.launch("image/*")
}

fun downloadPhotoAction(fileName: String, scope: CoroutineScope, selectedWorkspacePhotoName: MutableState<String>, selectedWorkspacePhotoBitmap: MutableState<Bitmap?>, workspaceAssetStatus: MutableState<String>, selectedCompany: MutableState<String>, selectedWorkspacePhotoJobKey: MutableState<String>, selectedProjectName: MutableState<String>, selectedPlanSetId: MutableState<String>, selectedPlanSet: MutableState<String>, selectedProjectId: MutableState<String>, authToken: MutableState<String>) {
    downloadWorkspacePhoto(scope, selectedWorkspacePhotoName, selectedWorkspacePhotoBitmap, workspaceAssetStatus, selectedCompany, selectedWorkspacePhotoJobKey, selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, fileName)
}

@Composable
fun RowScope.photoNameLabel(fileName: String) {
    Text(cleanWorkspaceDisplayName(fileName))
}

fun navigateAfterPhotoMenu(selectedPlanSetId: MutableState<String>, screen: MutableState<String>) {
    // With a plan set selected, back leads to the viewer menu; otherwise to the workspace list.
    writeScreen(screen, if (readSelectedPlanSetId(selectedPlanSetId).isNotBlank()) "viewer_menu" else "workspace")
}

fun openWorkspaceAssets(screen: MutableState<String>) {
    writeScreen(screen, "workspace_assets")
}

fun loadAssetListFolder(folder: String, scope: CoroutineScope, workspaceAssetStatus: MutableState<String>, selectedCompany: MutableState<String>, selectedProjectName: MutableState<String>, selectedPlanSetId: MutableState<String>, selectedPlanSet: MutableState<String>, selectedProjectId: MutableState<String>, authToken: MutableState<String>, workspaceAssetFiles: MutableState<List<String>>, selectedWorkspacePhotoJobKey: MutableState<String>) {
    loadWorkspaceAssetList(scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, folder)
}

fun openAssetDocument(title: String, folder: String, fileName: String, scope: CoroutineScope, selectedWorkspaceAssetDocument: MutableState<WorkspaceAssetDocument?>, workspaceAssetStatus: MutableState<String>, context: Context, selectedCompany: MutableState<String>, selectedProjectName: MutableState<String>, selectedPlanSetId: MutableState<String>, selectedPlanSet: MutableState<String>, selectedProjectId: MutableState<String>, authToken: MutableState<String>, screen: MutableState<String>) {
    openWorkspaceAssetDocument(scope, selectedWorkspaceAssetDocument, workspaceAssetStatus, context, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, screen, title, folder, fileName)
}

@Composable
fun RowScope.assetNameLabel(fileName: String) {
    Text(cleanWorkspaceDisplayName(fileName))
}

fun navigateToAssetScreen(doc: WorkspaceAssetDocument, screen: MutableState<String>) {
    // Maps a document's folder back to the list screen it was opened from; these route strings
    // must match those the onOpen functions write and the "asset_list:" parser in Greeting reads.
    val destination = when (doc.assetFolder) {
        "EventCalendar" -> "asset_list:Event Calendar:EventCalendar"
        "PunchLists" -> "punch_lists"
        "HomeRunChecklists" -> "asset_list:Home Run Checklist:HomeRunChecklists"
        "ConduitWireSchedules" -> "asset_list:Conduit/Wire Schedule:ConduitWireSchedules"
        "PanelSchedules" -> "asset_list:Panel Schedules:PanelSchedules"
        else -> "workspace_assets"
    }
    writeScreen(screen, destination)
}

fun onRowsUpdated(doc: WorkspaceAssetDocument, selectedWorkspaceAssetDocument: MutableState<WorkspaceAssetDocument?>, updatedRows: List<Pair<String, Boolean>>) {
    // Marks the document as changed and stores the new rows; rawJson stays the same, so the view's
    // local checklist state is kept.
    writeSelectedWorkspaceAssetDocument(selectedWorkspaceAssetDocument, doc.copy(status = "Unsaved changes", checklistRows = updatedRows))
}

fun onSaveRows(doc: WorkspaceAssetDocument, scope: CoroutineScope, workspaceAssetStatus: MutableState<String>, selectedCompany: MutableState<String>, selectedProjectName: MutableState<String>, selectedPlanSetId: MutableState<String>, selectedPlanSet: MutableState<String>, selectedProjectId: MutableState<String>, authToken: MutableState<String>, selectedWorkspaceAssetDocument: MutableState<WorkspaceAssetDocument?>, updatedRows: List<Pair<String, Boolean>>) {
    saveWorkspaceChecklist(scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, selectedWorkspaceAssetDocument, doc, updatedRows)
}

fun backToWorkspaceAssets(screen: MutableState<String>) {
    writeScreen(screen, "workspace_assets")
}

fun backToHome(screen: MutableState<String>) {
    writeScreen(screen, "home")
}

fun closeNotePopup(selectedNoteForPopup: MutableState<PlanNote?>) {
    writeSelectedNoteForPopup(selectedNoteForPopup, null)
}

@Composable
fun noteNumberText(note: PlanNote) {
    Text("Note N" + note.number)
}

@Composable
fun noteBodyText(note: PlanNote) {
    Text(note.text.ifBlank { "No note text." })
}

@Composable
fun notePopupButton(selectedNoteForPopup: MutableState<PlanNote?>) {
    // The remembered lambda captures the state holder, which Greeting keeps for its whole
    // lifetime, so caching it without keys still clears the current note.
    Button(onClick = remember { { writeSelectedNoteForPopup(selectedNoteForPopup, null) } }, content = { Text("Close") })
}

@Composable
private fun RowScope.CalculatorButton(label: String, weight: Float = 1.0f, onClick: () -> Unit) {
    // Buttons share the row width by weight and are 58 dp tall.
    Button(onClick = onClick, modifier = Modifier.weight(weight).height(58.dp)) {
        Text(text = label, fontWeight = FontWeight.Bold)
    }
}

// Button text in the black ink the document view writes with.
@Composable
private fun InkText(text: String) {
    Text(text, color = Color.Black)
}

// Renders a workspace asset document: its heading, status, file name, header rows, and the
// image, table, checklist or plain-text body, depending on the document kind.
@Composable
private fun WorkspaceAssetDocumentView(
    doc: WorkspaceAssetDocument,
    onBack: () -> Unit,
    onChecklistChanged: (List<Pair<String, Boolean>>) -> Unit = {},
    onSaveChecklist: (List<Pair<String, Boolean>>) -> Unit = {}
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).background(Color.White).padding(10.dp)) {
        Button(onClick = onBack) { InkText("Back") }
        // A blank title falls back to the file's last path segment.
        Text(doc.title.ifBlank { doc.fileName.substringAfterLast('/') }, color = Color.Black, fontWeight = FontWeight.Bold)
        Text(doc.status, color = Color.Black)
        Text(doc.fileName, color = Color.DarkGray)
        Spacer(Modifier.height(8.dp))

        for ((k, v) in doc.headerRows) {
            if (v.isNotBlank()) Text("$k: $v", color = Color.Black)
        }
        Spacer(Modifier.height(8.dp))

        // kind is one of the strings buildWorkspaceAssetDocument sets; "pdf", "text" and any other
        // kind fall to the body text branch.
        when (doc.kind) {
            "image" -> {
                val bitmap = doc.bitmap
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = doc.fileName,
                        modifier = Modifier.fillMaxWidth().height(360.dp),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Text("Image could not be loaded.", color = Color.Black)
                }
            }
            "table" -> {
                if (doc.tableHeaders.isNotEmpty()) {
                    Row(
                        Modifier.fillMaxWidth().background(Color(0.82f, 0.82f, 0.82f, 1f)).padding(6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Every header and cell gets weight 1, so the columns share the width
                        // equally.
                        doc.tableHeaders.forEach { h -> Text(h, modifier = Modifier.weight(1f), color = Color.Black, fontWeight = FontWeight.Bold) }
                    }
                }
                // An empty table still shows its header row, with a message under it.
                if (doc.tableRows.isEmpty()) Text("No rows found in this file.", color = Color.Black)
                doc.tableRows.forEachIndexed { ri, row ->
                    Row(
                        Modifier.fillMaxWidth().background(if (ri % 2 == 0) Color(0.96f, 0.96f, 0.96f, 1f) else Color.White).padding(6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Cells beyond the header count are not shown; a row with fewer cells
                        // spreads them over the full width.
                        val cells = if (doc.tableHeaders.isNotEmpty()) row.take(doc.tableHeaders.size) else row
                        cells.forEach { c -> Text(c, modifier = Modifier.weight(1f), color = Color.Black) }
                    }
                }
            }
            "checklist" -> {
                // Local toggles live here and survive recomposition; a different file name or raw
                // JSON, as after a save, resets them to the document's rows.
                val checklistState = remember(doc.fileName, doc.rawJson) { mutableStateOf(doc.checklistRows) }
                Text("Tap items to check or uncheck.", color = Color.DarkGray)
                Spacer(Modifier.height(6.dp))

                if (checklistState.value.isEmpty()) Text("No checklist rows found.", color = Color.Black)
                checklistState.value.forEachIndexed { idx, pair ->
                    val label = pair.first
                    val checked = pair.second
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp)
                            .background(if (checked) Color(0.85f, 0.95f, 0.85f, 1f) else Color(0.94f, 0.94f, 0.94f, 1f))
                            .clickable {
                                // The click uses the label and checked flag of this row as
                                // composed, and rebuilds the list with only that index flipped.
                                val updated = checklistState.value.mapIndexed { i, old ->
                                    if (i == idx) label to !checked else old
                                }
                                checklistState.value = updated
                                // The parent is told at once; Greeting stores the rows in the
                                // selected document with status "Unsaved changes".
                                onChecklistChanged(updated)
                            }
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(if (checked) "☑ " else "☐ ", color = Color.Black)
                        Text(label, color = Color.Black)
                    }
                }

                Spacer(Modifier.height(8.dp))
                // Save sends the local rows, which hold every toggle since the last reset.
                Button(onClick = { onSaveChecklist(checklistState.value) }) {
                    InkText("Save Checklist")
                }
            }
            else -> {
                Text(doc.bodyText.ifBlank { "No preview available." }, color = Color.Black)
            }
        }
    }
}

/**
 * Desktop units between stacked pages in legacy coordinates, added to each page's scaled height in
 * drawOverlays.
 */
private const val DESKTOP_PAGE_GAP = 30.0f
/**
 * Legacy desktop coordinates are PDF units times this factor.
 */
private const val DESKTOP_RENDER_SCALE = 2.0f

/**
 * Lists a folder tree as relative paths; a directory appears with a trailing "/" before its
 * contents, e.g. "overlay_data/" then "overlay_data/notes.json". A folder listFiles can't read
 * gives an empty list.
 */
private fun listFilesRecursive(folder: File, prefix: String = ""): List<String> {
    val files = folder.listFiles() ?: return emptyList()
    val result = mutableListOf<String>()
    for (child in files) {
        if (child.isDirectory) {
            result.add("$prefix${child.name}/")
            result.addAll(listFilesRecursive(child, "$prefix${child.name}/"))
        } else {
            result.add("$prefix${child.name}")
        }
    }
    return result
}

/**
 * A missing or unreadable file reads as "", which every parser treats as having no items.
 */
private fun readFileText(file: File): String {
    return try {
        file.readText()
    } catch (e: Exception) {
        ""
    }
}

/**
 * Absent or JSON null gives null, and so does a value optDouble can't read as a number.
 */
private fun JSONObject.optFloatOrNull(key: String): Float? {
    if (!has(key) || isNull(key)) return null
    val value = optDouble(key, Double.NaN)
    return if (value.isNaN()) null else value.toFloat()
}

/**
 * Absent, null, negative or unreadable values give null; optInt truncates decimals, e.g. 2.7 gives
 * 2.
 */
private fun JSONObject.optIntOrNull(key: String): Int? {
    if (!has(key) || isNull(key)) return null
    val value = optInt(key, -1)
    return if (value >= 0) value else null
}

/**
 * The page index stored inside a point object under "page_index".
 */
private fun pdfPageIndexFrom(point: JSONObject?): Int? = point?.optIntOrNull("page_index")

private fun pdfXFrom(point: JSONObject?): Float? = point?.optFloatOrNull("pdf_x")

private fun pdfYFrom(point: JSONObject?): Float? = point?.optFloatOrNull("pdf_y")

/**
 * null when the array is missing or has no object at that index.
 */
private fun pdfPointAt(array: JSONArray?, index: Int): JSONObject? = array?.optJSONObject(index)

/**
 * Accepts a bare [r, g, b, a] array or an object whose "colors" list holds such arrays, taking the
 * first. Missing components come from the fallback, e.g. [0, 1, 0] with an opaque fallback gives
 * opaque green; anything else gives the fallback.
 */
private fun colorFromJson(value: Any?, fallback: PlanColor = PlanColor(1f, 0f, 0f, 1f)): PlanColor {
    return try {
        val colors = when (value) {
            is JSONArray -> value
            is JSONObject -> value.optJSONArray("colors")?.optJSONArray(0)
            else -> null
        } ?: return fallback
        PlanColor(
            colors.optDouble(0, fallback.r.toDouble()).toFloat(),
            colors.optDouble(1, fallback.g.toDouble()).toFloat(),
            colors.optDouble(2, fallback.b.toDouble()).toFloat(),
            colors.optDouble(3, fallback.a.toDouble()).toFloat()
        )
    } catch (e: Exception) {
        fallback
    }
}

/**
 * A second colour exists only in the object form with at least two "colors" entries; its missing
 * components default to opaque blue.
 */
private fun secondColorFromJson(value: Any?): PlanColor? {
    return try {
        val obj = value as? JSONObject ?: return null
        val colors = obj.optJSONArray("colors") ?: return null
        if (colors.length() < 2) return null
        colorFromJson(colors.optJSONArray(1), PlanColor(0f, 0f, 1f, 1f))
    } catch (e: Exception) {
        null
    }
}

private fun PlanColor.toComposeColor(): Color = Color(r, g, b, a)

/**
 * Rounds to whole feet, ties to the even neighbour, e.g. 12.4 gives "-12'-" and 13.5 gives
 * "-14'-"; zero or negative lengths give no label.
 */
private fun formatFeetLabel(lengthFeet: Double): String {
    if (lengthFeet <= 0.0) return ""
    return "-${round(lengthFeet).toInt()}'-"
}

/**
 * Reads mobile_plan_set_meta.json from the plan set folder; a missing or malformed file gives
 * default meta.
 */
private fun readLocalPlanSetMeta(folder: File): LocalPlanSetMeta {
    return try {
        val file = folder.resolve("mobile_plan_set_meta.json")
        if (!file.exists()) return LocalPlanSetMeta()
        val json = JSONObject(file.readText())
        LocalPlanSetMeta(
            planSetId = json.optString("plan_set_id", ""),
            company = json.optString("company", ""),
            downloadedVersion = json.optString("downloaded_version", ""),
            downloadedAt = json.optLong("downloaded_at", 0L),
            pdfPath = json.optString("pdf_path", "")
        )
    } catch (e: Exception) {
        LocalPlanSetMeta()
    }
}

/**
 * Writes the same five keys readLocalPlanSetMeta reads, creating the folder first; errors are
 * ignored.
 */
fun writeLocalPlanSetMeta(folder: File, meta: LocalPlanSetMeta) {
    try {
        folder.mkdirs()
        val json = JSONObject()
            .put("plan_set_id", meta.planSetId)
            .put("company", meta.company)
            .put("downloaded_version", meta.downloadedVersion)
            .put("downloaded_at", meta.downloadedAt)
            .put("pdf_path", meta.pdfPath)
        folder.resolve("mobile_plan_set_meta.json").writeText(json.toString(2))
    } catch (e: Exception) {
    }
}

/**
 * Builds an id for a line from its prefix, kind, pages, rounded endpoints and label, preferring
 * PDF coordinates value by value. onPlanTap and completedLine build it the same way, so a tapped
 * mark matches the line drawn. e.g. a conduit on page 0 from (100.4, 200.6) to (300, 200) labelled
 * "3/4" gives "conduit|conduit|0|100|201|0|300|200|3/4".
 */
internal fun stableWorkItemId(prefix: String, line: PlanLineItem): String {
    // A line without any page uses −1.
    val page1 = line.pdfPageIndex1 ?: line.pdfPageIndex ?: -1
    val page2 = line.pdfPageIndex2 ?: line.pdfPageIndex ?: -1
    val x1 = line.pdfX1 ?: line.x1
    val y1 = line.pdfY1 ?: line.y1
    val x2 = line.pdfX2 ?: line.x2
    val y2 = line.pdfY2 ?: line.y2
    return listOf(
        prefix,
        line.kind,
        page1,
        x1.roundToInt(),
        y1.roundToInt(),
        page2,
        x2.roundToInt(),
        y2.roundToInt(),
        line.label
    ).joinToString("|")
}

/**
 * Workspace metadata files end in or start with "_server_asset" and are hidden from asset lists;
 * only the base name is checked, ignoring case.
 */
private fun isHiddenWorkspaceMetaFile(name: String): Boolean {
    val base = name.substringAfterLast('/').lowercase(Locale.US)
    return base == "_server_asset.json" ||
        base.endsWith("_server_asset.json") ||
        base.startsWith("_server_asset")
}

/**
 * Drops metadata files and directory entries; for the "Photos" asset it also keeps only .jpg,
 * .jpeg, .png and .webp names.
 */
private fun cleanWorkspaceAssetFiles(files: List<String>, assetName: String): List<String> {
    return files
        .filterNot(::isHiddenWorkspaceMetaFile)
        .filterNot { it.lowercase(Locale.US).endsWith("/") }
        .filter { entry ->
            if (assetName != "Photos") return@filter true
            val lower = entry.lowercase(Locale.US)
            lower.endsWith(".jpg") ||
                lower.endsWith(".jpeg") ||
                lower.endsWith(".png") ||
                lower.endsWith(".webp")
        }
}

/**
 * Returns the first key whose trimmed value is not blank; optString turns numbers and booleans
 * into text, so those count too. Returns "" when none match.
 */
fun JSONObject.firstString(vararg keys: String): String {
    for (key in keys) {
        val value = optString(key, "").trim()
        if (value.isNotBlank()) return value
    }
    return ""
}

/**
 * Strips folders after either kind of slash and one known extension, ignoring case, e.g.
 * "PunchLists/Level 2.JSON" gives "Level 2".
 */
private fun cleanWorkspaceDisplayName(value: String): String {
    return value
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .trim()
        .replace(Regex("""(?i)\.(json|pdf|jpg|jpeg|png|webp|txt)$"""), "")
        .trim()
}

private fun workspaceAssetTitleFromJson(title: String, json: JSONObject, fileName: String): String {
    // Name keys are tried in order; a file with none uses the file name, and a blank file name the
    // caller's title.
    val saved = json.firstString("panel_name", "name", "title", "list_name", "schedule_name", "rfi_name", "event_title")
    return cleanWorkspaceDisplayName(saved.ifBlank { fileName }.ifBlank { title })
}

private fun writeFractionStoredValue(fractionStoredValue: MutableState<Double?>, value: Double?) { fractionStoredValue.value = value }

private fun readFractionPendingOperation(fractionPendingOperation: MutableState<String?>): String? = fractionPendingOperation.value

private fun writeFractionPendingOperation(fractionPendingOperation: MutableState<String?>, value: String?) { fractionPendingOperation.value = value }

private fun readFractionFreshEntry(fractionFreshEntry: MutableState<Boolean>): Boolean = fractionFreshEntry.value

private fun writeFractionFreshEntry(fractionFreshEntry: MutableState<Boolean>, value: Boolean) { fractionFreshEntry.value = value }

private fun readFractionCalculatorStatus(fractionCalculatorStatus: MutableState<String>): String = fractionCalculatorStatus.value

private fun writeFractionCalculatorStatus(fractionCalculatorStatus: MutableState<String>, value: String) { fractionCalculatorStatus.value = value }

private fun readFieldKnowledgeSearch(fieldKnowledgeSearch: MutableState<String>): String = fieldKnowledgeSearch.value

private fun writeFieldKnowledgeSearch(fieldKnowledgeSearch: MutableState<String>, value: String) { fieldKnowledgeSearch.value = value }

private fun readFieldKnowledgeSelectedTitle(fieldKnowledgeSelectedTitle: MutableState<String>): String = fieldKnowledgeSelectedTitle.value

private fun writeFieldKnowledgeSelectedTitle(fieldKnowledgeSelectedTitle: MutableState<String>, value: String) { fieldKnowledgeSelectedTitle.value = value }

private fun readFieldKnowledgeRequestTitle(fieldKnowledgeRequestTitle: MutableState<String>): String = fieldKnowledgeRequestTitle.value

private fun writeFieldKnowledgeRequestTitle(fieldKnowledgeRequestTitle: MutableState<String>, value: String) { fieldKnowledgeRequestTitle.value = value }

private fun readFieldKnowledgeRequestBody(fieldKnowledgeRequestBody: MutableState<String>): String = fieldKnowledgeRequestBody.value

private fun writeFieldKnowledgeRequestBody(fieldKnowledgeRequestBody: MutableState<String>, value: String) { fieldKnowledgeRequestBody.value = value }

private fun readFieldKnowledgeStatus(fieldKnowledgeStatus: MutableState<String>): String = fieldKnowledgeStatus.value

private fun writeFieldKnowledgeStatus(fieldKnowledgeStatus: MutableState<String>, value: String) { fieldKnowledgeStatus.value = value }

private fun readWorkspaceAssetStatus(workspaceAssetStatus: MutableState<String>): String = workspaceAssetStatus.value

private fun writeWorkspaceAssetStatus(workspaceAssetStatus: MutableState<String>, value: String) { workspaceAssetStatus.value = value }

private fun readWorkspaceAssetFiles(workspaceAssetFiles: MutableState<List<String>>): List<String> = workspaceAssetFiles.value

private fun writeWorkspaceAssetFiles(workspaceAssetFiles: MutableState<List<String>>, value: List<String>) { workspaceAssetFiles.value = value }

private fun readSelectedWorkspacePhotoName(selectedWorkspacePhotoName: MutableState<String>): String = selectedWorkspacePhotoName.value

private fun writeSelectedWorkspacePhotoName(selectedWorkspacePhotoName: MutableState<String>, value: String) { selectedWorkspacePhotoName.value = value }

private fun readSelectedWorkspacePhotoBitmap(selectedWorkspacePhotoBitmap: MutableState<Bitmap?>): Bitmap? = selectedWorkspacePhotoBitmap.value

private fun writeSelectedWorkspacePhotoBitmap(selectedWorkspacePhotoBitmap: MutableState<Bitmap?>, value: Bitmap?) { selectedWorkspacePhotoBitmap.value = value }

internal fun readSelectedWorkspacePhotoJobKey(selectedWorkspacePhotoJobKey: MutableState<String>): String = selectedWorkspacePhotoJobKey.value

private fun writeSelectedWorkspacePhotoJobKey(selectedWorkspacePhotoJobKey: MutableState<String>, value: String) { selectedWorkspacePhotoJobKey.value = value }

private fun readSelectedWorkspaceAssetDocument(selectedWorkspaceAssetDocument: MutableState<WorkspaceAssetDocument?>): WorkspaceAssetDocument? = selectedWorkspaceAssetDocument.value

private fun writeSelectedWorkspaceAssetDocument(selectedWorkspaceAssetDocument: MutableState<WorkspaceAssetDocument?>, value: WorkspaceAssetDocument?) { selectedWorkspaceAssetDocument.value = value }

private fun readPlanNotes(planNotes: MutableState<List<PlanNote>>): List<PlanNote> = planNotes.value

private fun writePlanNotes(planNotes: MutableState<List<PlanNote>>, value: List<PlanNote>) { planNotes.value = value }

private fun readPlanTextItems(planTextItems: MutableState<List<PlanTextItem>>): List<PlanTextItem> = planTextItems.value

private fun writePlanTextItems(planTextItems: MutableState<List<PlanTextItem>>, value: List<PlanTextItem>) { planTextItems.value = value }

private fun readPlanBoxes(planBoxes: MutableState<List<PlanBoxItem>>): List<PlanBoxItem> = planBoxes.value

private fun writePlanBoxes(planBoxes: MutableState<List<PlanBoxItem>>, value: List<PlanBoxItem>) { planBoxes.value = value }

private fun readPlanConduits(planConduits: MutableState<List<PlanLineItem>>): List<PlanLineItem> = planConduits.value

private fun writePlanConduits(planConduits: MutableState<List<PlanLineItem>>, value: List<PlanLineItem>) { planConduits.value = value }

private fun readPlanDrawingLines(planDrawingLines: MutableState<List<PlanLineItem>>): List<PlanLineItem> = planDrawingLines.value

private fun writePlanDrawingLines(planDrawingLines: MutableState<List<PlanLineItem>>, value: List<PlanLineItem>) { planDrawingLines.value = value }

private fun readPlanHighlights(planHighlights: MutableState<List<PlanHighlightItem>>): List<PlanHighlightItem> = planHighlights.value

private fun writePlanHighlights(planHighlights: MutableState<List<PlanHighlightItem>>, value: List<PlanHighlightItem>) { planHighlights.value = value }

private fun readPlanSymbols(planSymbols: MutableState<List<PlanSymbolItem>>): List<PlanSymbolItem> = planSymbols.value

private fun writePlanSymbols(planSymbols: MutableState<List<PlanSymbolItem>>, value: List<PlanSymbolItem>) { planSymbols.value = value }

private fun readPlanScaleLines(planScaleLines: MutableState<List<PlanLineItem>>): List<PlanLineItem> = planScaleLines.value

private fun writePlanScaleLines(planScaleLines: MutableState<List<PlanLineItem>>, value: List<PlanLineItem>) { planScaleLines.value = value }

private fun readPlanJumps(planJumps: MutableState<List<PlanJumpItem>>): List<PlanJumpItem> = planJumps.value

private fun writePlanJumps(planJumps: MutableState<List<PlanJumpItem>>, value: List<PlanJumpItem>) { planJumps.value = value }

private fun readPhotoCount(photoCount: MutableState<Int>): Int = photoCount.value

private fun writePhotoCount(photoCount: MutableState<Int>, value: Int) { photoCount.value = value }

private fun readPhotos(photos: MutableState<List<String>>): List<String> = photos.value

private fun writePhotos(photos: MutableState<List<String>>, value: List<String>) { photos.value = value }

private fun readPhotoPreviewBitmap(photoPreviewBitmap: MutableState<Bitmap?>): Bitmap? = photoPreviewBitmap.value

private fun writePhotoPreviewBitmap(photoPreviewBitmap: MutableState<Bitmap?>, value: Bitmap?) { photoPreviewBitmap.value = value }

private fun readCapturedPhotoBitmaps(capturedPhotoBitmaps: MutableState<List<Bitmap>>): List<Bitmap> = capturedPhotoBitmaps.value

private fun writeCapturedPhotoBitmaps(capturedPhotoBitmaps: MutableState<List<Bitmap>>, value: List<Bitmap>) { capturedPhotoBitmaps.value = value }

private fun readSelectedExistingPhotoName(selectedExistingPhotoName: MutableState<String>): String = selectedExistingPhotoName.value

private fun writeSelectedExistingPhotoName(selectedExistingPhotoName: MutableState<String>, value: String) { selectedExistingPhotoName.value = value }

private fun readCreateProfileName(createProfileName: MutableState<String>): String = createProfileName.value

private fun writeCreateProfileName(createProfileName: MutableState<String>, value: String) { createProfileName.value = value }

private fun readCreateProfileEmail(createProfileEmail: MutableState<String>): String = createProfileEmail.value

private fun writeCreateProfileEmail(createProfileEmail: MutableState<String>, value: String) { createProfileEmail.value = value }

private fun readCreateProfilePassword(createProfilePassword: MutableState<String>): String = createProfilePassword.value

private fun writeCreateProfilePassword(createProfilePassword: MutableState<String>, value: String) { createProfilePassword.value = value }

private fun readCreateProfileStatus(createProfileStatus: MutableState<String>): String = createProfileStatus.value

private fun writeCreateProfileStatus(createProfileStatus: MutableState<String>, value: String) { createProfileStatus.value = value }

/**
 * Editing needs both a role of owner, manager or planner and a license other than free or viewer,
 * compared without case, e.g. role "Manager" with license "pro" passes, while license "Free"
 * fails.
 */
internal fun hasEditPermission(currentEmployeeRole: MutableState<String>, currentLicenseType: MutableState<String>): Boolean {
    val roleAllowsEditing = readCurrentEmployeeRole(currentEmployeeRole).lowercase(Locale.US) in setOf("owner", "manager", "planner")
    val licenseAllowsEditing = readCurrentLicenseType(currentLicenseType).lowercase(Locale.US) !in setOf("free", "viewer")

    return roleAllowsEditing && licenseAllowsEditing
}

/**
 * Any license other than free or viewer counts as Pro, an empty one included.
 */
internal fun hasProAccess(currentLicenseType: MutableState<String>): Boolean =
    readCurrentLicenseType(currentLicenseType).lowercase(Locale.US) !in setOf("free", "viewer")

/**
 * Editing is usable only with permission, Pro access and the editing switch on.
 */
private fun canUseMobileEditing(currentEmployeeRole: MutableState<String>, currentLicenseType: MutableState<String>, mobileEditingEnabled: MutableState<Boolean>): Boolean =
    hasEditPermission(currentEmployeeRole, currentLicenseType) && hasProAccess(currentLicenseType) && readMobileEditingEnabled(mobileEditingEnabled)

/**
 * Candidate job keys in the listed order, trimmed, with blanks and duplicates dropped, e.g.
 * project name "Tower", plan set id "ps1", plan set "Tower" and a blank project id give ["Tower",
 * "ps1", "Current Job"].
 */
internal fun workspaceJobAliases(selectedProjectName: MutableState<String>, selectedPlanSetId: MutableState<String>, selectedPlanSet: MutableState<String>, selectedProjectId: MutableState<String>): List<String> =
    listOf(readSelectedProjectName(selectedProjectName), readSelectedPlanSetId(selectedPlanSetId), readSelectedPlanSet(selectedPlanSet), readSelectedProjectId(selectedProjectId), "Current Job")
        .map { value -> value.trim() }
        .filter { value -> value.isNotBlank() }
        .distinct()

/**
 * Resets every markup list, shows one "New Layer", and clears completed marks and the note popup,
 * the same values Greeting starts with.
 */
private fun clearPlanData(
    planNotes: MutableState<List<PlanNote>>,
    planTextItems: MutableState<List<PlanTextItem>>,
    planBoxes: MutableState<List<PlanBoxItem>>,
    planConduits: MutableState<List<PlanLineItem>>,
    planDrawingLines: MutableState<List<PlanLineItem>>,
    planHighlights: MutableState<List<PlanHighlightItem>>,
    planSymbols: MutableState<List<PlanSymbolItem>>,
    planScaleLines: MutableState<List<PlanLineItem>>,
    planJumps: MutableState<List<PlanJumpItem>>,
    planLayers: MutableState<List<String>>,
    visiblePlanLayers: MutableState<List<String>>,
    externalOverlays: MutableState<List<PlanExternalOverlay>>,
    completedWorkItemIds: MutableState<Set<String>>,
    selectedNoteForPopup: MutableState<PlanNote?>
) {
    writePlanNotes(planNotes, emptyList())
    writePlanTextItems(planTextItems, emptyList())
    writePlanBoxes(planBoxes, emptyList())
    writePlanConduits(planConduits, emptyList())
    writePlanDrawingLines(planDrawingLines, emptyList())
    writePlanHighlights(planHighlights, emptyList())
    writePlanSymbols(planSymbols, emptyList())
    writePlanScaleLines(planScaleLines, emptyList())
    writePlanJumps(planJumps, emptyList())
    writePlanLayers(planLayers, listOf("New Layer"))
    writeVisiblePlanLayers(visiblePlanLayers, listOf("New Layer"))
    writeExternalOverlays(externalOverlays, emptyList())
    writeCompletedWorkItemIds(completedWorkItemIds, emptySet())
    writeSelectedNoteForPopup(selectedNoteForPopup, null)
}

// Starts a background load of projects and plan sets and copies the results into the screen state.
private fun loadPlanSets(scope: CoroutineScope,
    screen: MutableState<String>,
    projectStatus: MutableState<String>,
    planSetStatus: MutableState<String>,
    authToken: MutableState<String>,
    selectedCompany: MutableState<String>,
    projects: MutableState<List<MobileProject>>,
    selectedProjectId: MutableState<String>,
    selectedProjectName: MutableState<String>,
    planSetNames: MutableState<List<String>>,
    planSetIds: MutableState<List<String>>,
    planSetVersions: MutableState<List<String>>,
    planSetLastEditBy: MutableState<List<String>>,
    planSetLastEditTime: MutableState<List<String>>) {
    // The workspace screen opens at once with loading messages, and the results fill it when the
    // background load ends.
    writeScreen(screen, "workspace")
    writeProjectStatus(projectStatus, "Projects: Loading...")
    writePlanSetStatus(planSetStatus, "Plan sets: Loading...")

    scope.launch {
        val result = withContext(Dispatchers.IO) {
            // result.first names the shape: "PROJECTS" carries the project list in second; any
            // other value leads to the legacy listing and keeps third as a message.
            loadPlanSetResult(authToken.value, selectedCompany.value)
        }

        when (result.first) {
            "PROJECTS" -> {
                writeProjects(projects, result.second)
                projectStatus.value = "Projects loaded: ${projects.value.size}"
                val list = projects.value
                // The first project is selected only when none is selected yet.
                if (selectedProjectId.value.isBlank() && selectedProjectName.value.isBlank() && list.isNotEmpty()) {
                    val first = list.first()
                    selectedProjectId.value = first.projectId
                    selectedProjectName.value = first.projectName
                }
                // Plan files are those tied to a plan set, or typed as a plan set or PDF.
                val allPlanFiles = projects.value.flatMap { project ->
                    project.files.filter { file ->
                        file.planSetId.isNotBlank() ||
                            file.fileType.lowercase(Locale.US) in listOf("plan_set", "planset", "pdf")
                    }
                }
                // Names, ids, versions and edit details are parallel lists, matched by index.
                planSetNames.value = allPlanFiles.map { it.name }
                // A file without a plan set id is addressed by its file id, the same rule
                // onProjectSelected and the workspace buttons use.
                planSetIds.value = allPlanFiles.map { file -> file.planSetId.ifBlank { file.fileId } }
                planSetVersions.value = allPlanFiles.map { it.version }
                planSetLastEditBy.value = allPlanFiles.map { it.lastEditBy }
                planSetLastEditTime.value = allPlanFiles.map { it.lastEditTime }
                planSetStatus.value = "Project files loaded: ${allPlanFiles.size}"
            }
            else -> {
                // Fall back to the older plan-set listing and wrap it as one pseudo project.
                val legacy = withContext(Dispatchers.IO) {
                    // The legacy result is five parallel lists by index: names, ids, versions,
                    // editors and edit times.
                    loadLegacyPlanSets(authToken.value, selectedCompany.value)
                }
                planSetNames.value = legacy[0]
                planSetIds.value = legacy[1]
                planSetVersions.value = legacy[2]
                planSetLastEditBy.value = legacy[3]
                planSetLastEditTime.value = legacy[4]
                // The legacy sets become one project named "Legacy Plan Sets" with a blank id, so
                // the workspace shows them under one project button.
                writeProjects(projects, if (planSetNames.value.isNotEmpty()) {
                    // getOrElse covers shorter lists; each id serves as both file id and plan set
                    // id.
                    listOf(MobileProject("", "Legacy Plan Sets", planSetNames.value.indices.map { index ->
                        MobileProjectFile(
                            planSetIds.value.getOrElse(index) { "" },
                            planSetIds.value.getOrElse(index) { "" },
                            planSetNames.value[index],
                            "plan_set",
                            planSetVersions.value.getOrElse(index) { "" },
                            planSetLastEditBy.value.getOrElse(index) { "" },
                            planSetLastEditTime.value.getOrElse(index) { "" },
                        )
                    }))
                } else {
                    emptyList()
                })
                projectStatus.value = if (projects.value.isNotEmpty()) {
                    "Using legacy plan-set compatibility."
                } else {
                    // With no legacy plan sets either, the first call's message is shown.
                    result.third
                }
                planSetStatus.value = "Plan sets loaded: ${planSetNames.value.size}"
            }
        }
    }
}

// The functions below start a plan set download, create a local mobile profile, send a field
// knowledge event, and load a workspace asset list.

private fun downloadSelectedPlanSet(
    scope: CoroutineScope,
    downloadStatus: MutableState<String>,
    context: Context,
    selectedPlanSetId: MutableState<String>,
    selectedCompany: MutableState<String>,
    authToken: MutableState<String>,
    selectedPlanVersion: MutableState<String>,
    localPlanMeta: MutableState<LocalPlanSetMeta?>,
    planOutOfDateMessage: MutableState<String>,
    extractedFiles: MutableState<List<String>>,
    overlayStatus: MutableState<String>,
    selectedPdfPath: MutableState<String>,
    planNotes: MutableState<List<PlanNote>>,
    planTextItems: MutableState<List<PlanTextItem>>,
    planBoxes: MutableState<List<PlanBoxItem>>,
    planConduits: MutableState<List<PlanLineItem>>,
    planDrawingLines: MutableState<List<PlanLineItem>>,
    planHighlights: MutableState<List<PlanHighlightItem>>,
    planSymbols: MutableState<List<PlanSymbolItem>>,
    planScaleLines: MutableState<List<PlanLineItem>>,
    planJumps: MutableState<List<PlanJumpItem>>,
    planLayers: MutableState<List<String>>,
    visiblePlanLayers: MutableState<List<String>>,
    externalOverlays: MutableState<List<PlanExternalOverlay>>
) {
    // The downloading text shows until applyDownloadResult writes the result's status.
    writeDownloadStatus(downloadStatus, "Downloading...")

    scope.launch {
        val result = withContext(Dispatchers.IO) {
            downloadSelectedPlanSetResult(
                context = context,
                selectedPlanSetId = selectedPlanSetId,
                selectedCompany = selectedCompany,
                authToken = authToken,
                selectedPlanVersion = selectedPlanVersion,
                localPlanMeta = localPlanMeta,
                planOutOfDateMessage = planOutOfDateMessage
            )
        }

        // Runs after withContext returns, so all state is written from the composition's
        // dispatcher.
        applyDownloadResult(
            downloadStatus = downloadStatus,
            extractedFiles = extractedFiles,
            overlayStatus = overlayStatus,
            selectedPdfPath = selectedPdfPath,
            planNotes = planNotes,
            planTextItems = planTextItems,
            planBoxes = planBoxes,
            planConduits = planConduits,
            planDrawingLines = planDrawingLines,
            planHighlights = planHighlights,
            planSymbols = planSymbols,
            planScaleLines = planScaleLines,
            planJumps = planJumps,
            planLayers = planLayers,
            visiblePlanLayers = visiblePlanLayers,
            externalOverlays = externalOverlays,
            result = result
        )
    }
}

private fun createMobileProfile(
    createProfileEmail: MutableState<String>,
    createProfilePassword: MutableState<String>,
    createProfileStatus: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    currentEmployeeRole: MutableState<String>,
    currentLicenseType: MutableState<String>,
    selectedCompany: MutableState<String>,
    authToken: MutableState<String>,
    isLoggedIn: MutableState<Boolean>,
    createProfileName: MutableState<String>,
    status: MutableState<String>,
    screen: MutableState<String>
) {
    // The name is used as typed; email and password are trimmed, and both are required.
    val name = readCreateProfileName(createProfileName)
    val profileEmail = readCreateProfileEmail(createProfileEmail).trim()
    val profilePassword = readCreateProfilePassword(createProfilePassword).trim()

    if (profileEmail.isBlank() || profilePassword.isBlank()) {
        writeCreateProfileStatus(createProfileStatus, "Email and password are required.")
        return
    }

    // The profile fills the login fields and logs in locally as a free viewer of a "Personal"
    // company with no auth token.
    writeEmail(email, profileEmail)
    writePassword(password, profilePassword)
    writeAuthToken(authToken, "")
    writeSelectedCompany(selectedCompany, "Personal")
    writeCurrentEmployeeRole(currentEmployeeRole, "viewer")
    writeCurrentLicenseType(currentLicenseType, "free")
    // Marking the session logged in shows the logged-in home buttons even though no token was
    // issued.
    writeLoggedIn(isLoggedIn, true)
    writeStatus(
        status,
        "Account: Local Free Profile\n" +
            "Name: ${name.ifBlank { profileEmail }}\n" +
            "Email: $profileEmail\n" +
            "License: free\n" +
            "Workspace: Not connected"
    )
    writeCreateProfileStatus(
        createProfileStatus,
        "Profile created locally. Workspace access still requires company login."
    )
    writeScreen(screen, "home")
}

private fun sendFieldKnowledgeEvent(
    scope: CoroutineScope,
    selectedCompany: MutableState<String>,
    email: MutableState<String>,
    authToken: MutableState<String>,
    fieldKnowledgeStatus: MutableState<String>,
    eventType: String,
    payload: JSONObject
) {
    // Sends the event off the main thread and reports whether sendFieldKnowledgeEventOk returned
    // true.
    scope.launch {
        val success = withContext(Dispatchers.IO) {
            sendFieldKnowledgeEventOk(
                event = eventType,
                payload = payload,
                selectedCompanyState = selectedCompany,
                emailState = email,
                authTokenState = authToken
            )
        }

        writeFieldKnowledgeStatus(
            fieldKnowledgeStatus,
            if (success) {
                "Field Knowledge event saved to server."
            } else {
                "Server unreachable; event not saved."
            }
        )
    }
}

/**
 * Loads the file list for one asset folder and shows its count. A successful result reads
 * "OK|<project key>|<field>|<newline-separated files>"; anything else has a leading "FAIL|"
 * removed, is shown, and clears the list.
 */
private fun loadWorkspaceAssetList(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    assetName: String
) {
    // The status names the folder until the result replaces it.
    writeWorkspaceAssetStatus(workspaceAssetStatus, "Loading $assetName...")

    scope.launch {
        val result = withContext(Dispatchers.IO) {
            loadWorkspaceAssetResult(
                assetName = assetName,
                selectedCompany = selectedCompany,
                selectedProjectName = selectedProjectName,
                selectedPlanSetId = selectedPlanSetId,
                selectedPlanSet = selectedPlanSet,
                selectedProjectId = selectedProjectId,
                authToken = authToken
            )
        }

        if (result.startsWith("OK|")) {
            // limit = 4 keeps the file list in one piece even if names contain "|"; the third
            // field is not read here.
            val parts = result.split("|", limit = 4)
            val matchedJob = parts.getOrElse(1) { "" }
            val files = cleanWorkspaceAssetFiles(
                files = parts.getOrElse(3) { "" }.lines().filter { it.isNotBlank() },
                assetName = assetName
            )
            writeWorkspaceAssetFiles(workspaceAssetFiles, files)
            // The photo project key is kept for the photo upload and download calls.
            if (assetName == "Photos") {
                writeSelectedWorkspacePhotoJobKey(selectedWorkspacePhotoJobKey, matchedJob)
            }
            writeWorkspaceAssetStatus(
                workspaceAssetStatus,
                "$assetName files: ${readWorkspaceAssetFiles(workspaceAssetFiles).size}" +
                    if (matchedJob.isNotBlank()) "\nProject key: $matchedJob" else ""
            )
        } else {
            writeWorkspaceAssetStatus(workspaceAssetStatus, result.removePrefix("FAIL|"))
            writeWorkspaceAssetFiles(workspaceAssetFiles, emptyList())
        }
    }
}

/**
 * Packs one file into an in-memory zip. The entry name loses any folder part and has spaces turned
 * into underscores, e.g. "site/IMG 1.jpg" becomes "IMG_1.jpg"; a blank name becomes a timestamped
 * photo name.
 */
internal fun makeSingleFileZip(fileName: String, bytes: ByteArray): ByteArray {
    val output = ByteArrayOutputStream()
    ZipOutputStream(output).use { zip ->
        val safeName = (fileName.ifBlank { "photo_${System.currentTimeMillis()}.jpg" })
            .substringAfterLast("/")
            .substringAfterLast("\\")
            .replace(" ", "_")

        zip.putNextEntry(ZipEntry(safeName))
        zip.write(bytes)
        zip.closeEntry()
    }
    // The bytes are read after use{} has closed the zip stream, which writes its central
    // directory.
    return output.toByteArray()
}

/**
 * Uploads bytes off the main thread, shows the result message, and on success reloads the Photos
 * list so the new file appears.
 */
private fun uploadWorkspacePhoto(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    fileName: String,
    bytes: ByteArray
) {
    // The status reads "Uploading photo..." until the result arrives.
    writeWorkspaceAssetStatus(workspaceAssetStatus, "Uploading photo...")

    scope.launch {
        val result = withContext(Dispatchers.IO) {
            uploadWorkspacePhotoResult(
                fileName = fileName,
                bytes = bytes,
                selectedCompanyState = selectedCompany,
                selectedWorkspacePhotoJobKeyState = selectedWorkspacePhotoJobKey,
                selectedProjectNameState = selectedProjectName,
                selectedPlanSetIdState = selectedPlanSetId,
                selectedPlanSetState = selectedPlanSet,
                selectedProjectIdState = selectedProjectId,
                authTokenState = authToken
            )
        }

        // The result has the form "STATUS|message"; show the message when there is one.
        writeWorkspaceAssetStatus(workspaceAssetStatus, result.split("|").getOrElse(1) { result })

        if (result.startsWith("OK|")) {
            loadWorkspaceAssetList(
                scope = scope,
                workspaceAssetStatus = workspaceAssetStatus,
                selectedCompany = selectedCompany,
                selectedProjectName = selectedProjectName,
                selectedPlanSetId = selectedPlanSetId,
                selectedPlanSet = selectedPlanSet,
                selectedProjectId = selectedProjectId,
                authToken = authToken,
                workspaceAssetFiles = workspaceAssetFiles,
                selectedWorkspacePhotoJobKey = selectedWorkspacePhotoJobKey,
                assetName = "Photos"
            )
        }
    }
}

private fun downloadWorkspacePhoto(
    scope: CoroutineScope,
    selectedWorkspacePhotoName: MutableState<String>,
    selectedWorkspacePhotoBitmap: MutableState<Bitmap?>,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    fileName: String
) {
    // The old bitmap is cleared first so the previous photo is not shown under the new name while
    // loading.
    writeSelectedWorkspacePhotoName(selectedWorkspacePhotoName, fileName)
    writeSelectedWorkspacePhotoBitmap(selectedWorkspacePhotoBitmap, null)
    writeWorkspaceAssetStatus(workspaceAssetStatus, "Opening photo...")

    scope.launch {
        val result = withContext(Dispatchers.IO) {
            downloadWorkspacePhotoRequest(
                fileName = fileName,
                selectedCompany = selectedCompany,
                selectedWorkspacePhotoJobKey = selectedWorkspacePhotoJobKey,
                selectedProjectName = selectedProjectName,
                selectedPlanSetId = selectedPlanSetId,
                selectedPlanSet = selectedPlanSet,
                selectedProjectId = selectedProjectId,
                authToken = authToken
            )
        }

        writeWorkspaceAssetStatus(workspaceAssetStatus, result.status)
        // The bitmap replaces the blank one; a null bitmap leaves no photo shown.
        writeSelectedWorkspacePhotoBitmap(selectedWorkspacePhotoBitmap, result.bitmap)
    }
}

private fun openWorkspaceAssetDocument(
    scope: CoroutineScope,
    selectedWorkspaceAssetDocument: MutableState<WorkspaceAssetDocument?>,
    workspaceAssetStatus: MutableState<String>,
    context: Context,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    screen: MutableState<String>,
    title: String,
    assetFolder: String,
    fileName: String
) {
    // A placeholder document shows "Opening..." at once, and the loaded one replaces it.
    writeSelectedWorkspaceAssetDocument(
        selectedWorkspaceAssetDocument,
        WorkspaceAssetDocument(
            title = title,
            assetFolder = assetFolder,
            fileName = fileName,
            status = "Opening..."
        )
    )
    writeWorkspaceAssetStatus(workspaceAssetStatus, "Opening ${fileName.substringAfterLast('/')}...")

    scope.launch {
        val result = withContext(Dispatchers.IO) {
            openWorkspaceAssetDocumentResult(
                assetFolder = assetFolder,
                fileName = fileName,
                context = context,
                title = title,
                selectedCompanyState = selectedCompany,
                selectedProjectNameState = selectedProjectName,
                selectedPlanSetIdState = selectedPlanSetId,
                selectedPlanSetState = selectedPlanSet,
                selectedProjectIdState = selectedProjectId,
                authTokenState = authToken
            )
        }

        writeSelectedWorkspaceAssetDocument(selectedWorkspaceAssetDocument, result)
        writeWorkspaceAssetStatus(workspaceAssetStatus, result.status)

        // The screen switches once the document, or its failure text, is ready.
        writeScreen(screen, "workspace_asset_detail")
    }
}

/**
 * These are thin wrappers over MutableState holders owned by the caller. Nothing is stored in these
 * functions, and every change happens by writing into the passed states.
 */
private fun onCreateProfile(
    createProfileEmail: MutableState<String>,
    createProfilePassword: MutableState<String>,
    createProfileStatus: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    currentEmployeeRole: MutableState<String>,
    currentLicenseType: MutableState<String>,
    selectedCompany: MutableState<String>,
    authToken: MutableState<String>,
    loggedIn: MutableState<Boolean>,
    createProfileName: MutableState<String>,
    status: MutableState<String>,
    screen: MutableState<String>,
) {
    createMobileProfile(createProfileEmail,
        createProfilePassword,
        createProfileStatus,
        email,
        password,
        currentEmployeeRole,
        currentLicenseType,
        selectedCompany,
        authToken,
        loggedIn,
        createProfileName,
        status,
        screen)
}

private fun navigateHome(screen: MutableState<String>) {
    writeScreen(screen, "home")
}

private fun onLoadPlanSets(
    scope: CoroutineScope,
    screen: MutableState<String>,
    projectStatus: MutableState<String>,
    planSetStatus: MutableState<String>,
    authToken: MutableState<String>,
    selectedCompany: MutableState<String>,
    projects: MutableState<List<MobileProject>>,
    selectedProjectId: MutableState<String>,
    selectedProjectName: MutableState<String>,
    planSetNames: MutableState<List<String>>,
    planSetIds: MutableState<List<String>>,
    planSetVersions: MutableState<List<String>>,
    planSetLastEditBy: MutableState<List<String>>,
    planSetLastEditTime: MutableState<List<String>>,
) {
    loadPlanSets(scope,
        screen,
        projectStatus,
        planSetStatus,
        authToken,
        selectedCompany,
        projects,
        selectedProjectId,
        selectedProjectName,
        planSetNames,
        planSetIds,
        planSetVersions,
        planSetLastEditBy,
        planSetLastEditTime)
}

/**
 * Selects a project and its first file as the plan set, then loads any cached copy of that set and
 * opens the plan details; a project with no files only shows a message.
 */
private fun onProjectSelected(
    project: MobileProject,
    selectedProjectId: MutableState<String>,
    selectedProjectName: MutableState<String>,
    openStatus: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanVersion: MutableState<String>,
    selectedPlanLastEditBy: MutableState<String>,
    selectedPlanLastEditTime: MutableState<String>,
    showTechnicalDetails: MutableState<Boolean>,
    context: Context,
    localPlanMeta: MutableState<LocalPlanSetMeta?>,
    selectedPdfPath: MutableState<String>,
    downloadStatus: MutableState<String>,
    extractedFiles: MutableState<List<String>>,
    overlayStatus: MutableState<String>,
    planNotes: MutableState<List<PlanNote>>,
    planTextItems: MutableState<List<PlanTextItem>>,
    planBoxes: MutableState<List<PlanBoxItem>>,
    planConduits: MutableState<List<PlanLineItem>>,
    planDrawingLines: MutableState<List<PlanLineItem>>,
    planHighlights: MutableState<List<PlanHighlightItem>>,
    planSymbols: MutableState<List<PlanSymbolItem>>,
    planScaleLines: MutableState<List<PlanLineItem>>,
    planJumps: MutableState<List<PlanJumpItem>>,
    planLayers: MutableState<List<String>>,
    visiblePlanLayers: MutableState<List<String>>,
    externalOverlays: MutableState<List<PlanExternalOverlay>>,
    planOutOfDateMessage: MutableState<String>,
    screen: MutableState<String>,
) {
    writeSelectedProjectId(selectedProjectId, project.projectId)
    writeSelectedProjectName(selectedProjectName, project.projectName)

    if (project.files.isEmpty()) {
        writeOpenStatus(openStatus, "This project does not contain a downloadable file.")
    } else {
        val bestFile = project.files.first()

        writeSelectedPlanSet(selectedPlanSet, bestFile.name)
        // Same id rule as loadPlanSets: plan set id, else file id.
        writeSelectedPlanSetId(selectedPlanSetId, bestFile.planSetId.ifBlank { bestFile.fileId })
        writeSelectedPlanVersion(selectedPlanVersion, bestFile.version)
        writeSelectedPlanLastEditBy(selectedPlanLastEditBy, bestFile.lastEditBy)
        writeSelectedPlanLastEditTime(selectedPlanLastEditTime, bestFile.lastEditTime)
        writeShowTechnicalDetails(showTechnicalDetails, false)

        // Reads the id just written, so the cache lookup uses this project's file.
        loadSavedPlanSetIfPresent(
            context = context,
            localPlanMeta = localPlanMeta,
            selectedPdfPath = selectedPdfPath,
            downloadStatus = downloadStatus,
            extractedFiles = extractedFiles,
            overlayStatus = overlayStatus,
            planNotes = planNotes,
            planTextItems = planTextItems,
            planBoxes = planBoxes,
            planConduits = planConduits,
            planDrawingLines = planDrawingLines,
            planHighlights = planHighlights,
            planSymbols = planSymbols,
            planScaleLines = planScaleLines,
            planJumps = planJumps,
            planLayers = planLayers,
            visiblePlanLayers = visiblePlanLayers,
            externalOverlays = externalOverlays,
            selectedPlanVersion = selectedPlanVersion,
            planOutOfDateMessage = planOutOfDateMessage,
            planSetId = readSelectedPlanSetId(selectedPlanSetId),
        )

        writeScreen(screen, "plan_details")
    }
}

@Composable
private fun RowScope.ProjectNameText(project: MobileProject) {
    Text(text = project.projectName)
}

private fun onOpenPlanSet(
    context: Context,
    scope: CoroutineScope,
    selectedPdfPath: MutableState<String>,
    openStatus: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    pdfPageWidth: MutableState<Int>,
    pdfPageHeight: MutableState<Int>,
    totalPdfPages: MutableState<Int>,
    screen: MutableState<String>,
) {
    // Width, height and page count are passed as state so the callee can write them back.
    openCurrentPlanSet(context,
        scope,
        selectedPdfPath,
        openStatus,
        selectedPlanSetId,
        pdfPageWidth,
        pdfPageHeight,
        totalPdfPages,
        screen)
}

private fun onDownloadPlanSet(
    scope: CoroutineScope,
    downloadStatus: MutableState<String>,
    context: Context,
    selectedPlanSetId: MutableState<String>,
    selectedCompany: MutableState<String>,
    authToken: MutableState<String>,
    selectedPlanVersion: MutableState<String>,
    localPlanMeta: MutableState<LocalPlanSetMeta?>,
    planOutOfDateMessage: MutableState<String>,
    extractedFiles: MutableState<List<String>>,
    overlayStatus: MutableState<String>,
    selectedPdfPath: MutableState<String>,
    planNotes: MutableState<List<PlanNote>>,
    planTextItems: MutableState<List<PlanTextItem>>,
    planBoxes: MutableState<List<PlanBoxItem>>,
    planConduits: MutableState<List<PlanLineItem>>,
    planDrawingLines: MutableState<List<PlanLineItem>>,
    planHighlights: MutableState<List<PlanHighlightItem>>,
    planSymbols: MutableState<List<PlanSymbolItem>>,
    planScaleLines: MutableState<List<PlanLineItem>>,
    planJumps: MutableState<List<PlanJumpItem>>,
    planLayers: MutableState<List<String>>,
    visiblePlanLayers: MutableState<List<String>>,
    externalOverlays: MutableState<List<PlanExternalOverlay>>,
) {
    downloadSelectedPlanSet(scope,
        downloadStatus,
        context,
        selectedPlanSetId,
        selectedCompany,
        authToken,
        selectedPlanVersion,
        localPlanMeta,
        planOutOfDateMessage,
        extractedFiles,
        overlayStatus,
        selectedPdfPath,
        planNotes,
        planTextItems,
        planBoxes,
        planConduits,
        planDrawingLines,
        planHighlights,
        planSymbols,
        planScaleLines,
        planJumps,
        planLayers,
        visiblePlanLayers,
        externalOverlays)
}

@Composable
private fun RowScope.DownloadButtonLabel(selectedPdfPath: MutableState<String>) {
    // "Update" once a cached PDF path is known.
    Text(
        text = if (selectedPdfPath.value.isBlank()) {
            "Download Plan Set"
        } else {
            "Update Plan Set"
        }
    )
}

private fun toggleTechnicalDetails(showTechnicalDetails: MutableState<Boolean>) {
    writeShowTechnicalDetails(showTechnicalDetails, !showTechnicalDetails.value)
}

@Composable
private fun RowScope.TechnicalDetailsButtonLabel(showTechnicalDetails: MutableState<Boolean>) {
    Text(
        text = if (showTechnicalDetails.value) {
            "▲ Hide Technical Details"
        } else {
            "▼ Technical Details"
        }
    )
}

private fun openWorkspace(screen: MutableState<String>) {
    writeScreen(screen, "workspace")
}

private fun getNativeScrollX(nativeScrollX: MutableState<Int>): Int = nativeScrollX.value

private fun setNativeScrollX(nativeScrollX: MutableState<Int>, value: Int) {
    nativeScrollX.value = value
}

private fun getNativeScrollY(nativeScrollY: MutableState<Int>): Int = nativeScrollY.value

private fun setNativeScrollY(nativeScrollY: MutableState<Int>, value: Int) {
    nativeScrollY.value = value
}

private fun getLivePdfView(livePdfView: MutableState<PdfView?>): PdfView? = livePdfView.value

private fun setLivePdfView(livePdfView: MutableState<PdfView?>, view: PdfView?) {
    livePdfView.value = view
}

// Keeps the live PdfView and records its current scroll offsets.
private fun onPdfViewReady(
    livePdfView: MutableState<PdfView?>,
    nativeScrollX: MutableState<Int>,
    nativeScrollY: MutableState<Int>,
    pdfView: PdfView,
) {
    setLivePdfView(livePdfView, pdfView)
    setNativeScrollX(nativeScrollX, pdfView.scrollX)
    setNativeScrollY(nativeScrollY, pdfView.scrollY)
}

// Tap handling on the PDF view (conduits, drawing lines, notes and jumps),
// the point and segment geometry behind it, and the menu and label actions of the screen.

// Handles a tap on the live PDF view. With the completed tool active, the nearest visible line
// within reach is toggled as completed; otherwise the topmost visible note is opened, or a jump
// endpoint scrolls the view to its opposite endpoint.
internal fun onPlanTap(livePdfView: MutableState<PdfView?>, visiblePlanLayers: MutableState<List<String>>, completedToolActive: MutableState<Boolean>, planConduits: MutableState<List<PlanLineItem>>, planDrawingLines: MutableState<List<PlanLineItem>>, completedWorkItemIds: MutableState<Set<String>>, viewerStatusMessage: MutableState<String>, planNotes: MutableState<List<PlanNote>>, selectedNoteForPopup: MutableState<PlanNote?>, planJumps: MutableState<List<PlanJumpItem>>, nativeScrollX: MutableState<Int>, nativeScrollY: MutableState<Int>, tapX: Float, tapY: Float) {
    // Taps before the view has reported in are ignored.
    val view = livePdfView.value ?: return
    val visibleTapLayers = visiblePlanLayers.value.toSet()
    if (completedToolActive.value) {
        val tap = Offset(tapX, tapY)
        // Only conduits and drawing lines can be marked; their prefixes must match the ones
        // drawOverlays passes to completedLine.
        val candidates = planConduits.value.map { "conduit" to it } + planDrawingLines.value.map { "line" to it }
        var best: Pair<String, PlanLineItem>? = null
        var bestDistance = Float.MAX_VALUE
        for ((prefix, line) in candidates) {
            if (!tapLayerVisible(visibleTapLayers, line.layer)) continue
            val a = linePointStart(view, line) ?: continue
            val b = linePointEnd(view, line) ?: continue
            val d = distanceToSegment(tap, a, b)
            // The nearest line within 44 px wins; on equal distance the earlier candidate is kept,
            // conduits before lines.
            if (d < bestDistance && d <= 44.0f) {
                bestDistance = d
                best = prefix to line
            }
        }
        if (best != null) {
            val id = stableWorkItemId(best.first, best.second)
            // Tapping a marked line again removes the mark.
            completedWorkItemIds.value = if (completedWorkItemIds.value.contains(id)) completedWorkItemIds.value - id else completedWorkItemIds.value + id
            viewerStatusMessage.value = if (completedWorkItemIds.value.contains(id)) "Marked completed." else "Removed completed mark."
            // A hit line ends the tap; a miss goes on to notes and jumps.
            return
        }
    }
    // Only items with stored PDF positions can be hit, since legacy desktop positions are not
    // mapped here; the last matching note is the one drawn on top.
    val noteHit = planNotes.value.lastOrNull { note ->
        if (!tapLayerVisible(visibleTapLayers, note.layer)) {
            false
        } else {
            val point = nativePoint(view, note.pdfPageIndex, note.pdfX, note.pdfY)
            // The hit area is a square 110 px wide centred on the note.
            point != null && abs(tapX - point.x) <= 55.0f && abs(tapY - point.y) <= 55.0f
        }
    }
    if (noteHit != null) {
        selectedNoteForPopup.value = noteHit
        viewerStatusMessage.value = "Note N" + noteHit.number
        return
    }
    // Jumps are searched from the end; a tap within 60 px of either endpoint scrolls to the other
    // one, and an endpoint that can't be placed lets the search go on.
    for (jump in planJumps.value.asReversed()) {
        if (!tapLayerVisible(visibleTapLayers, jump.layer)) continue
        val startPoint = nativePoint(view, jump.start?.pdfPageIndex, jump.start?.pdfX, jump.start?.pdfY)
        if (startPoint != null && abs(tapX - startPoint.x) <= 60.0f && abs(tapY - startPoint.y) <= 60.0f && jumpTo(view, nativeScrollX, nativeScrollY, viewerStatusMessage, jump.end)) {
            return
        }
        val endPoint = nativePoint(view, jump.end?.pdfPageIndex, jump.end?.pdfX, jump.end?.pdfY)
        if (endPoint != null && abs(tapX - endPoint.x) <= 60.0f && abs(tapY - endPoint.y) <= 60.0f && jumpTo(view, nativeScrollX, nativeScrollY, viewerStatusMessage, jump.start)) {
            return
        }
    }
}

// Maps a PDF page position to view coordinates; null when any part is missing or off the view.
private fun nativePoint(view: PdfView, pageIndex: Int?, pdfX: Float?, pdfY: Float?): Offset? {
    if (pageIndex != null && pdfX != null && pdfY != null) {
        val point: PointF = view.pdfToViewPoint(PdfPoint(pageIndex, pdfX, pdfY)) ?: return null
        return Offset(point.x, point.y)
    }
    return null
}

// Shortest distance from point to the segment a-b; a near-zero-length segment counts as a point.
internal fun distanceToSegment(point: Offset, a: Offset, b: Offset): Float {
    val dx = b.x - a.x
    val dy = b.y - a.y
    val lenSq = dx * dx + dy * dy
    // 0.01 is a squared length, so segments shorter than 0.1 px count as a point.
    if (lenSq <= 0.01f) {
        return hypot(point.x - a.x, point.y - a.y)
    }
    // The point is projected onto the line and the projection clamped to the segment, e.g. a = (0,
    // 0), b = (10, 0) and point (15, 4) give t = 1.5, clamped to 1, and a distance of hypot(5, 4)
    // ≈ 6.4.
    val t = (((point.x - a.x) * dx + (point.y - a.y) * dy) / lenSq).coerceIn(0.0f, 1.0f)
    val px = a.x + t * dx
    val py = a.y + t * dy
    return hypot(point.x - px, point.y - py)
}

// The first endpoint falls back to the line's own page when it has no page of its own.
private fun linePointStart(view: PdfView, line: PlanLineItem): Offset? {
    return nativePoint(view, line.pdfPageIndex1 ?: line.pdfPageIndex, line.pdfX1, line.pdfY1)
}

private fun linePointEnd(view: PdfView, line: PlanLineItem): Offset? {
    return nativePoint(view, line.pdfPageIndex2 ?: line.pdfPageIndex, line.pdfX2, line.pdfY2)
}

// With no layer filter set, every layer counts as visible.
private fun tapLayerVisible(visibleTapLayers: Set<String>, layer: String): Boolean {
    return visibleTapLayers.isEmpty() || visibleTapLayers.contains(layer)
}

// Scrolls the view so the endpoint lands in its centre; false when the endpoint can't be placed.
private fun jumpTo(view: PdfView, nativeScrollX: MutableState<Int>, nativeScrollY: MutableState<Int>, viewerStatusMessage: MutableState<String>, endpoint: PlanJumpEndpoint?): Boolean {
    if (endpoint == null) {
        return false
    }
    val targetPoint = nativePoint(view, endpoint.pdfPageIndex, endpoint.pdfX, endpoint.pdfY) ?: return false
    // scrollBy moves by the offset from the view centre, e.g. a target at (900, 300) in a 1080 ×
    // 1920 view gives dx = 360, dy = −660.
    val dx = (targetPoint.x - view.width / 2.0f).roundToInt()
    val dy = (targetPoint.y - view.height / 2.0f).roundToInt()
    view.scrollBy(dx, dy)
    // Recording the new scroll changes the key() in Greeting, which redraws the overlay at the new
    // position.
    nativeScrollX.value = view.scrollX
    nativeScrollY.value = view.scrollY
    viewerStatusMessage.value = "Jumped."
    return true
}

// A local PDF returns to the workspace, a plan set to its details.
internal fun navigateBackFromViewer(selectedPlanSetId: MutableState<String>, screen: MutableState<String>) {
    screen.value = if (selectedPlanSetId.value == "local_pdf") "workspace" else "plan_details"
}

internal fun openViewerMenu(screen: MutableState<String>) {
    screen.value = "viewer_menu"
}

@Composable
internal fun RowScope.WorkspaceAssetsButtonLabel(currentLicenseType: MutableState<String>) {
    // Non-Pro licenses see the same button with a "- Pro" suffix; the click handler does not check
    // the license.
    Text(if (hasProAccess(currentLicenseType)) "Workspace Assets" else "Workspace Assets - Pro")
}

internal fun openLayers(screen: MutableState<String>) {
    screen.value = "layers"
}

internal fun openOverlays(screen: MutableState<String>) {
    screen.value = "overlays"
}

@Composable
internal fun RowScope.OverlayManagerButtonLabel(currentLicenseType: MutableState<String>) {
    Text(if (hasProAccess(currentLicenseType)) "Overlay Manager" else "Overlay Manager - Pro")
}

internal fun openCompleted(screen: MutableState<String>) {
    screen.value = "completed"
}

@Composable
internal fun RowScope.UpdateCompletedButtonLabel(currentLicenseType: MutableState<String>) {
    Text(if (hasProAccess(currentLicenseType)) "Update Completed" else "Update Completed - Pro")
}

internal fun openFieldKnowledge(screen: MutableState<String>) {
    screen.value = "field_knowledge"
}

@Composable
internal fun RowScope.FieldKnowledgeButtonLabel(currentLicenseType: MutableState<String>) {
    Text(if (hasProAccess(currentLicenseType)) "FKD" else "FKD - Pro")
}

internal fun openBendCalc(screen: MutableState<String>) {
    screen.value = "bend_calc"
}

internal fun openFractionCalc(screen: MutableState<String>) {
    screen.value = "fraction_calc"
}

private fun toggleMobileEditing(
    currentEmployeeRole: MutableState<String>,
    currentLicenseType: MutableState<String>,
    mobileEditingEnabled: MutableState<Boolean>,
    viewerStatusMessage: MutableState<String>
) {
    // The switch flips only with edit permission, which already requires a Pro license; otherwise
    // a message explains the requirement.
    if (hasEditPermission(currentEmployeeRole, currentLicenseType)) {
        writeMobileEditingEnabled(mobileEditingEnabled, !readMobileEditingEnabled(mobileEditingEnabled))
    } else {
        writeViewerStatusMessage(
            viewerStatusMessage,
            "Mobile editing requires Pro plus planner, manager, or owner permission."
        )
    }
}

@Composable
fun RowScope.mobileEditingToggleLabel(mobileEditingEnabled: MutableState<Boolean>) {
    Text(if (readMobileEditingEnabled(mobileEditingEnabled)) "Turn Viewing On" else "Turn Viewing Off")
}

private fun launchPdfPicker(openPdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    openPdfLauncher.launch(arrayOf("application/pdf"))
}

private fun openPlanViewer(screen: MutableState<String>) {
    writeScreen(screen, "plan_viewer")
}

private fun openSettings(screen: MutableState<String>) {
    writeScreen(screen, "settings")
}

@Composable
fun RowScope.settingsLabel(currentLicenseType: MutableState<String>) {
    Text(if (hasProAccess(currentLicenseType)) "Settings" else "Settings - Pro")
}

private fun showAllPlanLayers(
    planLayers: MutableState<List<String>>,
    visiblePlanLayers: MutableState<List<String>>
) {
    // Shows every layer by copying the full layer list.
    writeVisiblePlanLayers(visiblePlanLayers, readPlanLayers(planLayers))
}

private fun showFirstPlanLayer(
    planLayers: MutableState<List<String>>,
    visiblePlanLayers: MutableState<List<String>>
) {
    // Shows only the first layer, or "New Layer" when the list is empty.
    writeVisiblePlanLayers(
        visiblePlanLayers,
        listOf(readPlanLayers(planLayers).firstOrNull() ?: "New Layer")
    )
}

// Hiding the last visible layer keeps that layer shown, so at least one layer stays visible.
private fun toggleLayerVisibility(
    isVisible: Boolean,
    layerName: String,
    visiblePlanLayers: MutableState<List<String>>
) {
    // e.g. visible [A, B]: hiding B leaves [A], and showing B again gives [A, B] without
    // duplicates.
    val nextLayers = if (isVisible) {
        readVisiblePlanLayers(visiblePlanLayers).filterNot { it == layerName }.ifEmpty { listOf(layerName) }
    } else {
        (readVisiblePlanLayers(visiblePlanLayers) + layerName).distinct()
    }
    writeVisiblePlanLayers(visiblePlanLayers, nextLayers)
}

@Composable
fun RowScope.layerToggleLabel(isVisible: Boolean, layerName: String) {
    Text(if (isVisible) "☑ $layerName" else "☐ $layerName")
}

private fun openViewerMenuFromLayers(screen: MutableState<String>) {
    writeScreen(screen, "viewer_menu")
}

private fun toggleShowOverlays(showOverlays: MutableState<Boolean>) {
    writeShowOverlays(showOverlays, !readShowOverlays(showOverlays))
}

@Composable
fun RowScope.showOverlaysLabel(showOverlays: MutableState<Boolean>) {
    Text(if (readShowOverlays(showOverlays)) "Hide All Overlays" else "Show All Overlays")
}

private fun openViewerMenuFromOverlays(screen: MutableState<String>) {
    writeScreen(screen, "viewer_menu")
}

private fun openPlanViewerFromTools(screen: MutableState<String>) {
    writeScreen(screen, "plan_viewer")
}

private fun toggleCompletedTool(completedToolActive: MutableState<Boolean>) {
    writeCompletedToolActive(completedToolActive, !readCompletedToolActive(completedToolActive))
}

@Composable
fun RowScope.selectToolLabel(completedToolActive: MutableState<Boolean>) {
    Text(if (readCompletedToolActive(completedToolActive)) "Turn Select Tool Off" else "Activate Select Tool")
}

private fun toggleShowCompletedItems(showCompletedItems: MutableState<Boolean>) {
    writeShowCompletedItems(showCompletedItems, !readShowCompletedItems(showCompletedItems))
}

@Composable
fun RowScope.greyOutLabel(showCompletedItems: MutableState<Boolean>) {
    Text(if (readShowCompletedItems(showCompletedItems)) "Turn Grey Out Off" else "Turn Grey Out On")
}

private fun openViewerOrHome(
    loggedIn: MutableState<Boolean>,
    selectedPdfPath: MutableState<String>,
    screen: MutableState<String>
) {
    // Back leads to the viewer menu only when logged in with a PDF selected.
    writeScreen(
        screen,
        if (readLoggedIn(loggedIn) && readSelectedPdfPath(selectedPdfPath).isNotBlank()) "viewer_menu" else "home"
    )
}

private fun onConduitOffsetChange(conduitOffsetInput: MutableState<String>, text: String) {
    writeConduitOffsetInput(conduitOffsetInput, text)
}

private fun onConduitRollChange(conduitRollInput: MutableState<String>, text: String) {
    writeConduitRollInput(conduitRollInput, text)
}

private fun onConduitAngleChange(conduitAngleInput: MutableState<String>, text: String) {
    writeConduitAngleInput(conduitAngleInput, text)
}

private fun runConduitBends(
    conduitOffsetInput: MutableState<String>,
    conduitRollInput: MutableState<String>,
    conduitAngleInput: MutableState<String>,
    conduitBendResult: MutableState<String>
) {
    // calculateConduitBends reads the three inputs itself and writes the result text.
    calculateConduitBends(
        conduitOffsetInput,
        conduitRollInput,
        conduitAngleInput,
        conduitBendResult
    )
}

private fun openViewerOrHomeFromPdf(
    loggedIn: MutableState<Boolean>,
    selectedPdfPath: MutableState<String>,
    screen: MutableState<String>
) {
    writeScreen(
        screen,
        if (readLoggedIn(loggedIn) && readSelectedPdfPath(selectedPdfPath).isNotBlank()) "viewer_menu" else "home"
    )
}

private fun clearFraction(
    fractionDisplay: MutableState<String>,
    fractionStoredValue: MutableState<Double?>,
    fractionPendingOperation: MutableState<String?>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionCalculatorStatus: MutableState<String>
) {
    fractionClear(
        fractionDisplay,
        fractionStoredValue,
        fractionPendingOperation,
        fractionFreshEntry,
        fractionCalculatorStatus
    )
}

private fun backspaceFraction(
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>,
    fractionCalculatorStatus: MutableState<String>
) {
    fractionBackspace(
        fractionFreshEntry,
        fractionDisplay,
        fractionCalculatorStatus
    )
}

/**
 * Operator keys pass their symbol to fractionApplyOperation; the symbols must match the ones its
 * when-branches test.
 */
private fun fractionDivide(
    fractionDisplay: MutableState<String>,
    fractionCalculatorStatus: MutableState<String>,
    fractionStoredValue: MutableState<Double?>,
    fractionPendingOperation: MutableState<String?>,
    fractionFreshEntry: MutableState<Boolean>
) {
    fractionApplyOperation(
        fractionDisplay,
        fractionCalculatorStatus,
        fractionStoredValue,
        fractionPendingOperation,
        fractionFreshEntry,
        "÷"
    )
}

private fun fractionMultiply(
    fractionDisplay: MutableState<String>,
    fractionCalculatorStatus: MutableState<String>,
    fractionStoredValue: MutableState<Double?>,
    fractionPendingOperation: MutableState<String?>,
    fractionFreshEntry: MutableState<Boolean>
) {
    fractionApplyOperation(
        fractionDisplay,
        fractionCalculatorStatus,
        fractionStoredValue,
        fractionPendingOperation,
        fractionFreshEntry,
        "×"
    )
}

/**
 * Digit keys append one character through fractionInput.
 */
private fun fractionDigit7(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "7")
}

private fun fractionDigit8(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "8")
}

private fun fractionDigit9(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "9")
}

private fun fractionSubtract(
    fractionDisplay: MutableState<String>,
    fractionCalculatorStatus: MutableState<String>,
    fractionStoredValue: MutableState<Double?>,
    fractionPendingOperation: MutableState<String?>,
    fractionFreshEntry: MutableState<Boolean>
) {
    fractionApplyOperation(
        fractionDisplay,
        fractionCalculatorStatus,
        fractionStoredValue,
        fractionPendingOperation,
        fractionFreshEntry,
        "-"
    )
}

private fun fractionDigit4(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "4")
}

private fun fractionDigit5(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "5")
}

private fun fractionDigit6(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "6")
}

private fun fractionAdd(
    fractionDisplay: MutableState<String>,
    fractionCalculatorStatus: MutableState<String>,
    fractionStoredValue: MutableState<Double?>,
    fractionPendingOperation: MutableState<String?>,
    fractionFreshEntry: MutableState<Boolean>
) {
    fractionApplyOperation(
        fractionDisplay,
        fractionCalculatorStatus,
        fractionStoredValue,
        fractionPendingOperation,
        fractionFreshEntry,
        "+"
    )
}

private fun fractionDigit1(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "1")
}

private fun fractionDigit2(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "2")
}

private fun fractionDigit3(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "3")
}

/**
 * Types the fraction bar "/" into the entry; division is the "÷" key.
 */
private fun onFractionDivide(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>,
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "/")
}

private fun onFractionZero(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>,
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "0")
}

private fun onFractionDecimalPoint(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>,
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, ".")
}

// Separates a whole number from its fraction, e.g. "1 3/4".
private fun onFractionSpace(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>,
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "space")
}

private fun onFractionEquals(
    fractionStoredValue: MutableState<Double?>,
    fractionPendingOperation: MutableState<String?>,
    fractionDisplay: MutableState<String>,
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
) {
    fractionEquals(fractionStoredValue, fractionPendingOperation, fractionDisplay, fractionCalculatorStatus, fractionFreshEntry)
}

private fun onFieldKnowledgeBack(screen: MutableState<String>) {
    screen.value = "viewer_menu"
}

// Updates the search text and reports non-blank searches with the current result count.
private fun onFieldKnowledgeSearchChange(
    filteredTitles: List<String>,
    fieldKnowledgeSearch: MutableState<String>,
    scope: CoroutineScope,
    selectedCompany: MutableState<String>,
    email: MutableState<String>,
    authToken: MutableState<String>,
    fieldKnowledgeStatus: MutableState<String>,
    text: String,
) {
    // Every non-blank change sends a "search" event with the trimmed term and the result count, so
    // typing a word sends one event per keystroke.
    fieldKnowledgeSearch.value = text
    if (text.trim().isNotBlank()) {
        sendFieldKnowledgeEvent(
            scope, selectedCompany, email, authToken, fieldKnowledgeStatus, "search",
            JSONObject().put("term", text.trim()).put("results", filteredTitles.size),
        )
    }
}

private fun onFieldKnowledgeTitleClick(
    title: String,
    fieldKnowledgeSelectedTitle: MutableState<String>,
    scope: CoroutineScope,
    selectedCompany: MutableState<String>,
    email: MutableState<String>,
    authToken: MutableState<String>,
    fieldKnowledgeStatus: MutableState<String>,
) {
    fieldKnowledgeSelectedTitle.value = title
    // Opening a title records it and sends an "open" event with it.
    sendFieldKnowledgeEvent(
        scope, selectedCompany, email, authToken, fieldKnowledgeStatus, "open",
        JSONObject().put("title", title),
    )
}

@Composable
private fun RowScope.FieldKnowledgeTitleButtonContent(title: String) {
    Text(title)
}

private fun onFieldKnowledgeRequestTitleChange(fieldKnowledgeRequestTitle: MutableState<String>, text: String) {
    fieldKnowledgeRequestTitle.value = text
}

private fun onFieldKnowledgeRequestBodyChange(fieldKnowledgeRequestBody: MutableState<String>, text: String) {
    fieldKnowledgeRequestBody.value = text
}

// Sends the new item request, then clears the request form.
private fun onFieldKnowledgeRequestSubmit(
    fieldKnowledgeRequestTitle: MutableState<String>,
    fieldKnowledgeRequestBody: MutableState<String>,
    scope: CoroutineScope,
    selectedCompany: MutableState<String>,
    email: MutableState<String>,
    authToken: MutableState<String>,
    fieldKnowledgeStatus: MutableState<String>,
) {
    sendFieldKnowledgeEvent(
        scope, selectedCompany, email, authToken, fieldKnowledgeStatus, "request",
        JSONObject()
            .put("title", fieldKnowledgeRequestTitle.value.trim())
            .put("body", fieldKnowledgeRequestBody.value.trim()),
    )
    // The form is cleared as soon as the send is launched, not when it finishes; the JSON payload
    // already holds the values.
    fieldKnowledgeRequestTitle.value = ""
    fieldKnowledgeRequestBody.value = ""
}

private fun onWorkspaceAssetsBack(screen: MutableState<String>) {
    screen.value = "viewer_menu"
}

private fun onOpenPhotos(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    screen: MutableState<String>,
) {
    // The list load starts and the screen switches at once; the status shows "Loading Photos..."
    // until the result arrives.
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "Photos",
    )
    screen.value = "photos"
}

private fun onOpenPunchLists(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    screen: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "PunchLists",
    )
    screen.value = "punch_lists"
}

// Asset list screens are encoded as "asset_list:<title>:<category>".
private fun onOpenHomeRunChecklists(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    screen: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "HomeRunChecklists",
    )
    // navigateToAssetScreen writes this same route to come back from a document.
    screen.value = "asset_list:Home Run Checklist:HomeRunChecklists"
}

private fun onOpenConduitWireSchedules(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    screen: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "ConduitWireSchedules",
    )
    screen.value = "asset_list:Conduit/Wire Schedule:ConduitWireSchedules"
}

private fun onOpenPanelSchedules(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    screen: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "PanelSchedules",
    )
    screen.value = "asset_list:Panel Schedules:PanelSchedules"
}

private fun onOpenEventCalendar(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    screen: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "EventCalendar",
    )
    screen.value = "asset_list:Event Calendar:EventCalendar"
}

private fun onPunchListsBack(screen: MutableState<String>) {
    screen.value = "workspace_assets"
}

private fun onPunchListsRefresh(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "PunchLists",
    )
}

/**
 * Punch list files always open with title "Punch Lists" from the "PunchLists" folder.
 */
private fun onPunchListFileClick(
    fileName: String,
    scope: CoroutineScope,
    selectedWorkspaceAssetDocument: MutableState<WorkspaceAssetDocument?>,
    workspaceAssetStatus: MutableState<String>,
    context: Context,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    screen: MutableState<String>,
) {
    openWorkspaceAssetDocument(
        scope, selectedWorkspaceAssetDocument, workspaceAssetStatus, context, selectedCompany, selectedProjectName,
        selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, screen, "Punch Lists", "PunchLists", fileName,
    )
}

@Composable
private fun RowScope.PunchListFileButtonContent(fileName: String) {
    Text(cleanWorkspaceDisplayName(fileName))
}

private fun onNotificationsBack(screen: MutableState<String>) {
    screen.value = "viewer_menu"
}

private fun onTogglePlanUpdateNotifications(planUpdateNotificationsEnabled: MutableState<Boolean>) {
    planUpdateNotificationsEnabled.value = !planUpdateNotificationsEnabled.value
}

@Composable
private fun RowScope.PlanUpdateNotificationsButtonContent(planUpdateNotificationsEnabled: MutableState<Boolean>) {
    Text(if (planUpdateNotificationsEnabled.value) "Disable Plan Update Notifications" else "Enable Plan Update Notifications")
}

private fun onNotificationWindowTextChange(notificationWindowText: MutableState<String>, text: String) {
    notificationWindowText.value = text
}

private fun onBackToViewerMenu(screen: MutableState<String>) {
    screen.value = "viewer_menu"
}

private fun onPhotosRefresh(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "Photos",
    )
}

private fun onTakePhotoPreview(takePhotoPreviewLauncher: ManagedActivityResultLauncher<Void?, *>) {
    // The preview camera contract takes no input, hence null.
    takePhotoPreviewLauncher.launch(null)
}

// Accessors for the checklist rows state of the workspace document view.
private fun checklistRows(rows: MutableState<List<Pair<String, Boolean>>>) = rows.value

private fun setChecklistRows(rows: MutableState<List<Pair<String, Boolean>>>, value: List<Pair<String, Boolean>>) {
    rows.value = value
}

// Flips the checked flag of one row and reports the updated list.
private fun toggleChecklistRow(
    rows: MutableState<List<Pair<String, Boolean>>>,
    index: Int,
    id: String,
    done: Boolean,
    onChecklistChanged: (List<Pair<String, Boolean>>) -> Unit
) {
    // A changed copy gives the state a new list, so the write is seen and the list recomposes.
    val next = rows.value.toMutableList()
    next[index] = id to !done
    rows.value = next
    onChecklistChanged(next)
}

private fun saveChecklistRows(
    rows: MutableState<List<Pair<String, Boolean>>>,
    onSaveChecklist: (List<Pair<String, Boolean>>) -> Unit
) {
    onSaveChecklist(rows.value)
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    // Renders Greeting with a sample name inside the app theme for the IDE preview.
    AndrewsElectricalPlannerMobileTheme {
        Greeting("Sample")
    }
}

class MainActivity : AppCompatActivity() {
    /**
     * Sets Greeting, titled with the app name resource, as the whole content; AppCompatActivity is
     * a FragmentActivity, which NativePdfViewer's fragment hosting needs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AndrewsElectricalPlannerMobileTheme {
                Greeting(getString(R.string.app_name))
            }
        }
    }
}

// Titles of the field knowledge items; the search filters them.
private val FIELD_KNOWLEDGE_TITLES = listOf(
    "Box fill calculations",
    "Conduit fill limits",
    "Grounding and bonding basics",
    "GFCI and AFCI locations",
    "Voltage drop on long runs",
    "Working clearances at panels"
)

/**
 * The app's one screen tree: it owns every screen state and the activity-result launchers, and
 * shows the screen that the screen route names.
 */
@Composable
fun Greeting(name: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same preferences object is used across recompositions; the company field
    // starts from "last_company".
    val prefs = remember { context.getSharedPreferences("planner_prefs", Context.MODE_PRIVATE) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // Session defaults: logged out, on the home screen, with role viewer and license free.
    val loggedIn = remember { mutableStateOf(false) }
    val screen = remember { mutableStateOf("home") }
    val status = remember { mutableStateOf("Not logged in") }
    val serverStatus = remember { mutableStateOf("Server: Not checked") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val companyInput = remember { mutableStateOf(prefs.getString("last_company", "").orEmpty()) }
    val authToken = remember { mutableStateOf("") }
    val currentEmployeeRole = remember { mutableStateOf("viewer") }
    val currentEmployeeName = remember { mutableStateOf("") }
    val currentLicenseType = remember { mutableStateOf("free") }
    val selectedCompany = remember { mutableStateOf("") }
    val projectStatus = remember { mutableStateOf("Projects: Not loaded") }
    val projects = remember { mutableStateOf<List<MobileProject>>(emptyList()) }
    val selectedProjectId = remember { mutableStateOf("") }
    val selectedProjectName = remember { mutableStateOf("") }
    val planSetStatus = remember { mutableStateOf("Plan sets: Not loaded") }
    val planSetNames = remember { mutableStateOf<List<String>>(emptyList()) }
    val planSetIds = remember { mutableStateOf<List<String>>(emptyList()) }
    val planSetVersions = remember { mutableStateOf<List<String>>(emptyList()) }
    val planSetLastEditBy = remember { mutableStateOf<List<String>>(emptyList()) }
    val planSetLastEditTime = remember { mutableStateOf<List<String>>(emptyList()) }
    val selectedPlanSet = remember { mutableStateOf("") }
    val selectedPlanSetId = remember { mutableStateOf("") }
    val selectedPlanVersion = remember { mutableStateOf("") }
    val selectedPlanLastEditBy = remember { mutableStateOf("") }
    val selectedPlanLastEditTime = remember { mutableStateOf("") }
    val showTechnicalDetails = remember { mutableStateOf(false) }
    val downloadStatus = remember { mutableStateOf("") }
    val extractedFiles = remember { mutableStateOf<List<String>>(emptyList()) }
    val overlayStatus = remember { mutableStateOf("") }
    val selectedPdfPath = remember { mutableStateOf("") }
    val openStatus = remember { mutableStateOf("") }
    val planOutOfDateMessage = remember { mutableStateOf("") }
    val localPlanMeta = remember { mutableStateOf<LocalPlanSetMeta?>(null) }
    val totalPdfPages = remember { mutableStateOf(0) }
    val pdfPageWidth = remember { mutableStateOf(0) }
    val pdfPageHeight = remember { mutableStateOf(0) }
    val mobileEditingEnabled = remember { mutableStateOf(false) }
    // Overlays start shown.
    val showOverlays = remember { mutableStateOf(true) }
    val planLayers = remember { mutableStateOf(listOf("New Layer")) }
    val visiblePlanLayers = remember { mutableStateOf(listOf("New Layer")) }
    val externalOverlays = remember { mutableStateOf<List<PlanExternalOverlay>>(emptyList()) }
    val planUpdateNotificationsEnabled = remember { mutableStateOf(false) }
    val notificationWindowText = remember { mutableStateOf("") }
    val completedToolActive = remember { mutableStateOf(false) }
    // Completed lines start greyed.
    val showCompletedItems = remember { mutableStateOf(true) }
    val selectedNoteForPopup = remember { mutableStateOf<PlanNote?>(null) }
    val viewerStatusMessage = remember { mutableStateOf("") }
    val completedWorkItemIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val conduitOffsetInput = remember { mutableStateOf("") }
    val conduitRollInput = remember { mutableStateOf("") }
    // The bend calculator starts at 30°, the same default calculateConduitBends uses for a
    // non-number.
    val conduitAngleInput = remember { mutableStateOf("30") }
    val conduitBendResult = remember { mutableStateOf("") }
    // "0" with freshEntry true is the calculator's cleared state, as fractionClear writes it.
    val fractionDisplay = remember { mutableStateOf("0") }
    val fractionStoredValue = remember { mutableStateOf<Double?>(null) }
    val fractionPendingOperation = remember { mutableStateOf<String?>(null) }
    val fractionFreshEntry = remember { mutableStateOf(true) }
    val fractionCalculatorStatus = remember { mutableStateOf("") }
    val fieldKnowledgeSearch = remember { mutableStateOf("") }
    val fieldKnowledgeSelectedTitle = remember { mutableStateOf("") }
    val fieldKnowledgeRequestTitle = remember { mutableStateOf("") }
    val fieldKnowledgeRequestBody = remember { mutableStateOf("") }
    val fieldKnowledgeStatus = remember { mutableStateOf("") }
    val workspaceAssetStatus = remember { mutableStateOf("") }
    val workspaceAssetFiles = remember { mutableStateOf<List<String>>(emptyList()) }
    val selectedWorkspacePhotoName = remember { mutableStateOf("") }
    val selectedWorkspacePhotoBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val selectedWorkspacePhotoJobKey = remember { mutableStateOf("") }
    val selectedWorkspaceAssetDocument = remember { mutableStateOf<WorkspaceAssetDocument?>(null) }
    val planNotes = remember { mutableStateOf<List<PlanNote>>(emptyList()) }
    val planTextItems = remember { mutableStateOf<List<PlanTextItem>>(emptyList()) }
    val planBoxes = remember { mutableStateOf<List<PlanBoxItem>>(emptyList()) }
    val planConduits = remember { mutableStateOf<List<PlanLineItem>>(emptyList()) }
    val planDrawingLines = remember { mutableStateOf<List<PlanLineItem>>(emptyList()) }
    val planHighlights = remember { mutableStateOf<List<PlanHighlightItem>>(emptyList()) }
    val planSymbols = remember { mutableStateOf<List<PlanSymbolItem>>(emptyList()) }
    val planScaleLines = remember { mutableStateOf<List<PlanLineItem>>(emptyList()) }
    val planJumps = remember { mutableStateOf<List<PlanJumpItem>>(emptyList()) }
    val photoCount = remember { mutableStateOf(0) }
    val photos = remember { mutableStateOf<List<String>>(emptyList()) }
    val photoPreviewBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val capturedPhotoBitmaps = remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    val selectedExistingPhotoName = remember { mutableStateOf("") }
    val createProfileName = remember { mutableStateOf("") }
    val createProfileEmail = remember { mutableStateOf("") }
    val createProfilePassword = remember { mutableStateOf("") }
    val createProfileStatus = remember { mutableStateOf("") }
    // Scroll offsets of the live view; they change on jumps and viewport callbacks and force the
    // overlay redraw.
    val nativeScrollX = remember { mutableStateOf(0) }
    val nativeScrollY = remember { mutableStateOf(0) }
    // Set by onPdfViewReady; null until the viewer reports in, which disables taps and overlay
    // drawing.
    val livePdfView = remember { mutableStateOf<PdfView?>(null) }

    // Activity result launchers are registered here during composition so any screen's buttons can
    // launch them.
    val openPdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onPdfPicked(
            context, selectedProjectId, selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedPdfPath,
            selectedPlanVersion, selectedPlanLastEditBy, selectedPlanLastEditTime, planNotes, planTextItems, planBoxes,
            planConduits, planDrawingLines, planHighlights, planSymbols, planScaleLines, planJumps, planLayers,
            visiblePlanLayers, externalOverlays, completedWorkItemIds, selectedNoteForPopup, pdfPageWidth, pdfPageHeight,
            totalPdfPages, screen, openStatus, uri
        )
    }
    // TakePicturePreview returns a small bitmap, or null when cancelled.
    val takePhotoPreviewLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        onPhotoPreviewTaken(photoPreviewBitmap, bitmap)
    }
    val uploadExistingPhotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onExistingPhotoPicked(
            context, photoCount, selectedExistingPhotoName, capturedPhotoBitmaps, scope, workspaceAssetStatus,
            selectedCompany, selectedWorkspacePhotoJobKey, selectedProjectName, selectedPlanSetId, selectedPlanSet,
            selectedProjectId, authToken, workspaceAssetFiles, photos, uri
        )
    }

    // Reading the route here makes every screen change recompose the box.
    val route = screen.value

    // Tapping empty background clears focus and hides the keyboard; keyed on Unit, so the gesture
    // detector is set up once.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .pointerInput(Unit) { detectTapGestures { clearFocusAndHideKeyboard(focusManager, keyboardController) } }
    ) {
        // The viewer and the document view fill the box outside the scrolling column; all other
        // routes share that column.
        if (route == "plan_viewer") {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = { navigateBackFromViewer(selectedPlanSetId, screen) }) { Text("Back") }
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = { openViewerMenu(screen) }) { Text("Menu") }
                    Spacer(Modifier.width(8.dp))
                    Text(viewerStatusMessage.value, color = Color.Black)
                }
                // The canvas is stacked over the PDF in the same box, and clipToBounds keeps
                // overlay drawing inside the viewer area.
                Box(Modifier.fillMaxWidth().weight(1f).clipToBounds()) {
                    // The file path matches openCurrentPlanSet and openLocalPdfFromUri:
                    // filesDir/planSetId/pdfPath.
                    NativePdfViewer(
                        pdfFile = File(File(context.filesDir, selectedPlanSetId.value), selectedPdfPath.value),
                        modifier = Modifier.fillMaxSize(),
                        onPdfViewportChanged = { pdfView -> onPdfViewReady(livePdfView, nativeScrollX, nativeScrollY, pdfView) },
                        onPdfTap = { x, y ->
                            onPlanTap(
                                livePdfView, visiblePlanLayers, completedToolActive, planConduits, planDrawingLines,
                                completedWorkItemIds, viewerStatusMessage, planNotes, selectedNoteForPopup, planJumps,
                                nativeScrollX, nativeScrollY, x, y
                            )
                        }
                    )
                    // The scroll offsets are read here so the overlay redraws when the view moves.
                    key(nativeScrollX.value, nativeScrollY.value) {
                        NativeOverlayCanvas(
                            livePdfView.value, showOverlays.value, visiblePlanLayers.value, planNotes.value,
                            planTextItems.value, planBoxes.value, planConduits.value, planDrawingLines.value,
                            planHighlights.value, planSymbols.value, planScaleLines.value, planJumps.value,
                            completedWorkItemIds.value, showCompletedItems.value, pdfPageWidth.value,
                            pdfPageHeight.value, totalPdfPages.value
                        )
                    }
                }
            }
        } else if (route == "workspace_asset_detail") {
            // The document view scrolls by itself, so it is not put inside the scrolling column.
            val doc = selectedWorkspaceAssetDocument.value
            // Without a document only a Back button is shown.
            if (doc == null) {
                Button(onClick = { backToWorkspaceAssets(screen) }) { Text("Back") }
            } else {
                // Back returns to the list the document came from; checklist edits go into the
                // selected document and are saved through onSaveRows.
                WorkspaceAssetDocumentView(
                    doc,
                    onBack = { navigateToAssetScreen(doc, screen) },
                    onChecklistChanged = { rows -> onRowsUpdated(doc, selectedWorkspaceAssetDocument, rows) },
                    onSaveChecklist = { rows ->
                        onSaveRows(
                            doc, scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId,
                            selectedPlanSet, selectedProjectId, authToken, selectedWorkspaceAssetDocument, rows
                        )
                    }
                )
            }
        } else Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            when {
                route == "home" -> {
                    Text(name, color = Color.Black, fontWeight = FontWeight.Bold)
                    Text(status.value, color = Color.Black)
                    Text(serverStatus.value, color = Color.Black)
                    if (loggedIn.value) Text(readCurrentEmployeeName(currentEmployeeName), color = Color.Black)
                    if (!loggedIn.value) {
                        OutlinedTextField(companyInput.value, { onCompanyInputChange(companyInput, it) }, label = { Text("Company") })
                        OutlinedTextField(email.value, { onEmailChange(email, it) }, label = { Text("Email") })
                        OutlinedTextField(
                            password.value, { onPasswordChange(password, it) },
                            label = { Text("Password") }, visualTransformation = PasswordVisualTransformation()
                        )
                        Button(onClick = {
                            onLogIn(
                                scope, companyInput, email, password, prefs, authToken, selectedCompany,
                                currentEmployeeName, currentEmployeeRole, currentLicenseType, loggedIn, status
                            )
                        }) { Text("Log In") }
                        Button(onClick = { openCreateProfile(screen) }) { Text("Create Profile") }
                    }
                    Button(onClick = { onCheckServer(scope, serverStatus) }) { Text("Check Server") }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { openBendCalcFromHome(screen) }) { Text("Bend Calc") }
                        Button(onClick = { openFractionCalcFromHome(screen) }) { Text("Fraction Calc") }
                    }
                    Button(onClick = { launchPdfPickerFromHome(openPdfLauncher) }) { Text("Open PDF") }
                    Text(openStatus.value, color = Color.Black)
                    if (loggedIn.value) {
                        Button(onClick = {
                            loadPlanSetsFromHome(
                                scope, screen, projectStatus, planSetStatus, authToken, selectedCompany, projects,
                                selectedProjectId, selectedProjectName, planSetNames, planSetIds, planSetVersions,
                                planSetLastEditBy, planSetLastEditTime
                            )
                        }) { Text("Load Plan Sets") }
                        Button(onClick = {
                            logOut(
                                loggedIn, screen, status, authToken, currentEmployeeName, currentEmployeeRole,
                                currentLicenseType, projects, selectedProjectId, selectedProjectName, projectStatus,
                                planSetNames, planSetStatus
                            )
                        }) { Text("Log Out") }
                    }
                }
                route == "create_profile" -> {
                    OutlinedTextField(createProfileName.value, { onCreateProfileNameChange(createProfileName, it) }, label = { Text("Name") })
                    OutlinedTextField(createProfileEmail.value, { onCreateProfileEmailChange(createProfileEmail, it) }, label = { Text("Email") })
                    OutlinedTextField(
                        createProfilePassword.value, { onCreateProfilePasswordChange(createProfilePassword, it) },
                        label = { Text("Password") }, visualTransformation = PasswordVisualTransformation()
                    )
                    Button(onClick = {
                        onCreateProfile(
                            createProfileEmail, createProfilePassword, createProfileStatus, email, password,
                            currentEmployeeRole, currentLicenseType, selectedCompany, authToken, loggedIn,
                            createProfileName, status, screen
                        )
                    }) { Text("Create Local Profile") }
                    Button(onClick = { navigateHome(screen) }) { Text("Back") }
                    Text(createProfileStatus.value, color = Color.Black)
                }
                route == "workspace" -> {
                    // Shared by the plan set buttons and the project buttons below.
                    val selectProject = { project: MobileProject ->
                        onProjectSelected(
                            project, selectedProjectId, selectedProjectName, openStatus, selectedPlanSet,
                            selectedPlanSetId, selectedPlanVersion, selectedPlanLastEditBy, selectedPlanLastEditTime,
                            showTechnicalDetails, context, localPlanMeta, selectedPdfPath, downloadStatus,
                            extractedFiles, overlayStatus, planNotes, planTextItems, planBoxes, planConduits,
                            planDrawingLines, planHighlights, planSymbols, planScaleLines, planJumps, planLayers,
                            visiblePlanLayers, externalOverlays, planOutOfDateMessage, screen
                        )
                    }
                    Text(projectStatus.value, color = Color.Black)
                    Text(planSetStatus.value, color = Color.Black)
                    // One button per loaded plan set: it opens as a one-file project of the project that holds it.
                    readPlanSetNames(planSetNames).forEachIndexed { index, planSetName ->
                        Button(onClick = {
                            val planSetId = readPlanSetIds(planSetIds).getOrElse(index) { "" }
                            val owner = readProjects(projects).firstOrNull { project ->
                                project.files.any { it.planSetId.ifBlank { it.fileId } == planSetId }
                            }
                            val file = MobileProjectFile(
                                planSetId, planSetId, planSetName, "plan_set",
                                readPlanSetVersions(planSetVersions).getOrElse(index) { "" },
                                readPlanSetLastEditBy(planSetLastEditBy).getOrElse(index) { "" },
                                readPlanSetLastEditTime(planSetLastEditTime).getOrElse(index) { "" }
                            )
                            selectProject(MobileProject(owner?.projectId.orEmpty(), owner?.projectName.orEmpty(), listOf(file)))
                        }) { Text(planSetName) }
                    }
                    Button(onClick = {
                        onLoadPlanSets(
                            scope, screen, projectStatus, planSetStatus, authToken, selectedCompany, projects,
                            selectedProjectId, selectedProjectName, planSetNames, planSetIds, planSetVersions,
                            planSetLastEditBy, planSetLastEditTime
                        )
                    }) { Text("Refresh") }
                    // Project buttons select the whole project, which opens its first file.
                    for (project in projects.value) {
                        Button(onClick = { selectProject(project) }) { ProjectNameText(project) }
                    }
                    Text(openStatus.value, color = Color.Black)
                    Button(onClick = { navigateHome(screen) }) { Text("Back") }
                }
                route == "plan_details" -> {
                    Text(selectedPlanSet.value, color = Color.Black, fontWeight = FontWeight.Bold)
                    Text("Version: ${selectedPlanVersion.value}", color = Color.Black)
                    Text("Last edit: ${selectedPlanLastEditBy.value} ${selectedPlanLastEditTime.value}", color = Color.Black)
                    if (planOutOfDateMessage.value.isNotBlank()) Text(planOutOfDateMessage.value, color = Color(0xFFB00020))
                    Text(openStatus.value, color = Color.Black)
                    Text(downloadStatus.value, color = Color.Black)
                    Button(onClick = {
                        onOpenPlanSet(
                            context, scope, selectedPdfPath, openStatus, selectedPlanSetId, pdfPageWidth,
                            pdfPageHeight, totalPdfPages, screen
                        )
                    }) { Text("Open Plan Set") }
                    Button(onClick = {
                        onDownloadPlanSet(
                            scope, downloadStatus, context, selectedPlanSetId, selectedCompany, authToken,
                            selectedPlanVersion, localPlanMeta, planOutOfDateMessage, extractedFiles, overlayStatus,
                            selectedPdfPath, planNotes, planTextItems, planBoxes, planConduits, planDrawingLines,
                            planHighlights, planSymbols, planScaleLines, planJumps, planLayers, visiblePlanLayers,
                            externalOverlays
                        )
                    }) { DownloadButtonLabel(selectedPdfPath) }
                    Button(onClick = { toggleTechnicalDetails(showTechnicalDetails) }) { TechnicalDetailsButtonLabel(showTechnicalDetails) }
                    // Technical details list the markup status and every extracted file.
                    if (showTechnicalDetails.value) {
                        Text(overlayStatus.value, color = Color.Black)
                        extractedFiles.value.forEach { Text(it, color = Color.DarkGray) }
                    }
                    Button(onClick = { openWorkspace(screen) }) { Text("Back") }
                }
                route == "viewer_menu" -> {
                    Button(onClick = { openWorkspaceAssets(screen) }) { WorkspaceAssetsButtonLabel(currentLicenseType) }
                    Button(onClick = { openLayers(screen) }) { Text("Layers") }
                    Button(onClick = { openOverlays(screen) }) { OverlayManagerButtonLabel(currentLicenseType) }
                    Button(onClick = { openCompleted(screen) }) { UpdateCompletedButtonLabel(currentLicenseType) }
                    Button(onClick = { openFieldKnowledge(screen) }) { FieldKnowledgeButtonLabel(currentLicenseType) }
                    Button(onClick = { openBendCalc(screen) }) { Text("Bend Calc") }
                    Button(onClick = { openFractionCalc(screen) }) { Text("Fraction Calc") }
                    Button(onClick = {
                        toggleMobileEditing(currentEmployeeRole, currentLicenseType, mobileEditingEnabled, viewerStatusMessage)
                    }) { mobileEditingToggleLabel(mobileEditingEnabled) }
                    Button(onClick = { launchPdfPicker(openPdfLauncher) }) { Text("Open PDF") }
                    Button(onClick = { openPlanViewer(screen) }) { Text("Plan Viewer") }
                    Button(onClick = { openSettings(screen) }) { settingsLabel(currentLicenseType) }
                    Text(viewerStatusMessage.value, color = Color.Black)
                }
                route == "settings" -> {
                    Button(onClick = { onTogglePlanUpdateNotifications(planUpdateNotificationsEnabled) }) {
                        PlanUpdateNotificationsButtonContent(planUpdateNotificationsEnabled)
                    }
                    OutlinedTextField(
                        notificationWindowText.value, { onNotificationWindowTextChange(notificationWindowText, it) },
                        label = { Text("Notification window") }
                    )
                    Button(onClick = { onNotificationsBack(screen) }) { Text("Back") }
                }
                route == "layers" -> {
                    Button(onClick = { showAllPlanLayers(planLayers, visiblePlanLayers) }) { Text("Show All") }
                    Button(onClick = { showFirstPlanLayer(planLayers, visiblePlanLayers) }) { Text("Show First") }
                    for (layerName in planLayers.value) {
                        // Visibility is read at composition; the click passes that value, and the
                        // state write recomposes the list.
                        val isVisible = layerName in visiblePlanLayers.value
                        Button(onClick = { toggleLayerVisibility(isVisible, layerName, visiblePlanLayers) }) { layerToggleLabel(isVisible, layerName) }
                    }
                    Button(onClick = { openViewerMenuFromLayers(screen) }) { Text("Back") }
                }
                route == "overlays" -> {
                    Button(onClick = { toggleShowOverlays(showOverlays) }) { showOverlaysLabel(showOverlays) }
                    externalOverlays.value.forEach { Text("${it.name} (${it.relativePath})", color = Color.Black) }
                    Button(onClick = { openViewerMenuFromOverlays(screen) }) { Text("Back") }
                }
                route == "completed" -> {
                    Button(onClick = { toggleCompletedTool(completedToolActive) }) { selectToolLabel(completedToolActive) }
                    Button(onClick = { toggleShowCompletedItems(showCompletedItems) }) { greyOutLabel(showCompletedItems) }
                    Button(onClick = { openPlanViewerFromTools(screen) }) { Text("Back to Viewer") }
                }
                route == "bend_calc" -> {
                    Button(onClick = { openViewerOrHome(loggedIn, selectedPdfPath, screen) }) { Text("Back") }
                    OutlinedTextField(conduitOffsetInput.value, { onConduitOffsetChange(conduitOffsetInput, it) }, label = { Text("Offset (in)") })
                    OutlinedTextField(conduitRollInput.value, { onConduitRollChange(conduitRollInput, it) }, label = { Text("Roll (in)") })
                    OutlinedTextField(conduitAngleInput.value, { onConduitAngleChange(conduitAngleInput, it) }, label = { Text("Angle (deg)") })
                    Button(onClick = { runConduitBends(conduitOffsetInput, conduitRollInput, conduitAngleInput, conduitBendResult) }) { Text("Calculate") }
                    Text(conduitBendResult.value, color = Color.Black)
                }
                route == "fraction_calc" -> {
                    Button(onClick = { openViewerOrHomeFromPdf(loggedIn, selectedPdfPath, screen) }) { Text("Back") }
                    Text(fractionDisplay.value, color = Color.Black, fontWeight = FontWeight.Bold)
                    Text(fractionCalculatorStatus.value, color = Color.Black)
                    // These adapters call the wrappers with the calculator states in each
                    // wrapper's own parameter order; the states share types, so another order
                    // would still compile but write the wrong state.
                    val operation = { apply: (MutableState<String>, MutableState<String>, MutableState<Double?>, MutableState<String?>, MutableState<Boolean>) -> Unit ->
                        apply(fractionDisplay, fractionCalculatorStatus, fractionStoredValue, fractionPendingOperation, fractionFreshEntry)
                    }
                    val digit = { apply: (MutableState<String>, MutableState<Boolean>, MutableState<String>) -> Unit ->
                        apply(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay)
                    }
                    Row {
                        CalculatorButton("C") { clearFraction(fractionDisplay, fractionStoredValue, fractionPendingOperation, fractionFreshEntry, fractionCalculatorStatus) }
                        CalculatorButton("⌫") { backspaceFraction(fractionFreshEntry, fractionDisplay, fractionCalculatorStatus) }
                        CalculatorButton("÷") { operation(::fractionDivide) }
                        CalculatorButton("×") { operation(::fractionMultiply) }
                    }
                    Row {
                        CalculatorButton("7") { digit(::fractionDigit7) }
                        CalculatorButton("8") { digit(::fractionDigit8) }
                        CalculatorButton("9") { digit(::fractionDigit9) }
                        CalculatorButton("-") { operation(::fractionSubtract) }
                    }
                    Row {
                        CalculatorButton("4") { digit(::fractionDigit4) }
                        CalculatorButton("5") { digit(::fractionDigit5) }
                        CalculatorButton("6") { digit(::fractionDigit6) }
                        CalculatorButton("+") { operation(::fractionAdd) }
                    }
                    Row {
                        CalculatorButton("1") { digit(::fractionDigit1) }
                        CalculatorButton("2") { digit(::fractionDigit2) }
                        CalculatorButton("3") { digit(::fractionDigit3) }
                        // The "/" key types a fraction bar, not division.
                        CalculatorButton("/") { digit(::onFractionDivide) }
                    }
                    Row {
                        CalculatorButton("0") { digit(::onFractionZero) }
                        CalculatorButton(".") { digit(::onFractionDecimalPoint) }
                        CalculatorButton("space") { digit(::onFractionSpace) }
                        CalculatorButton("=") {
                            onFractionEquals(fractionStoredValue, fractionPendingOperation, fractionDisplay, fractionCalculatorStatus, fractionFreshEntry)
                        }
                    }
                }
                route == "field_knowledge" -> {
                    // Titles are filtered by the current search, ignoring case; the change handler
                    // filters again with the new text because the state is not updated yet when it
                    // runs.
                    val filteredTitles = FIELD_KNOWLEDGE_TITLES.filter { it.contains(fieldKnowledgeSearch.value.trim(), ignoreCase = true) }
                    Button(onClick = { onFieldKnowledgeBack(screen) }) { Text("Back") }
                    OutlinedTextField(
                        fieldKnowledgeSearch.value,
                        {
                            val term = it.trim()
                            onFieldKnowledgeSearchChange(
                                FIELD_KNOWLEDGE_TITLES.filter { title -> title.contains(term, ignoreCase = true) },
                                fieldKnowledgeSearch, scope, selectedCompany, email, authToken, fieldKnowledgeStatus, it
                            )
                        },
                        label = { Text("Search") }
                    )
                    for (title in filteredTitles) {
                        Button(onClick = {
                            onFieldKnowledgeTitleClick(title, fieldKnowledgeSelectedTitle, scope, selectedCompany, email, authToken, fieldKnowledgeStatus)
                        }) { FieldKnowledgeTitleButtonContent(title) }
                    }
                    if (fieldKnowledgeSelectedTitle.value.isNotBlank()) {
                        Text("Selected: ${fieldKnowledgeSelectedTitle.value}", color = Color.Black, fontWeight = FontWeight.Bold)
                    }
                    OutlinedTextField(fieldKnowledgeRequestTitle.value, { onFieldKnowledgeRequestTitleChange(fieldKnowledgeRequestTitle, it) }, label = { Text("Request title") })
                    OutlinedTextField(fieldKnowledgeRequestBody.value, { onFieldKnowledgeRequestBodyChange(fieldKnowledgeRequestBody, it) }, label = { Text("Request details") })
                    Button(onClick = {
                        onFieldKnowledgeRequestSubmit(
                            fieldKnowledgeRequestTitle, fieldKnowledgeRequestBody, scope, selectedCompany, email, authToken, fieldKnowledgeStatus
                        )
                    }) { Text("Submit Request") }
                    Text(fieldKnowledgeStatus.value, color = Color.Black)
                }
                route == "workspace_assets" -> {
                    // Adapter for the six open buttons, passing the states in the onOpen
                    // functions' parameter order.
                    val open = { handler: (CoroutineScope, MutableState<String>, MutableState<String>, MutableState<String>, MutableState<String>, MutableState<String>, MutableState<String>, MutableState<String>, MutableState<List<String>>, MutableState<String>, MutableState<String>) -> Unit ->
                        handler(
                            scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
                            selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, screen
                        )
                    }
                    Button(onClick = { onWorkspaceAssetsBack(screen) }) { Text("Back") }
                    Button(onClick = { open(::onOpenPhotos) }) { Text("Photos") }
                    Button(onClick = { open(::onOpenPunchLists) }) { Text("Punch Lists") }
                    Button(onClick = { open(::onOpenHomeRunChecklists) }) { Text("Home Run Checklists") }
                    Button(onClick = { open(::onOpenConduitWireSchedules) }) { Text("Conduit/Wire Schedules") }
                    Button(onClick = { open(::onOpenPanelSchedules) }) { Text("Panel Schedules") }
                    Button(onClick = { open(::onOpenEventCalendar) }) { Text("Event Calendar") }
                    Text(workspaceAssetStatus.value, color = Color.Black)
                }
                route == "photos" -> {
                    Button(onClick = { navigateAfterPhotoMenu(selectedPlanSetId, screen) }) { Text("Back") }
                    Button(onClick = {
                        onPhotosRefresh(
                            scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
                            selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey
                        )
                    }) { Text("Refresh") }
                    Button(onClick = { onTakePhotoPreview(takePhotoPreviewLauncher) }) { Text("Take Photo") }
                    // The preview and its buttons show only while a taken picture waits.
                    photoPreviewBitmap.value?.let { preview ->
                        Image(preview.asImageBitmap(), "Photo preview", Modifier.fillMaxWidth().height(200.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = {
                                captureAndUploadPhoto(
                                    preview, photoCount, capturedPhotoBitmaps, photos, scope, workspaceAssetStatus,
                                    selectedCompany, selectedWorkspacePhotoJobKey, selectedProjectName, selectedPlanSetId,
                                    selectedPlanSet, selectedProjectId, authToken, workspaceAssetFiles, photoPreviewBitmap
                                )
                            }) { Text("Upload") }
                            Button(onClick = { clearPhotoPreview(photoPreviewBitmap) }) { Text("Discard") }
                        }
                    }
                    Button(onClick = { launchUploadExistingPhoto(uploadExistingPhotoLauncher) }) { Text("Upload Existing") }
                    Text(workspaceAssetStatus.value, color = Color.Black)
                    for (fileName in workspaceAssetFiles.value) {
                        Button(onClick = {
                            downloadPhotoAction(
                                fileName, scope, selectedWorkspacePhotoName, selectedWorkspacePhotoBitmap, workspaceAssetStatus,
                                selectedCompany, selectedWorkspacePhotoJobKey, selectedProjectName, selectedPlanSetId,
                                selectedPlanSet, selectedProjectId, authToken
                            )
                        }) { photoNameLabel(fileName) }
                    }
                    // The downloaded photo shows below the list once it has loaded.
                    selectedWorkspacePhotoBitmap.value?.let { photo ->
                        Text(selectedWorkspacePhotoName.value, color = Color.Black)
                        Image(photo.asImageBitmap(), selectedWorkspacePhotoName.value, Modifier.fillMaxWidth().height(240.dp))
                    }
                    photos.value.forEach { Text(it, color = Color.DarkGray) }
                }
                route == "punch_lists" -> {
                    Button(onClick = { onPunchListsBack(screen) }) { Text("Back") }
                    Button(onClick = {
                        onPunchListsRefresh(
                            scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
                            selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey
                        )
                    }) { Text("Refresh") }
                    Text(workspaceAssetStatus.value, color = Color.Black)
                    for (fileName in workspaceAssetFiles.value) {
                        Button(onClick = {
                            onPunchListFileClick(
                                fileName, scope, selectedWorkspaceAssetDocument, workspaceAssetStatus, context, selectedCompany,
                                selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, screen
                            )
                        }) { PunchListFileButtonContent(fileName) }
                    }
                }
                route.startsWith("asset_list:") -> {
                    // The route is "asset_list:<title>:<folder>".
                    val title = route.removePrefix("asset_list:").substringBeforeLast(':')
                    // The folder is the text after the last ":", so a title may contain ":" while
                    // a folder may not.
                    val folder = route.substringAfterLast(':')
                    Button(onClick = { openWorkspaceAssets(screen) }) { Text("Back") }
                    Text(title, color = Color.Black, fontWeight = FontWeight.Bold)
                    Button(onClick = {
                        loadAssetListFolder(
                            folder, scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId,
                            selectedPlanSet, selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey
                        )
                    }) { Text("Refresh") }
                    Text(workspaceAssetStatus.value, color = Color.Black)
                    for (fileName in workspaceAssetFiles.value) {
                        Button(onClick = {
                            openAssetDocument(
                                title, folder, fileName, scope, selectedWorkspaceAssetDocument, workspaceAssetStatus, context,
                                selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId,
                                authToken, screen
                            )
                        }) { assetNameLabel(fileName) }
                    }
                }
                else -> Button(onClick = { backToHome(screen) }) { Text("Home") }
            }
        }

        // The note dialog floats over whatever screen is showing, as long as a note is selected.
        selectedNoteForPopup.value?.let { note ->
            AlertDialog(
                onDismissRequest = { closeNotePopup(selectedNoteForPopup) },
                title = { noteNumberText(note) },
                text = { noteBodyText(note) },
                confirmButton = { notePopupButton(selectedNoteForPopup) }
            )
        }
    }
}
