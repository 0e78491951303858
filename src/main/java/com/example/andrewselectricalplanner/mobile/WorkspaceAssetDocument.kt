/*
 * Holds one workspace asset as an immutable value carrying its identity, status and display
 * content: header pairs, table or checklist rows, text, an optional bitmap and raw JSON.
 */
package com.example.andrewselectricalplanner.mobile

import android.graphics.Bitmap

/**
 * Every field has a default, so an instance can name only the fields it needs; kind starts as
 * "text" and bitmap as null.
 */
data class WorkspaceAssetDocument(
    val title: String = "",
    val assetFolder: String = "",
    val fileName: String = "",
    val status: String = "",
    val kind: String = "text",
    val headerRows: List<Pair<String, String>> = emptyList(),
    val tableHeaders: List<String> = emptyList(),
    val tableRows: List<List<String>> = emptyList(),
    val checklistRows: List<Pair<String, Boolean>> = emptyList(),
    val bodyText: String = "",
    val bitmap: Bitmap? = null,
    val localPath: String = "",
    val rawJson: String = "",
    val workspaceJobKey: String = ""
)
