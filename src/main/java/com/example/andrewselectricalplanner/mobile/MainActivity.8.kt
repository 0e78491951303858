package com.example.andrewselectricalplanner.mobile

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    downloadStatus.value = result.status
    extractedFiles.value = result.files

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

    // An empty set of markup reports "Markup failed to load", even when the saved set simply has
    // no markup.
    overlayStatus.value =
        if (markupCount > 0) {
            "Markup loaded"
        } else {
            "Markup failed to load"
        }

    // A blank path keeps the PDF that is already selected.
    if (result.pdfPath.isNotEmpty()) {
        selectedPdfPath.value = result.pdfPath
    }

    planNotes.value = result.notes
    planTextItems.value = result.textItems
    planBoxes.value = result.boxes
    planConduits.value = result.conduits
    planDrawingLines.value = result.drawingLines
    planHighlights.value = result.highlights
    planSymbols.value = result.symbols
    planScaleLines.value = result.scaleLines
    planJumps.value = result.jumps
    planLayers.value = result.layers.ifEmpty { listOf("New Layer") }
    // This reads planLayers after the line above has set it, so when no visible layers were saved,
    // every layer (at least "New Layer") is shown. Keep this order.
    visiblePlanLayers.value = result.visibleLayers.ifEmpty { planLayers.value }
    externalOverlays.value = result.externalOverlays
}

// Loads the plan set saved under filesDir/planSetId if its PDF is still present.
private fun loadSavedPlanSetIfPresent(
    context: Context,
    localPlanMeta: MutableState<LocalPlanSetMeta>,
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
    val unzipFolder = context.filesDir.resolve(planSetId)
    val meta = readLocalPlanSetMeta(unzipFolder)
    localPlanMeta.value = meta

    // Metadata alone is not enough: the named PDF must still exist under the plan set's folder.
    if (meta.pdfPath.isNotBlank() && unzipFolder.resolve(meta.pdfPath).exists()) {
        // This is set first; applyDownloadResult overwrites it only if the result carries its own
        // non-empty path.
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

        // This replaces the status that applyDownloadResult just copied from the result, so it
        // must stay after that call.
        downloadStatus.value =
            "Downloaded version: ${meta.downloadedVersion.ifBlank { "unknown" }}"

        val newestVersion = selectedPlanVersion.value

        // A warning appears only when both versions are known and differ. If either version is
        // blank, the message is cleared.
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
        // Clearing the path makes openCurrentPlanSet ask for a download instead of opening a stale
        // file.
        selectedPdfPath.value = ""
        planOutOfDateMessage.value = ""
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

    if (pdfPathText.isBlank()) {
        openStatus.value = "Download this plan set first."
        return
    }

    // This uses the same layout as the saved set: filesDir/planSetId/pdfPath.
    val pdfFile = context.filesDir
        .resolve(selectedPlanSetId.value)
        .resolve(selectedPdfPath.value)

    if (!pdfFile.exists()) {
        openStatus.value = "PDF file not found: ${pdfFile.absolutePath}"
        return
    }

    openStatus.value = "Opening plan set..."

    scope.launch {
        val pageInfo = withContext(Dispatchers.IO) {
            val descriptor = ParcelFileDescriptor.open(
                pdfFile,
                ParcelFileDescriptor.MODE_READ_ONLY
            )

            val renderer = PdfRenderer(descriptor)

            val totalPages = renderer.pageCount

            // Width and height come from the first page only and are stored for the whole set.
            val page = renderer.openPage(0)

            val width = page.width
            val height = page.height

            // PdfRenderer allows one open page and must not be closed while a page is open, so the
            // page is closed first.
            page.close()
            renderer.close()
            descriptor.close()

            Triple(width, height, totalPages)
        }

        // These writes run back on the scope's dispatcher after the IO block returns.
        pdfPageWidth.value = pageInfo.first
        pdfPageHeight.value = pageInfo.second
        totalPdfPages.value = pageInfo.third

        // The screen switches only after the page size and count are set.
        currentScreen.value = "plan_viewer"
    }
}
