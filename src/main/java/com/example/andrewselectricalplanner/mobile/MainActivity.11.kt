package com.example.andrewselectricalplanner.mobile

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope

/**
 * Records a captured photo in the local lists, then uploads it as a JPEG under the selected
 * company, project, plan set and job key.
 */
fun captureAndUploadPhoto(bitmap: Bitmap, photoCount: MutableState<Int>, capturedPhotoBitmaps: MutableState<List<Bitmap>>, photos: MutableState<List<String>>, scope: CoroutineScope, workspaceAssetStatus: MutableState<String>, selectedCompany: MutableState<String>, selectedWorkspacePhotoJobKey: MutableState<String>, selectedProjectName: MutableState<String>, selectedPlanSetId: MutableState<String>, selectedPlanSet: MutableState<String>, selectedProjectId: MutableState<String>, authToken: MutableState<String>, workspaceAssetFiles: MutableState<List<String>>, photoPreviewBitmap: MutableState<Bitmap?>) {
    // The count is incremented before it is read below, so the label and the file name use the new
    // number. For example, a count of 2 gives "Captured photo 3" and "captured_photo_3.jpg".
    setPhotoCount(photoCount, getPhotoCount(photoCount) + 1)
    setCapturedPhotoBitmaps(capturedPhotoBitmaps, getCapturedPhotoBitmaps(capturedPhotoBitmaps) + bitmap)
    setPhotos(photos, getPhotos(photos) + ("Captured photo " + getPhotoCount(photoCount)))
    val out = ByteArrayOutputStream()
    // Encodes the bitmap into memory as JPEG at quality 90. These bytes are the only image data
    // passed to the upload; the bitmap itself is kept in the captured list.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    val photoName = "captured_photo_" + getPhotoCount(photoCount) + ".jpg"
    val photoBytes = out.toByteArray()
    uploadWorkspacePhoto(scope, workspaceAssetStatus, selectedCompany, selectedWorkspacePhotoJobKey, selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, workspaceAssetFiles, photoName, photoBytes)
    // The preview is cleared as soon as the upload call returns.
    setPhotoPreviewBitmap(photoPreviewBitmap, null)
}

fun clearPhotoPreview(photoPreviewBitmap: MutableState<Bitmap?>) {
    setPhotoPreviewBitmap(photoPreviewBitmap, null)
}

fun launchUploadExistingPhoto(uploadExistingPhotoLauncher: ManagedActivityResultLauncher<String, *>) {
    uploadExistingPhotoLauncher.launch("image/*")
}

fun downloadPhotoAction(fileName: String, scope: CoroutineScope, selectedWorkspacePhotoName: MutableState<String>, selectedWorkspacePhotoBitmap: MutableState<Bitmap?>, workspaceAssetStatus: MutableState<String>, selectedCompany: MutableState<String>, selectedWorkspacePhotoJobKey: MutableState<String>, selectedProjectName: MutableState<String>, selectedPlanSetId: MutableState<String>, selectedPlanSet: MutableState<String>, selectedProjectId: MutableState<String>, authToken: MutableState<String>) {
    downloadWorkspacePhoto(scope, selectedWorkspacePhotoName, selectedWorkspacePhotoBitmap, workspaceAssetStatus, selectedCompany, selectedWorkspacePhotoJobKey, selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, fileName)
}

@Composable
fun RowScope.photoNameLabel(fileName: String) {
    Text(cleanWorkspaceDisplayName(fileName))
}

fun navigateAfterPhotoMenu(selectedPlanSetId: MutableState<String>, screen: MutableState<String>) {
    // A blank plan set id, including whitespace only, routes to "workspace" instead of the viewer
    // menu.
    setScreen(screen, if (getSelectedPlanSetId(selectedPlanSetId).isNotBlank()) "viewer_menu" else "workspace")
}

fun openWorkspaceAssets(screen: MutableState<String>) {
    setScreen(screen, "workspace_assets")
}

fun loadAssetListFolder(folder: String, scope: CoroutineScope, workspaceAssetStatus: MutableState<String>, selectedCompany: MutableState<String>, selectedProjectName: MutableState<String>, selectedPlanSetId: MutableState<String>, selectedPlanSet: MutableState<String>, selectedProjectId: MutableState<String>, authToken: MutableState<String>, workspaceAssetFiles: MutableState<List<String>>, selectedWorkspacePhotoJobKey: MutableState<String>) {
    loadWorkspaceAssetList(scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, folder)
}

fun openAssetDocument(title: String, folder: String, fileName: String, scope: CoroutineScope, selectedWorkspaceAssetDocument: MutableState<WorkspaceAssetDocument?>, workspaceAssetStatus: MutableState<String>, context: Context, selectedCompany: MutableState<String>, selectedProjectName: MutableState<String>, selectedPlanSetId: MutableState<String>, selectedPlanSet: MutableState<String>, selectedProjectId: MutableState<String>, authToken: MutableState<String>, screen: MutableState<String>) {
    openWorkspaceAssetDocument(scope, selectedWorkspaceAssetDocument, workspaceAssetStatus, context, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, screen, title, folder, fileName)
}

@Composable
fun RowScope.assetNameLabel(fileName: String) {
    Text(cleanWorkspaceDisplayName(fileName))
}

fun navigateToAssetScreen(doc: WorkspaceAssetDocument, screen: MutableState<String>) {
    // List routes have the form "asset_list:<title>:<folder>". Punch lists have their own screen,
    // and any unrecognised folder returns to "workspace_assets".
    val destination = when (doc.assetFolder) {
        "EventCalendar" -> "asset_list:Event Calendar:EventCalendar"
        "PunchLists" -> "punch_lists"
        "HomeRunChecklists" -> "asset_list:Home Run Checklist:HomeRunChecklists"
        "ConduitWireSchedules" -> "asset_list:Conduit/Wire Schedule:ConduitWireSchedules"
        "PanelSchedules" -> "asset_list:Panel Schedules:PanelSchedules"
        else -> "workspace_assets"
    }
    setScreen(screen, destination)
}

fun onRowsUpdated(doc: WorkspaceAssetDocument, selectedWorkspaceAssetDocument: MutableState<WorkspaceAssetDocument?>, updatedRows: List<Any?>) {
    // A new copy replaces the state value rather than changing doc. It carries the edited rows and
    // marks them unsaved until a save runs.
    setSelectedWorkspaceAssetDocument(selectedWorkspaceAssetDocument, doc.copy(status = "Unsaved changes", rows = updatedRows))
}

fun onSaveRows(doc: WorkspaceAssetDocument, scope: CoroutineScope, workspaceAssetStatus: MutableState<String>, selectedCompany: MutableState<String>, selectedProjectName: MutableState<String>, selectedPlanSetId: MutableState<String>, selectedPlanSet: MutableState<String>, selectedProjectId: MutableState<String>, authToken: MutableState<String>, selectedWorkspaceAssetDocument: MutableState<WorkspaceAssetDocument?>, updatedRows: List<Any?>) {
    saveWorkspaceChecklist(scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, selectedWorkspaceAssetDocument, doc, updatedRows)
}

fun backToWorkspaceAssets(screen: MutableState<String>) {
    setScreen(screen, "workspace_assets")
}

fun backToHome(screen: MutableState<String>) {
    setScreen(screen, "home")
}

fun closeNotePopup(selectedNoteForPopup: MutableState<PlanNote?>) {
    setSelectedNoteForPopup(selectedNoteForPopup, null)
}

@Composable
fun noteNumberText(note: PlanNote) {
    Text("Note N" + note.number)
}

@Composable
fun noteBodyText(note: PlanNote) {
    // Empty or whitespace-only note text shows a placeholder instead of an empty popup.
    Text(note.text.ifBlank { "No note text." })
}

@Composable
fun notePopupButton(selectedNoteForPopup: MutableState<PlanNote?>) {
    // remember keeps one click lambda across recompositions, and it clears the popup note.
    Button(onClick = remember { { setSelectedNoteForPopup(selectedNoteForPopup, null) } }, content = { Text("Close") })
}

@Composable
private fun RowScope.CalculatorButton(label: String, weight: Float = 1.0f, onClick: () -> Unit) {
    // Each button takes a share of the row width in proportion to weight, so with the default of
    // 1.0 buttons in a row are equal width. The height is fixed at 58.dp.
    Button(onClick = onClick, modifier = Modifier.weight(weight).height(58.dp)) {
        Text(text = label, fontWeight = FontWeight.Bold)
    }
}
