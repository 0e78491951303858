package com.example.andrewselectricalplanner.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file shows part 13 of 23 of the MainActivityKt class. It holds the functions that start a plan set
// download, create a local mobile profile, send a field knowledge event, and load a workspace asset list.
// Members it uses that are declared in other parts:
//   private fun setDownloadStatus(downloadStatus: MutableState<String>, s: String)
//   private fun setFieldKnowledgeStatus(fieldKnowledgeStatus: MutableState<String>, s: String)
//   private fun setWorkspaceAssetStatus(workspaceAssetStatus: MutableState<String>, s: String)
//   private fun getWorkspaceAssetFiles(workspaceAssetFiles: MutableState<List<String>>): List<String>
//   private fun setWorkspaceAssetFiles(workspaceAssetFiles: MutableState<List<String>>, files: List<String>)
//   private fun setSelectedWorkspacePhotoJobKey(selectedWorkspacePhotoJobKey: MutableState<String>, s: String)
//   private fun getCreateProfileName(createProfileName: MutableState<String>): String
//   private fun getCreateProfileEmail(createProfileEmail: MutableState<String>): String
//   private fun getCreateProfilePassword(createProfilePassword: MutableState<String>): String
//   private fun setCreateProfileStatus(createProfileStatus: MutableState<String>, s: String)
//   private fun setLoggedIn(loggedIn: MutableState<Boolean>, value: Boolean)
//   private fun setScreen(screen: MutableState<String>, s: String)
//   private fun setStatus(status: MutableState<String>, s: String)
//   private fun setEmail(email: MutableState<String>, s: String)
//   private fun setPassword(password: MutableState<String>, s: String)
//   private fun setAuthToken(authToken: MutableState<String>, s: String)
//   private fun setCurrentEmployeeRole(currentEmployeeRole: MutableState<String>, s: String)
//   private fun setCurrentLicenseType(currentLicenseType: MutableState<String>, s: String)
//   private fun setSelectedCompany(selectedCompany: MutableState<String>, s: String)
//   private fun applyDownloadResult(downloadStatus: MutableState<String>, extractedFiles: MutableState<List<String>>, overlayStatus: MutableState<String>, selectedPdfPath: MutableState<String>, planNotes: MutableState<List<PlanNote>>, planTextItems: MutableState<List<PlanTextItem>>, planBoxes: MutableState<List<PlanBoxItem>>, planConduits: MutableState<List<PlanLineItem>>, planDrawingLines: MutableState<List<PlanLineItem>>, planHighlights: MutableState<List<PlanHighlightItem>>, planSymbols: MutableState<List<PlanSymbolItem>>, planScaleLines: MutableState<List<PlanLineItem>>, planJumps: MutableState<List<PlanJumpItem>>, planLayers: MutableState<List<String>>, visiblePlanLayers: MutableState<List<String>>, externalOverlays: MutableState<List<PlanExternalOverlay>>, result: DownloadResult)
//   private fun cleanWorkspaceAssetFiles(files: List<String>, assetName: String): List<String>

private fun downloadSelectedPlanSet(
    scope: CoroutineScope,
    downloadStatus: MutableState<String>,
    context: Context,
    selectedPlanSetId: MutableState<String>,
    selectedCompany: MutableState<String>,
    authToken: MutableState<String>,
    selectedPlanVersion: MutableState<String>,
    localPlanMeta: MutableState<LocalPlanSetMeta>,
    planOutOfDateMessage: MutableState<String>,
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
    externalOverlays: MutableState<List<PlanExternalOverlay>>
) {
    // The status is set before the launch so it shows while the IO work runs. The function returns
    // at once.
    setDownloadStatus(downloadStatus, "Downloading...")

    scope.launch {
        // Loading runs on the IO dispatcher. The result is applied afterwards on the scope's own
        // dispatcher.
        val result = withContext(Dispatchers.IO) {
            loadDownloadResult(
                context = context,
                selectedPlanSetId = selectedPlanSetId,
                selectedCompany = selectedCompany,
                authToken = authToken,
                selectedPlanVersion = selectedPlanVersion,
                localPlanMeta = localPlanMeta,
                planOutOfDateMessage = planOutOfDateMessage
            )
        }

        applyDownloadResult(
            downloadStatus = downloadStatus,
            extractedFiles = extractedFiles,
            overlayStatus = overlayStatus,
            selectedPdfPath = selectedPdfPath,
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
            result = result
        )
    }
}

private fun createMobileProfile(
    createProfileEmail: MutableState<String>,
    createProfilePassword: MutableState<String>,
    createProfileStatus: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    currentEmployeeRole: MutableState<String>,
    currentLicenseType: MutableState<String>,
    selectedCompany: MutableState<String>,
    authToken: MutableState<String>,
    isLoggedIn: MutableState<Boolean>,
    createProfileName: MutableState<String>,
    status: MutableState<String>,
    screen: MutableState<String>
) {
    val name = getCreateProfileName(createProfileName)
    val profileEmail = getCreateProfileEmail(createProfileEmail).trim()
    // The email and password are trimmed but the name is not, so "  pw " is stored as "pw".
    val profilePassword = getCreateProfilePassword(createProfilePassword).trim()

    // The check runs after trimming, so whitespace-only input is rejected. On rejection no login
    // state is touched.
    if (profileEmail.isBlank() || profilePassword.isBlank()) {
        setCreateProfileStatus(createProfileStatus, "Email and password are required.")
        return
    }

    setEmail(email, profileEmail)
    setPassword(password, profilePassword)
    // Clearing the token keeps any earlier company session from carrying into the local profile,
    // which never contacts a server.
    setAuthToken(authToken, "")
    setSelectedCompany(selectedCompany, "Personal")
    setCurrentEmployeeRole(currentEmployeeRole, "viewer")
    setCurrentLicenseType(currentLicenseType, "free")
    setLoggedIn(isLoggedIn, true)
    setStatus(
        status,
        "Account: Local Free Profile\n" +
            "Name: ${name.ifBlank { profileEmail }}\n" +
            "Email: $profileEmail\n" +
            "License: free\n" +
            "Workspace: Not connected"
    )
    setCreateProfileStatus(
        createProfileStatus,
        "Profile created locally. Workspace access still requires company login."
    )
    // The screen changes last, after all login state is set.
    setScreen(screen, "home")
}

private fun sendFieldKnowledgeEvent(
    scope: CoroutineScope,
    selectedCompany: MutableState<String>,
    email: MutableState<String>,
    authToken: MutableState<String>,
    fieldKnowledgeStatus: MutableState<String>,
    eventType: String,
    payload: JSONObject
) {
    scope.launch {
        val success = withContext(Dispatchers.IO) {
            postFieldKnowledgeEvent(
                eventType = eventType,
                payload = payload,
                selectedCompany = selectedCompany,
                email = email,
                authToken = authToken
            )
        }

        // Every false result is reported as unreachable, whatever caused it.
        setFieldKnowledgeStatus(
            fieldKnowledgeStatus,
            if (success) {
                "Field Knowledge event saved to server."
            } else {
                "Server unreachable; event not saved."
            }
        )
    }
}

private fun loadWorkspaceAssetList(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    assetName: String
) {
    // The status is set before the launch so the loading text appears at once.
    setWorkspaceAssetStatus(workspaceAssetStatus, "Loading $assetName...")

    scope.launch {
        val result = withContext(Dispatchers.IO) {
            loadWorkspaceAssetResult(
                assetName = assetName,
                selectedCompany = selectedCompany,
                selectedProjectName = selectedProjectName,
                selectedPlanSetId = selectedPlanSetId,
                selectedPlanSet = selectedPlanSet,
                selectedProjectId = selectedProjectId,
                authToken = authToken
            )
        }

        if (result.startsWith("OK|")) {
            // The split is capped at four parts, so any "|" inside the file list stays in part 3.
            // For "OK|J12|x|a.jpg\nb.jpg" the parts are ["OK", "J12", "x", "a.jpg\nb.jpg"]. Part 2
            // is never read here.
            val parts = result.split("|", limit = 4)
            val matchedJob = parts.getOrElse(1) { "" }
            // A reply with fewer than four parts gives an empty list rather than an exception.
            // Blank lines are dropped before cleaning, so a trailing newline adds no entry.
            val files = cleanWorkspaceAssetFiles(
                files = parts.getOrElse(3) { "" }.lines().filter { it.isNotBlank() },
                assetName = assetName
            )
            setWorkspaceAssetFiles(workspaceAssetFiles, files)
            // Only a Photos load updates the photo job key. Loads of other assets leave it as it
            // was.
            if (assetName == "Photos") {
                setSelectedWorkspacePhotoJobKey(selectedWorkspacePhotoJobKey, matchedJob)
            }
            // The count is read back from state after the set, so it reflects the cleaned list
            // rather than the raw reply lines.
            setWorkspaceAssetStatus(
                workspaceAssetStatus,
                "$assetName files: ${getWorkspaceAssetFiles(workspaceAssetFiles).size}" +
                    if (matchedJob.isNotBlank()) "\nProject key: $matchedJob" else ""
            )
        } else {
            // Any reply without the "OK|" prefix counts as a failure. The "FAIL|" prefix is
            // stripped if present, and other text is shown as it is.
            setWorkspaceAssetStatus(workspaceAssetStatus, result.removePrefix("FAIL|"))
            // Clearing the list on failure keeps files from an earlier asset load from showing
            // under this asset's error.
            setWorkspaceAssetFiles(workspaceAssetFiles, emptyList())
        }
    }
}
