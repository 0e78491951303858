package com.example.andrewselectricalplanner.mobile

import android.graphics.PointF
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.pdf.PdfPoint
import androidx.pdf.view.PdfView
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

// Tap handling on the PDF view (conduits, drawing lines, notes and jumps),
// the point and segment geometry behind it, and the menu and label actions of the screen.

// Handles a tap on the live PDF view. With the completed tool active, the nearest visible line
// within reach is toggled as completed; otherwise the topmost visible note is opened, or a jump
// endpoint scrolls the view to its opposite endpoint.
internal fun onPlanTap(livePdfView: MutableState<PdfView?>, visiblePlanLayers: MutableState<List<String>>, completedToolActive: MutableState<Boolean>, planConduits: MutableState<List<PlanLineItem>>, planDrawingLines: MutableState<List<PlanLineItem>>, completedWorkItemIds: MutableState<Set<String>>, viewerStatusMessage: MutableState<String>, planNotes: MutableState<List<PlanNote>>, selectedNoteForPopup: MutableState<PlanNote?>, planJumps: MutableState<List<PlanJumpItem>>, nativeScrollX: MutableState<Int>, nativeScrollY: MutableState<Int>, tapX: Float, tapY: Float) {
    val view = livePdfView.value ?: return
    val visibleTapLayers = visiblePlanLayers.value.toSet()
    if (completedToolActive.value) {
        val tap = Offset(tapX, tapY)
        // The prefix feeds stableWorkItemId, so a conduit and a drawing line with the same data
        // get separate completed ids.
        val candidates = planConduits.value.map { "conduit" to it } + planDrawingLines.value.map { "line" to it }
        var best: Pair<String, PlanLineItem>? = null
        var bestDistance = Float.MAX_VALUE
        for ((prefix, line) in candidates) {
            // Hidden layers never take taps.
            if (!tapLayerVisible(visibleTapLayers, line.layer)) continue
            // Lines with an endpoint that can't be mapped onto the view are skipped.
            val a = linePointStart(view, line) ?: continue
            val b = linePointEnd(view, line) ?: continue
            val d = distanceToSegment(tap, a, b)
            // Only lines within 44 view pixels count, and the nearest wins. With strict "<", a tie
            // keeps the earlier candidate, so a conduit beats a drawing line at equal distance.
            if (d < bestDistance && d <= 44.0f) {
                bestDistance = d
                best = prefix to line
            }
        }
        // When no line is in reach, the tap falls through to notes and jumps even with the
        // completed tool active.
        if (best != null) {
            val id = stableWorkItemId(best.first, best.second)
            completedWorkItemIds.value = if (completedWorkItemIds.value.contains(id)) completedWorkItemIds.value - id else completedWorkItemIds.value + id
            // This reads the set after the toggle, so the message matches the new state.
            viewerStatusMessage.value = if (completedWorkItemIds.value.contains(id)) "Marked completed." else "Removed completed mark."
            return
        }
    }
    // The last matching note is treated as topmost. A hit is a 110 by 110 pixel box centred on the
    // note.
    val noteHit = planNotes.value.lastOrNull { note ->
        if (!tapLayerVisible(visibleTapLayers, note.layer)) {
            false
        } else {
            val point = nativePoint(view, note.pdfPageIndex, note.pdfX, note.pdfY)
            point != null && abs(tapX - point.x) <= 55.0f && abs(tapY - point.y) <= 55.0f
        }
    }
    if (noteHit != null) {
        selectedNoteForPopup.value = noteHit
        viewerStatusMessage.value = "Note N" + noteHit.number
        return
    }
    // Later jumps take priority. The start endpoint is tried first. If its opposite end can't be
    // placed, jumpTo returns false and the search goes on to this jump's end and then to earlier
    // jumps.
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
private fun distanceToSegment(point: Offset, a: Offset, b: Offset): Float {
    val dx = b.x - a.x
    val dy = b.y - a.y
    val lenSq = dx * dx + dy * dy
    // A segment up to 0.1 pixels long is measured as a point, which avoids dividing by a near-zero
    // length.
    if (lenSq <= 0.01f) {
        return hypot(point.x - a.x, point.y - a.y)
    }
    // t projects the point onto the line and is clamped to the segment. With a=(0,0) and b=(10,0),
    // point (5,3) gives t=0.5 and distance 3. Point (15,4) clamps to t=1, giving hypot(5,4) ≈ 6.4.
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
    // The offset moves the target to the view centre. With a width of 1000 and a target x of 700,
    // dx=200.
    val dx = (targetPoint.x - view.width / 2.0f).roundToInt()
    val dy = (targetPoint.y - view.height / 2.0f).roundToInt()
    view.scrollBy(dx, dy)
    // This stores the position read back from the view after scrolling, not the requested offset.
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

internal fun openWorkspaceAssets(screen: MutableState<String>) {
    screen.value = "workspace_assets"
}

@Composable
internal fun RowScope.WorkspaceAssetsButtonLabel(currentLicenseType: MutableState<String>) {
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
