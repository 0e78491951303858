package com.example.andrewselectricalplanner.mobile

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private fun onFractionDivide(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>,
) {
    // Each key handler forwards a single token to fractionInput, which owns the display, status
    // and fresh-entry state.
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "/")
}

private fun onFractionZero(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>,
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "0")
}

private fun onFractionDecimalPoint(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>,
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, ".")
}

// Separates a whole number from its fraction, e.g. "1 3/4".
private fun onFractionSpace(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>,
) {
    // The token is the word "space", not a space character, so fractionInput has to match this
    // exact string.
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "space")
}

private fun onFractionEquals(
    fractionStoredValue: MutableState<String>,
    fractionPendingOperation: MutableState<String>,
    fractionDisplay: MutableState<String>,
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
) {
    // The stored value and pending operation are handed over together so the pending operation can
    // be applied to the stored value and the current display.
    fractionEquals(fractionStoredValue, fractionPendingOperation, fractionDisplay, fractionCalculatorStatus, fractionFreshEntry)
}

private fun onFieldKnowledgeBack(screen: MutableState<String>) {
    screen.value = "viewer_menu"
}

// Updates the search text and reports non-blank searches with the current result count.
private fun onFieldKnowledgeSearchChange(
    filteredTitles: List<String>,
    fieldKnowledgeSearch: MutableState<String>,
    scope: CoroutineScope,
    selectedCompany: MutableState<String?>,
    email: MutableState<String>,
    authToken: MutableState<String>,
    fieldKnowledgeStatus: MutableState<String>,
    it: String,
) {
    fieldKnowledgeSearch.value = it
    // The stored text stays untrimmed so the field shows exactly what was typed. Only the trimmed
    // term is sent, and whitespace-only input updates the field without sending an event.
    if (it.trim().isNotBlank()) {
        sendFieldKnowledgeEvent(
            scope, selectedCompany, email, authToken, fieldKnowledgeStatus, "search",
            JSONObject().put("term", it.trim()).put("results", filteredTitles.size),
        )
    }
}

private fun onFieldKnowledgeTitleClick(
    title: String,
    fieldKnowledgeSelectedTitle: MutableState<String>,
    scope: CoroutineScope,
    selectedCompany: MutableState<String?>,
    email: MutableState<String>,
    authToken: MutableState<String>,
    fieldKnowledgeStatus: MutableState<String>,
) {
    fieldKnowledgeSelectedTitle.value = title
    sendFieldKnowledgeEvent(
        scope, selectedCompany, email, authToken, fieldKnowledgeStatus, "open",
        JSONObject().put("title", title),
    )
}

@Composable
private fun RowScope.FieldKnowledgeTitleButtonContent(title: String) {
    Text(title)
}

private fun onFieldKnowledgeRequestTitleChange(fieldKnowledgeRequestTitle: MutableState<String>, it: String) {
    // Kept as typed; trimming happens only when the request is submitted.
    fieldKnowledgeRequestTitle.value = it
}

private fun onFieldKnowledgeRequestBodyChange(fieldKnowledgeRequestBody: MutableState<String>, it: String) {
    fieldKnowledgeRequestBody.value = it
}

// Sends the new item request, then clears the request form.
private fun onFieldKnowledgeRequestSubmit(
    fieldKnowledgeRequestTitle: MutableState<String>,
    fieldKnowledgeRequestBody: MutableState<String>,
    scope: CoroutineScope,
    selectedCompany: MutableState<String?>,
    email: MutableState<String>,
    authToken: MutableState<String>,
    fieldKnowledgeStatus: MutableState<String>,
) {
    // Both values are read and trimmed into the JSON before the fields are cleared below, so the
    // clearing must stay after this call. Nothing here checks for blanks, so empty fields are sent
    // as empty strings.
    sendFieldKnowledgeEvent(
        scope, selectedCompany, email, authToken, fieldKnowledgeStatus, "request",
        JSONObject()
            .put("title", fieldKnowledgeRequestTitle.value.trim())
            .put("body", fieldKnowledgeRequestBody.value.trim()),
    )
    fieldKnowledgeRequestTitle.value = ""
    fieldKnowledgeRequestBody.value = ""
}

private fun onWorkspaceAssetsBack(screen: MutableState<String>) {
    screen.value = "viewer_menu"
}

private fun onOpenPhotos(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String?>,
    selectedProjectName: MutableState<String?>,
    selectedPlanSetId: MutableState<String?>,
    selectedPlanSet: MutableState<String?>,
    selectedProjectId: MutableState<String?>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    screen: MutableState<String>,
) {
    // This category string must stay identical to the one in onPhotosRefresh.
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "Photos",
    )
    // The screen is switched right after the load is requested, so the photos screen may appear
    // before the file list is filled.
    screen.value = "photos"
}

private fun onOpenPunchLists(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String?>,
    selectedProjectName: MutableState<String?>,
    selectedPlanSetId: MutableState<String?>,
    selectedPlanSet: MutableState<String?>,
    selectedProjectId: MutableState<String?>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    screen: MutableState<String>,
) {
    // This category string must stay identical to the one in onPunchListsRefresh and
    // onPunchListFileClick, or refresh and open would target a different list.
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "PunchLists",
    )
    screen.value = "punch_lists"
}

// Asset list screens are encoded as "asset_list:<title>:<category>".
private fun onOpenHomeRunChecklists(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String?>,
    selectedProjectName: MutableState<String?>,
    selectedPlanSetId: MutableState<String?>,
    selectedPlanSet: MutableState<String?>,
    selectedProjectId: MutableState<String?>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    screen: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "HomeRunChecklists",
    )
    // The title segment must not contain a colon because colon is the separator. A slash, as in
    // "Conduit/Wire Schedule", is fine. The last segment repeats the category passed to the load
    // above.
    screen.value = "asset_list:Home Run Checklist:HomeRunChecklists"
}

private fun onOpenConduitWireSchedules(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String?>,
    selectedProjectName: MutableState<String?>,
    selectedPlanSetId: MutableState<String?>,
    selectedPlanSet: MutableState<String?>,
    selectedProjectId: MutableState<String?>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    screen: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "ConduitWireSchedules",
    )
    screen.value = "asset_list:Conduit/Wire Schedule:ConduitWireSchedules"
}

private fun onOpenPanelSchedules(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String?>,
    selectedProjectName: MutableState<String?>,
    selectedPlanSetId: MutableState<String?>,
    selectedPlanSet: MutableState<String?>,
    selectedProjectId: MutableState<String?>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    screen: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "PanelSchedules",
    )
    screen.value = "asset_list:Panel Schedules:PanelSchedules"
}

private fun onOpenEventCalendar(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String?>,
    selectedProjectName: MutableState<String?>,
    selectedPlanSetId: MutableState<String?>,
    selectedPlanSet: MutableState<String?>,
    selectedProjectId: MutableState<String?>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    screen: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "EventCalendar",
    )
    screen.value = "asset_list:Event Calendar:EventCalendar"
}

private fun onPunchListsBack(screen: MutableState<String>) {
    // Unlike the other back actions, this returns to the workspace assets screen rather than the
    // viewer menu, because punch lists are opened from there.
    screen.value = "workspace_assets"
}

private fun onPunchListsRefresh(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String?>,
    selectedProjectName: MutableState<String?>,
    selectedPlanSetId: MutableState<String?>,
    selectedPlanSet: MutableState<String?>,
    selectedProjectId: MutableState<String?>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "PunchLists",
    )
}

private fun onPunchListFileClick(
    fileName: String,
    scope: CoroutineScope,
    selectedWorkspaceAssetDocument: MutableState<String?>,
    workspaceAssetStatus: MutableState<String>,
    context: Context,
    selectedCompany: MutableState<String?>,
    selectedProjectName: MutableState<String?>,
    selectedPlanSetId: MutableState<String?>,
    selectedPlanSet: MutableState<String?>,
    selectedProjectId: MutableState<String?>,
    authToken: MutableState<String>,
    screen: MutableState<String>,
) {
    // "Punch Lists" is the display title and "PunchLists" the category. The raw file name is
    // passed, not the cleaned one shown on the button.
    openWorkspaceAssetDocument(
        scope, selectedWorkspaceAssetDocument, workspaceAssetStatus, context, selectedCompany, selectedProjectName,
        selectedPlanSetId, selectedPlanSet, selectedProjectId, authToken, screen, "Punch Lists", "PunchLists", fileName,
    )
}

@Composable
private fun RowScope.PunchListFileButtonContent(fileName: String) {
    // Only the label is cleaned; the click handler still works with the raw file name.
    Text(cleanWorkspaceDisplayName(fileName))
}

private fun onNotificationsBack(screen: MutableState<String>) {
    screen.value = "viewer_menu"
}

private fun onTogglePlanUpdateNotifications(planUpdateNotificationsEnabled: MutableState<Boolean>) {
    // Each tap flips the flag, so two taps restore the original setting.
    planUpdateNotificationsEnabled.value = !planUpdateNotificationsEnabled.value
}

@Composable
private fun RowScope.PlanUpdateNotificationsButtonContent(planUpdateNotificationsEnabled: MutableState<Boolean>) {
    // The label names the action a tap will take, so it reads the opposite of the current state.
    Text(if (planUpdateNotificationsEnabled.value) "Disable Plan Update Notifications" else "Enable Plan Update Notifications")
}

private fun onNotificationWindowTextChange(notificationWindowText: MutableState<String>, it: String) {
    // Stored as typed with no parsing or range check.
    notificationWindowText.value = it
}

private fun onBackToViewerMenu(screen: MutableState<String>) {
    screen.value = "viewer_menu"
}

private fun onPhotosRefresh(
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String?>,
    selectedProjectName: MutableState<String?>,
    selectedPlanSetId: MutableState<String?>,
    selectedPlanSet: MutableState<String?>,
    selectedProjectId: MutableState<String?>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
) {
    loadWorkspaceAssetList(
        scope, workspaceAssetStatus, selectedCompany, selectedProjectName, selectedPlanSetId, selectedPlanSet,
        selectedProjectId, authToken, workspaceAssetFiles, selectedWorkspacePhotoJobKey, "Photos",
    )
}

private fun onTakePhotoPreview(takePhotoPreviewLauncher: ManagedActivityResultLauncher<Void?, *>) {
    // The launcher's input type is Void?, so null is the only value that can be passed.
    takePhotoPreviewLauncher.launch(null)
}
