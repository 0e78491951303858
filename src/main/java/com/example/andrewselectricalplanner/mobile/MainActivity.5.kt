package com.example.andrewselectricalplanner.mobile

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.pdf.PdfPoint
import androidx.pdf.view.PdfView
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

// An empty visible set means every layer is shown.
private fun layerVisible(visibleSet: Set<String>, layer: String): Boolean =
    visibleSet.isEmpty() || visibleSet.contains(layer)

// Legacy desktop coordinates stack the pages bottom-up at twice the PDF scale.
private fun convertLegacyDesktopPoint(
    view: PdfView?,
    desktopPageSpan: Float,
    totalPdfPages: Int,
    pdfPageHeight: Int,
    desktopX: Float,
    desktopY: Float,
): Offset? {
    val targetView = view ?: return null
    // Page bands are counted from the bottom, and out-of-range Y is clamped to the first or last
    // page. For example, with span 1600 and 3 pages, Y = 2000 gives band 1, so PDF page (3 - 1) -
    // 1 = 1.
    val pageIndexFromBottom = (desktopY / desktopPageSpan).toInt().coerceIn(0, totalPdfPages - 1)
    val pdfPage = (totalPdfPages - 1) - pageIndexFromBottom
    // This leaves the Y offset inside the band, still measured upward from its bottom.
    val localYFromBottom = desktopY - (pageIndexFromBottom * desktopPageSpan)

    val pdfX = desktopX / 2f
    // Halving undoes the doubled desktop scale, and the clamp keeps the point on the page's
    // height.
    val pdfY = (localYFromBottom / 2f).coerceIn(0f, pdfPageHeight.toFloat())
    // Returns null when the view cannot map the point, so callers can skip the line.
    val point = targetView.pdfToViewPoint(PdfPoint(pdfPage, pdfX, pdfY)) ?: return null
    return Offset(point.x, point.y)
}

private fun convertNativePdfPoint(
    view: PdfView?,
    pdfPageIndex: Int?,
    pdfX: Float?,
    pdfY: Float?,
): Offset? {
    val targetView = view ?: return null
    // Any missing native field makes the point unusable, which triggers the legacy fallback in the
    // callers.
    if (pdfPageIndex == null || pdfX == null || pdfY == null) {
        return null
    }
    val point = targetView.pdfToViewPoint(PdfPoint(pdfPageIndex, pdfX, pdfY)) ?: return null
    return Offset(point.x, point.y)
}

private fun convertLineStart(
    view: PdfView?,
    desktopPageSpan: Float,
    totalPdfPages: Int,
    pdfPageHeight: Int,
    line: PlanLineItem,
): Offset? {
    // Native PDF fields win when complete, and the endpoint's own page index overrides the line's
    // shared one. Only otherwise are the legacy desktop coordinates used.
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

private fun DrawScope.drawOverlayText(text: String, center: Offset, color: Int, textSize: Float = 24f, bold: Boolean = true) {
    drawIntoCanvas { canvas ->
        val paint = Paint().apply {
            this.color = color
            this.textSize = textSize
            this.textAlign = Paint.Align.CENTER
            this.isFakeBoldText = bold
        }
        // Shift the baseline so the text is vertically centred on the point.
        val y = center.y - ((paint.descent() + paint.ascent()) / 2f)
        canvas.nativeCanvas.drawText(text, center.x, y, paint)
    }
}

private fun lineLength(p1: Offset, p2: Offset): Float {
    val dx = p2.x - p1.x
    val dy = p2.y - p1.y
    return hypot(dx, dy)
}

private fun DrawScope.drawDashedLine(
    p1: Offset,
    p2: Offset,
    color: Color,
    strokeWidth: Float,
    dash: Float = 12f,
    gap: Float = 8f,
) {
    val len = lineLength(p1, p2)
    // Lines shorter than 1px are skipped, which also keeps the t / len division below away from
    // zero.
    if (len < 1f) return
    val dx = p2.x - p1.x
    val dy = p2.y - p1.y
    var t = 0f
    while (t < len) {
        // The last dash is clipped so it never overshoots p2.
        val t2 = min(t + dash, len)
        val a = t / len
        val b = t2 / len
        val s = Offset(p1.x + dx * a, p1.y + dy * a)
        val e = Offset(p1.x + dx * b, p1.y + dy * b)
        drawLine(color, s, e, strokeWidth = strokeWidth)
        // Each step advances one dash plus one gap, so with the defaults a 40px line gets dashes
        // at 0, 20 and 40.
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
    // With zero segments nothing is drawn, and even segments take c1 while odd ones take c2.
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
    if (len < 1f) return
    val dx = p2.x - p1.x
    val dy = p2.y - p1.y
    // This unit normal relies on len being at least 1.
    val nx = -dy / len
    val ny = dx / len
    // The control point sits 22% of the length off the midpoint, against the normal. A 100px line
    // bows about 22px.
    val ctrl = Offset(
        x = (p1.x + p2.x) / 2f + nx * len * 0.22f * -1f,
        y = (p1.y + p2.y) / 2f + ny * len * 0.22f * -1f,
    )

    var prev = p1
    val segments = 24
    for (i in 1..segments) {
        val t = i / segments.toFloat()
        val omt = 1f - t
        val x = omt * omt * p1.x + 2f * omt * t * ctrl.x + t * t * p2.x
        val y = omt * omt * p1.y + 2f * omt * t * ctrl.y + t * t * p2.y
        val curr = Offset(x, y)
        // Dotted curves draw only the even segments, 12 of the 24.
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
    // Curved lines ignore altColor.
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
    line.copy(color = PlanColor(0.55f, 0.55f, 0.55f, 0.9f))
} else {
    line
}

private fun DrawScope.drawArrowHead(p1: Offset, p2: Offset, color: PlanColor, strokeWidth: Float) {
    val dx = p2.x - p1.x
    val dy = p2.y - p1.y
    val angle = atan2(dy, dx)
    val headLen = 18f
    // Barbs at ±150° from the line direction lean 30° back from p2, each 18px long.
    val a1 = angle + Math.toRadians(150.0).toFloat()
    val a2 = angle - Math.toRadians(150.0).toFloat()
    val h1 = Offset(p2.x + cos(a1) * headLen, p2.y + sin(a1) * headLen)
    val h2 = Offset(p2.x + cos(a2) * headLen, p2.y + sin(a2) * headLen)
    val c = color.toComposeColor()
    drawLine(c, p2, h1, strokeWidth = strokeWidth)
    drawLine(c, p2, h2, strokeWidth = strokeWidth)
}
