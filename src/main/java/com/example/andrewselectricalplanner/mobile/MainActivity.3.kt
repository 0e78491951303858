package com.example.andrewselectricalplanner.mobile

import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.pdf.view.PdfView
import java.io.File
import java.util.Locale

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

@Composable
fun NativePdfViewer(
    pdfFile: File,
    modifier: Modifier = Modifier,
    onPdfViewportChanged: (PdfView) -> Unit = {},
    onPdfTap: (Float, Float) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    // This requires the composition to be hosted directly by a FragmentActivity; any other context
    // type throws ClassCastException.
    val activity = context as FragmentActivity

    // The id is keyed on the file path, so the same file keeps its container across
    // recompositions. A new path gets a new id, so no fragment is found under it and a fresh
    // viewer is created.
    val containerId = remember(pdfFile.absolutePath) {
        View.generateViewId()
    }

    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            FragmentContainerView(viewContext).apply {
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
                val fragment = AepPdfViewerFragment().apply {
                    this.onPdfTap = onPdfTap
                    this.onPdfViewportChanged = { pdfView ->
                        onPdfViewportChanged(pdfView)
                    }
                }

                activity.supportFragmentManager.beginTransaction()
                    .replace(containerId, fragment)
                    .commitNow()

                // commitNow runs the transaction synchronously, so the fragment is already
                // attached when the document is assigned.
                fragment.documentUri = Uri.fromFile(pdfFile)
            } else if (existingFragment is AepPdfViewerFragment) {
                // update runs on every recomposition, so the callbacks are reassigned here;
                // otherwise the reused fragment would keep calling lambdas from an earlier
                // composition.
                existingFragment.onPdfTap = onPdfTap
                existingFragment.onPdfViewportChanged = { pdfView ->
                    onPdfViewportChanged(pdfView)
                }
            }
        }
    )
}

fun loadOverlayData(unzipFolder: File): DownloadResult {
    val overlayFolder = unzipFolder.resolve("overlay_data")
    val notes = parseNotes(overlayFolder.resolve("notes.json"))
    val textItems = parseTextItems(overlayFolder.resolve("text.json"))
    val boxes = parseBoxes(overlayFolder.resolve("boxes.json"))
    val conduits = parseConduits(overlayFolder.resolve("conduit.json"))
    val drawingLines = parseDrawingLines(overlayFolder.resolve("drawing.json"))
    val highlights = parseHighlights(overlayFolder.resolve("drawing.json"))
    val symbols = parseSymbols(overlayFolder.resolve("symbols.json"))
    val scaleLines = parseScaleLines(overlayFolder.resolve("scale.json"))
    val jumps = parseJumps(overlayFolder.resolve("jumps.json"))
    val layers = parseLayers(overlayFolder.resolve("layers.json"))
    val externalOverlays = parseExternalOverlays(overlayFolder.resolve("overlays.json"))
    val files = listFilesRecursive(unzipFolder)
    // Locale.US keeps the extension check independent of the device language. Only the first match
    // in listing order is used, and an empty string means no PDF was found.
    val pdf = files.firstOrNull { it.lowercase(Locale.US).endsWith(".pdf") }.orEmpty()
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
        // layers is a pair: the first list is counted and shown, and the second is passed through
        // unchanged.
        appendLine("Layers: ${layers.first.size}")
        append("External overlays: ${externalOverlays.size}")
    }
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
