/*
 * Plain data holders for plan overlays, project listings and offline metadata, with no behaviour
 * of their own. Each overlay item keeps a legacy position plus nullable PDF-page coordinates, so
 * items saved without PDF coordinates still load. Each item also carries a layer name that
 * matches, as a plain string, the names in DownloadResult's layers and visibleLayers.
 * DownloadResult gathers every item list from one plan set folder with its status text, file list
 * and PDF path. MobileProject groups the MobileProjectFile entries listed under one project.
 */
package com.example.andrewselectricalplanner.mobile

// Plan overlay items read from a plan set's overlay_data files. Positions are legacy desktop
// pixels (x, y); the pdf* fields, when present, are native PDF page coordinates.

data class PlanColor(val r: Float, val g: Float, val b: Float, val a: Float)

data class PlanNote(
    val number: Int,
    val x: Float,
    val y: Float,
    val text: String,
    val layer: String,
    val pdfPageIndex: Int?,
    val pdfX: Float?,
    val pdfY: Float?
)

/**
 * Unlike PlanNote, a text item carries its own font size and colour.
 */
data class PlanTextItem(
    val x: Float,
    val y: Float,
    val text: String,
    val fontSize: Float,
    val color: PlanColor,
    val layer: String,
    val pdfPageIndex: Int?,
    val pdfX: Float?,
    val pdfY: Float?
)

/**
 * Holds both a square pixelSize and rectWidth/rectHeight, with isRectangle telling which shape the
 * item is; PDF width and height are nullable like the PDF position.
 */
data class PlanBoxItem(
    val x: Float,
    val y: Float,
    val label: String,
    val pixelSize: Float,
    val rectWidth: Float,
    val rectHeight: Float,
    val isRectangle: Boolean,
    val color: PlanColor,
    val layer: String,
    val pdfPageIndex: Int?,
    val pdfX: Float?,
    val pdfY: Float?,
    val pdfWidth: Float?,
    val pdfHeight: Float?
)

/**
 * One type serves conduits, drawing lines and scale lines, and kind tells them apart. Each
 * endpoint has its own page index besides the shared pdfPageIndex, so the two ends may sit on
 * different pages. altColor and lengthLabel have defaults, so lines read without a second colour
 * or a length need not supply them.
 */
data class PlanLineItem(
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val label: String,
    val style: String,
    val color: PlanColor,
    val kind: String,
    val altColor: PlanColor? = null,
    val lengthLabel: String = "",
    val layer: String,
    val pdfPageIndex: Int?,
    val pdfPageIndex1: Int?,
    val pdfX1: Float?,
    val pdfY1: Float?,
    val pdfPageIndex2: Int?,
    val pdfX2: Float?,
    val pdfY2: Float?
)

/**
 * A rectangle given by two corners, with the same per-corner page fields as PlanLineItem.
 */
data class PlanHighlightItem(
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val color: PlanColor,
    val layer: String,
    val pdfPageIndex: Int?,
    val pdfPageIndex1: Int?,
    val pdfX1: Float?,
    val pdfY1: Float?,
    val pdfPageIndex2: Int?,
    val pdfX2: Float?,
    val pdfY2: Float?
)

data class PlanSymbolItem(
    val x: Float,
    val y: Float,
    val type: String,
    val size: Float,
    val layer: String,
    val pdfPageIndex: Int?,
    val pdfX: Float?,
    val pdfY: Float?
)

/**
 * Stores the pan offsets and zoom next to the position.
 */
data class PlanJumpEndpoint(
    val x: Float,
    val y: Float,
    val panX: Float,
    val panY: Float,
    val zoom: Float,
    val pdfPageIndex: Int?,
    val pdfX: Float?,
    val pdfY: Float?
)

/**
 * Either endpoint may be null, so a jump can exist with only a start or only an end.
 */
data class PlanJumpItem(
    val number: Int,
    val name: String,
    val start: PlanJumpEndpoint?,
    val end: PlanJumpEndpoint?,
    val layer: String
)

data class PlanExternalOverlay(
    val name: String,
    val relativePath: String,
    val enabled: Boolean,
    val pageIndex: Int,
    val opacity: Float
)

// Everything read from one downloaded plan set folder.
data class DownloadResult(
    val status: String,
    val files: List<String>,
    val overlaySummary: String,
    val pdfPath: String,
    val notes: List<PlanNote>,
    val textItems: List<PlanTextItem>,
    val boxes: List<PlanBoxItem>,
    val conduits: List<PlanLineItem>,
    val drawingLines: List<PlanLineItem>,
    val highlights: List<PlanHighlightItem>,
    val symbols: List<PlanSymbolItem>,
    val scaleLines: List<PlanLineItem>,
    val jumps: List<PlanJumpItem>,
    val layers: List<String>,
    val visibleLayers: List<String>,
    val externalOverlays: List<PlanExternalOverlay>
)

// What mobile_plan_set_meta.json records about the copy saved for offline use.
data class LocalPlanSetMeta(
    val planSetId: String = "",
    val company: String = "",
    val downloadedVersion: String = "",
    val downloadedAt: Long = 0L,
    val pdfPath: String = ""
)

/**
 * Built by loadPlanSetResult, where missing JSON keys become empty strings rather than null.
 */
internal data class MobileProject(
    val projectId: String,
    val projectName: String,
    val files: List<MobileProjectFile>
)

/**
 * version is kept as text; the plan set tests compare versions such as "3" and "4" as strings.
 */
internal data class MobileProjectFile(
    val fileId: String,
    val planSetId: String,
    val name: String,
    val fileType: String,
    val version: String,
    val lastEditBy: String,
    val lastEditTime: String
)
