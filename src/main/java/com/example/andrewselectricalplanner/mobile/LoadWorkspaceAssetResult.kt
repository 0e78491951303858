/*
 * Fetches workspace assets from the server by trying candidate job keys one after another and
 * stopping at the first that answers with a 2xx status. Both functions use the same company
 * fallback and the same loop: each failure overwrites lastError, so only the last key's failure
 * reaches the caller. The folder listing is packed into a pipe-separated string, while the photo
 * download is wrapped in a WorkspaceAssetDocument that carries the job key that worked.
 */
package com.example.andrewselectricalplanner.mobile

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Lists one workspace asset folder, trying each job alias in order. The result is
 * "OK|<job>|<folder>|<file names, one per line>" or "FAIL|<message>".
 */
internal suspend fun loadWorkspaceAssetResult(
    assetName: String,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>
): String {
    // A blank company becomes "Personal" before any request is made.
    val company = selectedCompany.value.ifBlank { "Personal" }
    // This text survives only when no key is tried at all; any attempted key replaces it.
    var lastError = "No workspace job aliases available."
    for (jobKey in workspaceJobAliases(selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId)) {
        val result = WorkspaceSync.listWorkspaceAssets(company, jobKey, assetName, authToken.value)
        if (result.ok) {
            // A 2xx body that is not JSON or has no "files" array still counts as success, giving
            // an empty name list and a result ending in "OK|job|folder|".
            val files = runCatching { JSONObject(result.body).optJSONArray("files") }.getOrNull()
            val names = (0 until (files?.length() ?: 0)).map { files!!.optString(it) }
            // For example, job "A", folder "Photos" and files x.jpg and y.jpg give
            // "OK|A|Photos|x.jpg\ny.jpg".
            return "OK|$jobKey|$assetName|" + names.joinToString("\n")
        }
        lastError = "$jobKey failed (${result.statusCode}): ${result.error}"
    }
    return "FAIL|$assetName not loaded: $lastError"
}

/**
 * Downloads one photo, trying the photo job key first, then the project name and the shared
 * aliases. The document carries the status text and the decoded bitmap.
 */
internal suspend fun downloadWorkspacePhotoRequest(
    fileName: String,
    selectedCompany: MutableState<String>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>
): WorkspaceAssetDocument {
    val company = selectedCompany.value.ifBlank { "Personal" }
    // The photo key and project name are tried before the aliases; trimming, dropping blanks and
    // distinct mean a key that also appears among the aliases is tried once, at its first place.
    val jobKeys = listOf(selectedWorkspacePhotoJobKey.value, selectedProjectName.value) +
        workspaceJobAliases(selectedProjectName, selectedPlanSetId, selectedPlanSet, selectedProjectId)
    var lastError = "No workspace job aliases available."
    for (jobKey in jobKeys.map { it.trim() }.filter { it.isNotBlank() }.distinct()) {
        val (result, bytes) = WorkspaceSync.downloadWorkspaceAsset(company, jobKey, "Photos", fileName, authToken.value)
        // The first 2xx answer with bytes ends the loop even if decoding fails; the caller then
        // gets a null bitmap and the could-not-be-decoded status, and no further key is tried.
        if (result.ok && bytes != null) {
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val status = if (bitmap != null) "Photo: $fileName" else "Photo could not be decoded: $fileName"
            return WorkspaceAssetDocument(fileName, "Photos", fileName, status, "image", bitmap = bitmap, workspaceJobKey = jobKey)
        }
        lastError = "$jobKey failed (${result.statusCode}): ${result.error}"
    }
    // No bitmap or job key is passed here, so the caller gets only the name, folder and failure
    // text.
    return WorkspaceAssetDocument(fileName, "Photos", fileName, "Photo open failed: $lastError")
}
