/*
 * Zips a photo under its file name and uploads it to the Photos folder of the first job alias that
 * accepts it. It returns "OK|Photo uploaded|<job>" on success, or "FAIL|..." carrying the last
 * failure.
 */
package com.example.andrewselectricalplanner.mobile

import androidx.compose.runtime.MutableState

internal suspend fun uploadWorkspacePhotoResult(
    fileName: String,
    bytes: ByteArray,
    selectedCompanyState: MutableState<String>,
    selectedWorkspacePhotoJobKeyState: MutableState<String>,
    selectedProjectNameState: MutableState<String>,
    selectedPlanSetIdState: MutableState<String>,
    selectedPlanSetState: MutableState<String>,
    selectedProjectIdState: MutableState<String>,
    authTokenState: MutableState<String>
): String {
    val company = selectedCompanyState.value.ifBlank { "Personal" }
    val zipBytes = makeSingleFileZip(fileName, bytes)
    // The chosen photo job key is tried first, then the project name, then the shared aliases.
    // After trimming, blanks are dropped and repeated keys are tried once.
    val loop = listOf(
        selectedWorkspacePhotoJobKeyState.value,
        selectedProjectNameState.value
    ) + workspaceJobAliases(
        selectedProjectNameState,
        selectedPlanSetIdState,
        selectedPlanSetState,
        selectedProjectIdState
    )
    // This message is returned unchanged only when no non-blank alias is left to try.
    var lastError = "No workspace job aliases available."

    for (jobKey in loop.map { it.trim() }.filter { it.isNotBlank() }.distinct()) {
        val result = WorkspaceSync.uploadWorkspaceAssetZip(
            company = company,
            jobKey = jobKey,
            assetFolder = "Photos",
            fileBytes = zipBytes,
            authToken = authTokenState.value
        )
        if (result.ok) {
            return "OK|Photo uploaded|$jobKey"
        }
        lastError = "$jobKey failed (${result.statusCode}): ${result.error}"
    }

    return "FAIL|Photo upload failed: $lastError"
}
