package com.example.andrewselectricalplanner.mobile

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.min

// Draws a dimension line: split around the midpoint for the label when long enough, with perpendicular end caps.
private fun drawScaleLikeDesktop(scope: DrawScope, line: PlanLineItem, p1: Offset, p2: Offset) {
    // Lines shorter than 1 px are skipped so the unit vector never divides by zero.
    val len = lineLength(p1, p2); if (len < 1f) return; val ux = (p2.x - p1.x) / len; val uy = (p2.y - p1.y) / len; val color = toComposeColor(line.color); val stroke = 4f
    // Half the label gap is capped at a third of the length. At length 100 that gives 33.3 per
    // side, leaving a third of the line drawn on each end.
    val gap = 90f; val half = min(gap/2f, len/3f)
    if (len > gap) { val mid = Offset((p1.x+p2.x)/2f, (p1.y+p2.y)/2f); scope.drawLine(color, p1, Offset(mid.x-ux*half, mid.y-uy*half), strokeWidth = stroke); scope.drawLine(color, Offset(mid.x+ux*half, mid.y+uy*half), p2, strokeWidth = stroke) } else scope.drawLine(color, p1, p2, strokeWidth = stroke)
    // (tx, ty) is the direction rotated 90°, so each cap is 24 px long and centred on its
    // endpoint.
    val cap = 12f; val tx = -uy; val ty = ux; scope.drawLine(color, Offset(p1.x-tx*cap, p1.y-ty*cap), Offset(p1.x+tx*cap, p1.y+ty*cap), strokeWidth = stroke); scope.drawLine(color, Offset(p2.x-tx*cap, p2.y-ty*cap), Offset(p2.x+tx*cap, p2.y+ty*cap), strokeWidth = stroke)
    if (line.label.isNotBlank()) drawOverlayText(scope, line.label, Offset((p1.x+p2.x)/2f, (p1.y+p2.y)/2f), android.graphics.Color.BLACK, 22f)
}
private fun greatestCommonDivisor(aValue: Long, bValue: Long): Long {
    var a = kotlin.math.abs(aValue)
    var b = kotlin.math.abs(bValue)
    while (b != 0L) {
        val temp = a % b
        a = b
        b = temp
    }
    // Returning 1 when both inputs are zero means callers can always divide by the result.
    return if (a == 0L) 1L else a
}

private fun formatFractionImperial(value: Double, denominator: Int = 16, includeInchMark: Boolean = true): String {
    if (!value.isFinite()) return "Invalid"
    val sign = if (value < 0) "-" else ""
    // Rounds to the nearest 1/denominator. For example, 2.47 * 16 = 39.52 rounds to 40, so whole
    // is 2 and the remainder is 8/16, which reduces to 1/2".
    val scaled = kotlin.math.round(kotlin.math.abs(value) * denominator).toLong()
    val whole = scaled / denominator
    var numerator = scaled % denominator
    if (numerator == 0L) return sign + whole + if (includeInchMark) "\"" else ""
    val divisor = greatestCommonDivisor(numerator, denominator.toLong())
    numerator /= divisor
    val reducedDenominator = denominator / divisor.toInt()
    val fraction = "$numerator/$reducedDenominator"
    val body = if (whole > 0) "$whole $fraction" else fraction
    return sign + body + if (includeInchMark) "\"" else ""
}

private fun parseFractionValue(raw: String): Double? {
    val text = raw.trim().replace("\"", "").replace("in", "", ignoreCase = true)
    if (text.isBlank()) return null
    return try {
        when {
            text.contains(" ") && text.substringAfter(" ").contains("/") -> {
                val whole = text.substringBefore(" ").toDouble()
                val fraction = text.substringAfter(" ")
                val numerator = fraction.substringBefore("/").toDouble()
                val denominator = fraction.substringAfter("/").toDouble()
                // The whole part's sign carries onto the fraction, so "-2 1/2" gives -2.5 rather
                // than -1.5.
                if (denominator == 0.0) null else whole + (numerator / denominator) * if (whole < 0) -1 else 1
            }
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
