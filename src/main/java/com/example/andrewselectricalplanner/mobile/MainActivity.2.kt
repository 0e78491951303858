package com.example.andrewselectricalplanner.mobile

import java.io.File
import org.json.JSONObject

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
            // A missing "pixel_size" falls back to 24, and the rectangle width and height in turn
            // default to this value, so a box with none of the three keys is a 24 by 24 square.
            val pixelSize = item.optDouble("pixel_size", 24.0).toFloat()
            // Only the exact kind "rectangle_gutter" marks a rectangle; any other or missing kind
            // gives a plain box.
            val kind = item.optString("kind", "")
            val pdfPos = item.optJSONObject("pdf_pos")
            // The label tries "label", then "size", then the literal "box". The page index prefers
            // the item's own "pdf_page_index" over the one inside "pdf_pos".
            output.add(
                PlanBoxItem(
                    xPixels = pos.optDouble(0).toFloat(),
                    yPixels = pos.optDouble(1).toFloat(),
                    label = item.optString("label", item.optString("size", "box")),
                    pixelSize = pixelSize,
                    rectWidth = item.optDouble("rect_width", pixelSize.toDouble()).toFloat(),
                    rectHeight = item.optDouble("rect_height", pixelSize.toDouble()).toFloat(),
                    isRectangle = kind == "rectangle_gutter",
                    color = colorFromJson(item.opt("color"), PlanColor(1f, 0f, 0f, 1f)),
                    layer = item.optString("layer", "New Layer"),
                    linkedPageIndex = item.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(pdfPos),
                    linkedPdfX = pdfXFrom(pdfPos),
                    linkedPdfY = pdfYFrom(pdfPos),
                    linkedPdfWidth = item.optFloatOrNull("pdf_width"),
                    linkedPdfHeight = item.optFloatOrNull("pdf_height")
                )
            )
        }
        output
    } catch (e: Exception) {
        // Any parse error, such as invalid JSON, discards every box read so far rather than
        // returning a partial list.
        emptyList()
    }
}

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
            // Four numbers are needed: start x, start y, end x, end y. Shorter arrays skip the
            // whole conduit, and extra entries are ignored.
            if (points.length() < 4) continue
            val colorValue = item.opt("color")
            val pdfPoints = item.optJSONArray("pdf_points")
            // Entry 0 of "pdf_points" is the start point and entry 1 the end point.
            val startPoint = pdfPointAt(pdfPoints, 0)
            val endPoint = pdfPointAt(pdfPoints, 1)
            // Endpoints without their own page index fall back to the line-level one.
            val lineLevelPageIndex = item.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(startPoint)
            // Conduits take their label from "size", always draw solid, and carry a feet label
            // built from "length_feet", which is 0 when absent.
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

private fun parseDrawingLines(file: File): List<PlanLineItem> {
    val content = readFileText(file)
    if (content.isBlank()) return emptyList()
    return try {
        val output = mutableListOf<PlanLineItem>()
        val root = JSONObject(content)
        // Output keeps this order: straight lines, then curved lines, then arrows. addLines has no
        // try of its own, so a throw in any group discards the lines already gathered from the
        // earlier groups too.
        addLines(root, output, "lines", "line")
        addLines(root, output, "curved_lines", "curved")
        addLines(root, output, "arrows", "arrow")
        output
    } catch (e: Exception) {
        emptyList()
    }
}

private fun addLines(root: JSONObject, output: MutableList<PlanLineItem>, key: String, kind: String) {
    val lines = root.optJSONArray(key) ?: return
    for (index in 0 until lines.length()) {
        val item = lines.optJSONObject(index) ?: continue
        val points = item.optJSONArray("points") ?: continue
        // Lines need four numbers, start x and y then end x and y; shorter arrays are skipped.
        if (points.length() < 4) continue
        val pdfPoints = item.optJSONArray("pdf_points")
        val startPoint = pdfPointAt(pdfPoints, 0)
        val endPoint = pdfPointAt(pdfPoints, 1)
        // Same page fallback as conduits: the line-level index comes from "pdf_page_index" or else
        // the start point, and each endpoint without its own index uses that line-level one.
        val lineLevelPageIndex = item.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(startPoint)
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
                linkedPageIndex = lineLevelPageIndex,
                linkedStartPageIndex = pdfPageIndexFrom(startPoint) ?: lineLevelPageIndex,
                linkedStartPdfX = pdfXFrom(startPoint),
                linkedStartPdfY = pdfYFrom(startPoint),
                linkedEndPageIndex = pdfPageIndexFrom(endPoint) ?: lineLevelPageIndex,
                linkedEndPdfX = pdfXFrom(endPoint),
                linkedEndPdfY = pdfYFrom(endPoint)
            )
        )
    }
}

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
            // "rect" must hold four numbers; fewer skips the highlight.
            if (rect.length() < 4) continue
            // The color's own alpha is dropped: the separate "opacity" field, 0.4 by default,
            // replaces it below, so a fully opaque stored color still draws translucent.
            val rawColor = colorFromJson(item.opt("color"), PlanColor(1f, 1f, 0f, 1f))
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
                    rawColor.copy(alpha = opacity),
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
            output.add(
                PlanSymbolItem(
                    x = pos.optDouble(0).toFloat(),
                    y = pos.optDouble(1).toFloat(),
                    type = item.optString("type", "SYM"),
                    size = item.optDouble("size", 1.0).toFloat(),
                    layer = item.optString("layer", "New Layer"),
                    linkedPageIndex = item.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(pdfPos),
                    linkedPdfX = pdfXFrom(pdfPos),
                    linkedPdfY = pdfYFrom(pdfPos)
                )
            )
        }
        output
    } catch (e: Exception) {
        emptyList()
    }
}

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
            // Scale lines follow the same page fallback as drawn lines; their label defaults to
            // "scale" and their style is always solid.
            val lineLevelPageIndex = item.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(startPoint)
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
                    linkedPageIndex = lineLevelPageIndex,
                    linkedStartPageIndex = pdfPageIndexFrom(startPoint) ?: lineLevelPageIndex,
                    linkedStartPdfX = pdfXFrom(startPoint),
                    linkedStartPdfY = pdfYFrom(startPoint),
                    linkedEndPageIndex = pdfPageIndexFrom(endPoint) ?: lineLevelPageIndex,
                    linkedEndPdfX = pdfXFrom(endPoint),
                    linkedEndPdfY = pdfYFrom(endPoint)
                )
            )
        }
        output
    } catch (e: Exception) {
        emptyList()
    }
}

private fun parseLayers(file: File): Pair<List<String>, List<String>> {
    val content = readFileText(file)
    // A blank file gets the same single default layer, also visible, as unreadable JSON does.
    if (content.isBlank()) return listOf("New Layer") to listOf("New Layer")
    return try {
        val root = JSONObject(content)
        val layersArray = root.optJSONArray("layers")
        val visibleArray = root.optJSONArray("visible_layers")
        val layers = mutableListOf<String>()
        val visible = mutableListOf<String>()
        if (layersArray != null) {
            for (index in 0 until layersArray.length()) {
                // Blank or missing names are dropped; optString also turns non-string entries into
                // their text form.
                layersArray.optString(index).takeIf { it.isNotBlank() }?.let(layers::add)
            }
        }
        if (visibleArray != null) {
            for (index in 0 until visibleArray.length()) {
                visibleArray.optString(index).takeIf { it.isNotBlank() }?.let(visible::add)
            }
        }
        // Duplicates are removed keeping the first occurrence, so ["A", "B", "A"] becomes ["A",
        // "B"]. With no usable names the single default "New Layer" is used.
        val safeLayers = if (layers.isNotEmpty()) layers.distinct() else listOf("New Layer")
        // An empty or missing visible list means every layer is visible, not none.
        val safeVisible = if (visible.isNotEmpty()) visible.distinct() else safeLayers
        safeLayers to safeVisible
    } catch (e: Exception) {
        listOf("New Layer") to listOf("New Layer")
    }
}

private fun parseJumps(file: File): List<PlanJumpItem> {
    val content = readFileText(file)
    if (content.isBlank()) return emptyList()
    return try {
        val output = mutableListOf<PlanJumpItem>()
        val root = JSONObject(content)
        // A file without a "jumps" array yields no jumps rather than an error.
        val jumps = root.optJSONArray("jumps") ?: return emptyList()
        for (index in 0 until jumps.length()) {
            val item = jumps.optJSONObject(index) ?: continue
            // A missing start or end, or one without "pos", becomes a null endpoint; the jump
            // itself is still added.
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
 * Returns null when the object or its "pos" array is missing. Absent view state means no pan and a
 * zoom of 1.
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
        linkedPageIndex = point.optIntOrNull("pdf_page_index") ?: pdfPageIndexFrom(pdfPos),
        linkedPdfX = pdfXFrom(pdfPos),
        linkedPdfY = pdfYFrom(pdfPos)
    )
}

private fun parseExternalOverlays(file: File): List<PlanExternalOverlay> {
    val content = readFileText(file)
    if (content.isBlank()) return emptyList()
    return try {
        val output = mutableListOf<PlanExternalOverlay>()
        val root = JSONObject(content)
        val overlays = root.optJSONArray("overlays") ?: return emptyList()
        for (index in 0 until overlays.length()) {
            val item = overlays.optJSONObject(index) ?: continue
            // The path tries "relative_path", then "path", then empty. Overlays default to
            // enabled, page 0 and full opacity.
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
