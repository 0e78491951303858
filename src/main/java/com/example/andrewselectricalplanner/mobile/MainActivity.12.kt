package com.example.andrewselectricalplanner.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// This part of the file shows the composable that renders a workspace asset document:
// its heading, status, file name, header rows, and the image, table, checklist or
// plain-text body, depending on the document kind.
@Composable
private fun WorkspaceAssetDocumentView(
    doc: WorkspaceAssetDocument,
    onBack: () -> Unit,
    onChecklistChanged: (List<Pair<String, Boolean>>) -> Unit = {},
    onSaveChecklist: (List<Pair<String, Boolean>>) -> Unit = {}
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).background(Color.White).padding(10.dp)) {
        Button(onClick = onBack) { InkText("Back") }
        // A blank title falls back to the last path segment, e.g. "jobs/panel.png" shows
        // "panel.png"; a name without '/' is shown whole.
        Text(doc.title.ifBlank { doc.fileName.substringAfterLast('/') }, color = Color.Black, fontWeight = FontWeight.Bold)
        Text(doc.status, color = Color.Black)
        Text(doc.fileName, color = Color.DarkGray)
        Spacer(Modifier.height(8.dp))

        for ((k, v) in doc.headerRows) {
            // Rows with blank values are skipped entirely, key included.
            if (v.isNotBlank()) Text("$k: $v", color = Color.Black)
        }
        Spacer(Modifier.height(8.dp))

        // Kinds are matched as exact strings; any other kind shows the plain-text body.
        when (doc.kind) {
            "image" -> {
                val bitmap = doc.bitmap
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = doc.fileName,
                        modifier = Modifier.fillMaxWidth().height(360.dp),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Text("Image could not be loaded.", color = Color.Black)
                }
            }
            "table" -> {
                if (doc.tableHeaders.isNotEmpty()) {
                    Row(
                        Modifier.fillMaxWidth().background(Color(0.82f, 0.82f, 0.82f, 1f)).padding(6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        doc.tableHeaders.forEach { h -> Text(h, modifier = Modifier.weight(1f), color = Color.Black, fontWeight = FontWeight.Bold) }
                    }
                }
                // The header row above is still drawn when there are no rows.
                if (doc.tableRows.isEmpty()) Text("No rows found in this file.", color = Color.Black)
                doc.tableRows.forEachIndexed { ri, row ->
                    Row(
                        Modifier.fillMaxWidth().background(if (ri % 2 == 0) Color(0.96f, 0.96f, 0.96f, 1f) else Color.White).padding(6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Extra cells beyond the header count are dropped so each row has no more
                        // weighted columns than the header row; with no headers every cell is
                        // shown.
                        val cells = if (doc.tableHeaders.isNotEmpty()) row.take(doc.tableHeaders.size) else row
                        cells.forEach { c -> Text(c, modifier = Modifier.weight(1f), color = Color.Black) }
                    }
                }
            }
            "checklist" -> {
                // Keyed on fileName and rawJson, so local toggles survive recomposition but reset
                // when another document or new raw content arrives; a changed checklistRows alone
                // does not reset them.
                val checklistState = remember(doc.fileName, doc.rawJson) { mutableStateOf(doc.checklistRows) }
                Text("Tap items to check or uncheck.", color = Color.DarkGray)
                Spacer(Modifier.height(6.dp))

                if (checklistState.value.isEmpty()) Text("No checklist rows found.", color = Color.Black)
                checklistState.value.forEachIndexed { idx, pair ->
                    val label = pair.first
                    val checked = pair.second
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp)
                            .background(if (checked) Color(0.85f, 0.95f, 0.85f, 1f) else Color(0.94f, 0.94f, 0.94f, 1f))
                            .clickable {
                                // Builds a new list rather than mutating, so the state sees a
                                // different value and recomposes; only the tapped index flips, and
                                // its label is kept.
                                val updated = checklistState.value.mapIndexed { i, old ->
                                    if (i == idx) label to !checked else old
                                }
                                checklistState.value = updated
                                // The callback gets the same list just stored, so caller and
                                // screen agree without reading the state back.
                                onChecklistChanged(updated)
                            }
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(if (checked) "☑ " else "☐ ", color = Color.Black)
                        Text(label, color = Color.Black)
                    }
                }

                Spacer(Modifier.height(8.dp))
                // Saves the local state, which holds every toggle made since the last reset even
                // if onChecklistChanged ignores them.
                Button(onClick = { onSaveChecklist(checklistState.value) }) {
                    InkText("Save Checklist")
                }
            }
            else -> {
                Text(doc.bodyText.ifBlank { "No preview available." }, color = Color.Black)
            }
        }
    }
}
