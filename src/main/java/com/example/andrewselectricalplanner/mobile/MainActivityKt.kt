package com.example.andrewselectricalplanner.mobile

import androidx.compose.ui.graphics.Color
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

private const val DESKTOP_PAGE_GAP = 30.0f
private const val DESKTOP_RENDER_SCALE = 2.0f

private fun listFilesRecursive(folder: File, prefix: String = ""): List<String> {
    // listFiles returns null for a non-directory or on an I/O error, which gives an empty list.
    val files = folder.listFiles() ?: return emptyList()
    val result = mutableListOf<String>()
    for (child in files) {
        if (child.isDirectory) {
            // Directories are listed with a trailing slash before their contents.
            result.add("$prefix${child.name}/")
            result.addAll(listFilesRecursive(child, "$prefix${child.name}/"))
        } else {
            result.add("$prefix${child.name}")
        }
    }
    return result
}

private fun readFileText(file: File): String {
    return try {
        // A read failure returns "", the same as an empty file.
        file.readText()
    } catch (e: Exception) {
        ""
    }
}

private fun JSONObject.optFloatOrNull(key: String): Float? {
    if (!has(key) || isNull(key)) return null
    // A value that is not numeric reads as NaN here and is returned as null, not 0.
    val value = optDouble(key, Double.NaN)
    return if (value.isNaN()) null else value.toFloat()
}

private fun JSONObject.optIntOrNull(key: String): Int? {
    if (!has(key) || isNull(key)) return null
    // optInt falls back to -1, so negative and non-numeric page indexes both come back as null. A
    // valid index must be 0 or more.
    val value = optInt(key, -1)
    return if (value >= 0) value else null
}

private fun pdfPageIndexFrom(point: JSONObject?): Int? = point?.optIntOrNull("page_index")

private fun pdfXFrom(point: JSONObject?): Float? = point?.optFloatOrNull("pdf_x")

private fun pdfYFrom(point: JSONObject?): Float? = point?.optFloatOrNull("pdf_y")

private fun pdfPointAt(array: JSONArray?, index: Int): JSONObject? = array?.optJSONObject(index)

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

private fun secondColorFromJson(value: Any?): PlanColor? {
    return try {
        val obj = value as? JSONObject ?: return null
        val colors = obj.optJSONArray("colors") ?: return null
        // A second colour exists only when "colors" holds at least two entries. Channels it lacks
        // default to opaque blue.
        if (colors.length() < 2) return null
        colorFromJson(colors.optJSONArray(1), PlanColor(0f, 0f, 1f, 1f))
    } catch (e: Exception) {
        null
    }
}

private fun PlanColor.toComposeColor(): Color = Color(r, g, b, a)

private fun formatFeetLabel(lengthFeet: Double): String {
    if (lengthFeet <= 0.0) return ""
    // Rounds to whole feet, e.g. 12.6 gives "-13'-". Zero or negative lengths give an empty label.
    return "-${kotlin.math.round(lengthFeet).toInt()}'-"
}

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

private fun stableWorkItemId(prefix: String, line: PlanLineItem): String {
    // The per-end page falls back to the shared pdfPageIndex, then to -1, so lines with no page
    // info still get an id.
    val page1 = line.pdfPageIndex1 ?: line.pdfPageIndex ?: -1
    val page2 = line.pdfPageIndex2 ?: line.pdfPageIndex ?: -1
    // PDF coordinates win over screen coordinates when present, so the id stays the same across
    // render scales.
    val x1 = line.pdfX1 ?: line.x1
    val y1 = line.pdfY1 ?: line.y1
    val x2 = line.pdfX2 ?: line.x2
    val y2 = line.pdfY2 ?: line.y2
    // Coordinates are rounded so small float drift keeps the same id, e.g. x1 12.4 and 11.6 both
    // give 12.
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

private fun isHiddenWorkspaceMetaFile(name: String): Boolean {
    val base = name.substringAfterLast('/').lowercase(Locale.US)
    return base == "_server_asset.json" ||
        base.endsWith("_server_asset.json") ||
        base.startsWith("_server_asset")
}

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

fun JSONObject.firstString(vararg keys: String): String {
    for (key in keys) {
        val value = optString(key, "").trim()
        if (value.isNotBlank()) return value
    }
    return ""
}

private fun cleanWorkspaceDisplayName(value: String): String {
    return value
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .trim()
        .replace(Regex("""(?i)\.(json|pdf|jpg|jpeg|png|webp|txt)$"""), "")
        .trim()
}

private fun workspaceAssetTitleFromJson(title: String, json: JSONObject, fileName: String): String {
    val saved = json.firstString("panel_name", "name", "title", "list_name", "schedule_name", "rfi_name", "event_title")
    // The saved name wins, then the file name, then the given title.
    return cleanWorkspaceDisplayName(saved.ifBlank { fileName }.ifBlank { title })
}
