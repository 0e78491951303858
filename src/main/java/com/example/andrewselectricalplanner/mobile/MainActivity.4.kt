package com.example.andrewselectricalplanner.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.pdf.view.PdfView
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

@Composable
fun NativeOverlayCanvas(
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
    completedWorkItemIds: Set<String> = emptySet(),
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // Nothing is drawn until overlays are on and the page size and page count are all
        // positive, because every legacy conversion below takes them as inputs.
        if (!showOverlays || pdfPageWidth <= 0 || pdfPageHeight <= 0 || totalPdfPages <= 0) return@Canvas
        val visibleSet = visibleLayerNames.toSet()
        // Per-page span handed to the legacy conversion. For example, a page height of 792 gives
        // 792 * 2 + 30 = 1614.
        val desktopPageSpan = pdfPageHeight * 2.0f + 30.0f
        // Layers paint in this order, so later lists draw over earlier ones and highlights end up
        // underneath. Each corner tries native PDF coordinates first and falls back to legacy x/y
        // on its own.
        planHighlights
            .filter { layerVisible(visibleSet, it.layer) }
            .forEach { item ->
                val p1 = convertNativePdfPoint(pdfView, item.pdfPageIndex1 ?: item.pdfPageIndex, item.pdfX1, item.pdfY1)
                    ?: convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item.x1, item.y1)
                // A corner without its own page index uses the item's pdfPageIndex.
                val p2 = convertNativePdfPoint(pdfView, item.pdfPageIndex2 ?: item.pdfPageIndex, item.pdfX2, item.pdfY2)
                    ?: convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item.x2, item.y2)
                if (p1 != null && p2 != null) {
                    val color = item.color.toComposeColor()
                    // min and abs let the two corners be given in any order.
                    drawRect(
                        color = color,
                        topLeft = Offset(min(p1.x, p2.x), min(p1.y, p2.y)),
                        size = androidx.compose.ui.geometry.Size(abs(p2.x - p1.x), abs(p2.y - p1.y))
                    )
                }
            }
        planDrawingLines
            .filter { layerVisible(visibleSet, it.layer) }
            .forEach { drawn ->
                val item = completedLine(showCompletedItems, completedWorkItemIds, "line", drawn)
                val p1 = convertLineStart(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, drawn)
                val p2 = convertLineEnd(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, drawn)
                if (p1 != null && p2 != null) {
                    drawLineStyled(item, p1, p2, 4f)
                    if (item.kind == "arrow") drawArrowHead(p1, p2, item.color, 4f)
                }
            }
        planScaleLines
            .filter { layerVisible(visibleSet, it.layer) }
            .forEach { item ->
                val p1 = convertLineStart(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item)
                val p2 = convertLineEnd(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item)
                if (p1 != null && p2 != null) drawScaleLikeDesktop(item, p1, p2)
            }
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
                    // The length is kept at least 1 so a zero-length conduit does not divide by
                    // zero. Its unit vector is then (0, 0) and both labels sit on the endpoints.
                    val len = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1f)
                    val ux = dx / len
                    val uy = dy / len
                    // The normal is the direction rotated 90 degrees. End labels sit 34 px inward
                    // from each end and 4 px to the side.
                    val nx = -uy
                    val ny = ux
                    // Labels of lines changed by completedLine are drawn grey
                    val labelColor = if (drawn != item) android.graphics.Color.rgb(70, 70, 70) else android.graphics.Color.BLACK
                    if (item.lengthLabel.isNotBlank()) {
                        drawOverlayText(item.lengthLabel, Offset(mid.x, mid.y - 18f), labelColor, 22f)
                    }
                    if (item.label.isNotBlank()) {
                        drawOverlayText(item.label, Offset(p1.x + ux * 34f + nx * 4f, p1.y + uy * 34f + ny * 4f), labelColor, 20f)
                        drawOverlayText(item.label, Offset(p2.x - ux * 34f + nx * 4f, p2.y - uy * 34f + ny * 4f), labelColor, 20f)
                    }
                }
            }
        planBoxes
            .filter { layerVisible(visibleSet, it.layer) }
            .forEach { item ->
                val hasPdfCoords = item.pdfPageIndex != null && item.pdfX != null && item.pdfY != null && item.pdfWidth != null && item.pdfHeight != null
                val start = if (hasPdfCoords) convertNativePdfPoint(pdfView, item.pdfPageIndex!!, item.pdfX!!, item.pdfY!!) else convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item.x, item.y)
                // PDF page y grows upward, so the far corner is at pdfY - pdfHeight. The legacy
                // path adds rectHeight instead.
                val end = if (hasPdfCoords) convertNativePdfPoint(pdfView, item.pdfPageIndex!!, item.pdfX!! + item.pdfWidth!!, item.pdfY!! - item.pdfHeight!!) else convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item.x + item.rectWidth, item.y + item.rectHeight)
                if (start != null && end != null) {
                    val left = min(start.x, end.x)
                    val top = min(start.y, end.y)
                    // Each side is at least 18 px so degenerate boxes stay visible.
                    val w = abs(end.x - start.x).coerceAtLeast(18f)
                    val h = abs(end.y - start.y).coerceAtLeast(18f)
                    val color = item.color.toComposeColor()
                    drawRect(color = color, topLeft = Offset(left, top), size = androidx.compose.ui.geometry.Size(w, h), style = Stroke(width = 4f))
                    // Keeps the text before the first "x" and drops "/11". For example, "4/11x6"
                    // becomes "4", and a label with no "x" is kept whole.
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
                    // The base 42 x 32 box scales with size. A size of 1.5 gives 63 x 48.
                    val w = 42f * item.size
                    val h = 32f * item.size
                    // The near-opaque white fill goes first so the border and the type text stay
                    // readable over the plan.
                    drawRect(color = Color.White.copy(alpha = 0.92f), topLeft = Offset(center.x - w / 2f, center.y - h / 2f), size = androidx.compose.ui.geometry.Size(w, h))
                    drawRect(color = Color.Black, topLeft = Offset(center.x - w / 2f, center.y - h / 2f), size = androidx.compose.ui.geometry.Size(w, h), style = Stroke(width = 3f))
                    drawOverlayText(item.type, center, android.graphics.Color.BLACK, 18f)
                }
            }
        planTextItems
            .filter { layerVisible(visibleSet, it.layer) }
            .forEach { item ->
                val pos = convertNativePdfPoint(pdfView, item.pdfPageIndex, item.pdfX, item.pdfY)
                    ?: convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, item.x, item.y)
                if (pos != null && item.text.isNotBlank()) {
                    // Color channels run 0..1 and are scaled to 0..255, then clamped.
                    val color = android.graphics.Color.argb(
                        (item.color.a * 255f).toInt().coerceIn(0, 255),
                        (item.color.r * 255f).toInt().coerceIn(0, 255),
                        (item.color.g * 255f).toInt().coerceIn(0, 255),
                        (item.color.b * 255f).toInt().coerceIn(0, 255)
                    )
                    // Font size is scaled by 1.4 and clamped to 14..34. A size of 10 gives 14, and
                    // 30 gives 34.
                    drawOverlayText(item.text, pos, color, (item.fontSize * 1.4f).coerceIn(14f, 34f), false)
                }
            }
        planJumps
            .filter { layerVisible(visibleSet, it.layer) }
            .forEach { jump ->
                listOf(jump.start, jump.end).forEach { endpoint ->
                    if (endpoint != null) {
                        val pos = convertNativePdfPoint(pdfView, endpoint.pdfPageIndex, endpoint.pdfX, endpoint.pdfY)
                            ?: convertLegacyDesktopPoint(pdfView, desktopPageSpan, totalPdfPages, pdfPageHeight, endpoint.x, endpoint.y)
                        if (pos != null) {
                            val label = "J${jump.number}"
                            // Width grows with the label. "J12" gives 3 * 15 + 10 = 55, and the 34
                            // floor applies only to shorter text.
                            val w = max(34f, label.length * 15f + 10f)
                            val h = 26f
                            drawRect(color = Color(1f, 0.25f, 0.70f, 0.55f), topLeft = Offset(pos.x - w / 2f, pos.y - h / 2f), size = androidx.compose.ui.geometry.Size(w, h))
                            drawOverlayText(label, pos, android.graphics.Color.rgb(125, 25, 120), 22f)
                        }
                    }
                }
            }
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
}
