package com.example.andrewselectricalplanner.mobile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun toggleMobileEditing(
    currentEmployeeRole: MutableState<String>,
    currentLicenseType: MutableState<String>,
    mobileEditingEnabled: MutableState<Boolean>,
    viewerStatusMessage: MutableState<String>
) {
    // Without permission the editing flag is left as it is and only the status message changes. A
    // successful toggle does not clear an earlier message.
    if (hasEditPermission(currentEmployeeRole, currentLicenseType)) {
        setMobileEditingEnabled(mobileEditingEnabled, !getMobileEditingEnabled(mobileEditingEnabled))
    } else {
        setViewerStatusMessage(
            viewerStatusMessage,
            "Mobile editing requires Pro plus planner, manager, or owner permission."
        )
    }
}

@Composable
fun RowScope.mobileEditingToggleLabel(mobileEditingEnabled: MutableState<Boolean>) {
    // The label names the mode a tap switches to, so while editing is enabled it offers viewing.
    Text(if (getMobileEditingEnabled(mobileEditingEnabled)) "Turn Viewing On" else "Turn Viewing Off")
}

private fun launchPdfPicker(openPdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    // Only PDFs are offered by the picker. The launcher's result is a nullable Uri, which is null
    // when the picker is dismissed.
    openPdfLauncher.launch(arrayOf("application/pdf"))
}

private fun openPlanViewer(screen: MutableState<String>) {
    // Screens are plain strings, so a misspelled route still compiles.
    setScreen(screen, "plan_viewer")
}

private fun openSettings(screen: MutableState<String>) {
    setScreen(screen, "settings")
}

@Composable
fun RowScope.settingsLabel(currentLicenseType: MutableState<String>) {
    // This only changes the label. openSettings checks no license before switching screens.
    Text(if (hasProAccess(currentLicenseType)) "Settings" else "Settings - Pro")
}

private fun openViewerMenu(screen: MutableState<String>) {
    setScreen(screen, "viewer_menu")
}

private fun showAllPlanLayers(
    planLayers: MutableState<List<String>>,
    visiblePlanLayers: MutableState<List<String>>
) {
    setVisiblePlanLayers(visiblePlanLayers, getPlanLayers(planLayers))
}

private fun showFirstPlanLayer(
    planLayers: MutableState<List<String>>,
    visiblePlanLayers: MutableState<List<String>>
) {
    // With no plan layers this shows a single "New Layer" entry, a name that is not in planLayers.
    // The visible list is never left empty.
    setVisiblePlanLayers(
        visiblePlanLayers,
        listOf(getPlanLayers(planLayers).firstOrNull() ?: "New Layer")
    )
}

// Hiding the last visible layer keeps that layer shown, so at least one layer stays visible.
private fun toggleLayerVisibility(
    isVisible: Boolean,
    layerName: String,
    visiblePlanLayers: MutableState<List<String>>
) {
    val nextLayers = if (isVisible) {
        // filterNot drops every copy of the name. The ifEmpty fallback only applies when nothing
        // else was visible.
        getVisiblePlanLayers(visiblePlanLayers).filterNot { it == layerName }.ifEmpty { listOf(layerName) }
    } else {
        (getVisiblePlanLayers(visiblePlanLayers) + layerName).distinct()
    }
    setVisiblePlanLayers(visiblePlanLayers, nextLayers)
}

@Composable
fun RowScope.layerToggleLabel(isVisible: Boolean, layerName: String) {
    Text(if (isVisible) "☑ $layerName" else "☐ $layerName")
}

private fun openViewerMenuFromLayers(screen: MutableState<String>) {
    setScreen(screen, "viewer_menu")
}

private fun toggleShowOverlays(showOverlays: MutableState<Boolean>) {
    setShowOverlays(showOverlays, !getShowOverlays(showOverlays))
}

@Composable
fun RowScope.showOverlaysLabel(showOverlays: MutableState<Boolean>) {
    Text(if (getShowOverlays(showOverlays)) "Hide All Overlays" else "Show All Overlays")
}

private fun openViewerMenuFromOverlays(screen: MutableState<String>) {
    setScreen(screen, "viewer_menu")
}

private fun openPlanViewerFromTools(screen: MutableState<String>) {
    setScreen(screen, "plan_viewer")
}

private fun toggleCompletedTool(completedToolActive: MutableState<Boolean>) {
    setCompletedToolActive(completedToolActive, !getCompletedToolActive(completedToolActive))
}

@Composable
fun RowScope.selectToolLabel(completedToolActive: MutableState<Boolean>) {
    // While the completed tool is active, the label offers to turn the select tool off.
    Text(if (getCompletedToolActive(completedToolActive)) "Turn Select Tool Off" else "Activate Select Tool")
}

private fun toggleShowCompletedItems(showCompletedItems: MutableState<Boolean>) {
    setShowCompletedItems(showCompletedItems, !getShowCompletedItems(showCompletedItems))
}

@Composable
fun RowScope.greyOutLabel(showCompletedItems: MutableState<Boolean>) {
    // Grey-out counts as on while showCompletedItems is true.
    Text(if (getShowCompletedItems(showCompletedItems)) "Turn Grey Out Off" else "Turn Grey Out On")
}

private fun openViewerOrHome(
    loggedIn: MutableState<Boolean>,
    selectedPdfPath: MutableState<String>,
    screen: MutableState<String>
) {
    // The viewer menu needs both a login and a selected PDF. A path of only whitespace counts as
    // blank, so that case goes home.
    setScreen(
        screen,
        if (getLoggedIn(loggedIn) && getSelectedPdfPath(selectedPdfPath).isNotBlank()) "viewer_menu" else "home"
    )
}

private fun onConduitOffsetChange(conduitOffsetInput: MutableState<String>, it: String) {
    // The raw text is stored as typed, with no parsing or validation here.
    setConduitOffsetInput(conduitOffsetInput, it)
}

private fun onConduitRollChange(conduitRollInput: MutableState<String>, it: String) {
    setConduitRollInput(conduitRollInput, it)
}

private fun onConduitAngleChange(conduitAngleInput: MutableState<String>, it: String) {
    setConduitAngleInput(conduitAngleInput, it)
}

private fun runConduitBends(
    conduitOffsetInput: MutableState<String>,
    conduitRollInput: MutableState<String>,
    conduitAngleInput: MutableState<String>,
    conduitBendResult: MutableState<String>
) {
    // Inputs are passed as the state holders, and the outcome is written into conduitBendResult
    // rather than returned.
    calculateConduitBends(
        conduitOffsetInput,
        conduitRollInput,
        conduitAngleInput,
        conduitBendResult
    )
}

private fun openViewerOrHomeFromPdf(
    loggedIn: MutableState<Boolean>,
    selectedPdfPath: MutableState<String>,
    screen: MutableState<String>
) {
    setScreen(
        screen,
        if (getLoggedIn(loggedIn) && getSelectedPdfPath(selectedPdfPath).isNotBlank()) "viewer_menu" else "home"
    )
}

private fun clearFraction(
    fractionDisplay: MutableState<String>,
    fractionStoredValue: MutableState<String>,
    fractionPendingOperation: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionCalculatorStatus: MutableState<String>
) {
    // The clear resets the display, the stored value, the pending operator, the fresh-entry flag
    // and the status.
    fractionClear(
        fractionDisplay,
        fractionStoredValue,
        fractionPendingOperation,
        fractionFreshEntry,
        fractionCalculatorStatus
    )
}

private fun backspaceFraction(
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>,
    fractionCalculatorStatus: MutableState<String>
) {
    fractionBackspace(
        fractionFreshEntry,
        fractionDisplay,
        fractionCalculatorStatus
    )
}

private fun fractionDivide(
    fractionDisplay: MutableState<String>,
    fractionCalculatorStatus: MutableState<String>,
    fractionStoredValue: MutableState<String>,
    fractionPendingOperation: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>
) {
    // The operator is passed as its display symbol. This uses the Unicode division sign, not "/".
    fractionApplyOperation(
        fractionDisplay,
        fractionCalculatorStatus,
        fractionStoredValue,
        fractionPendingOperation,
        fractionFreshEntry,
        "÷"
    )
}

private fun fractionMultiply(
    fractionDisplay: MutableState<String>,
    fractionCalculatorStatus: MutableState<String>,
    fractionStoredValue: MutableState<String>,
    fractionPendingOperation: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>
) {
    // This is the Unicode multiplication sign, not "*" or "x".
    fractionApplyOperation(
        fractionDisplay,
        fractionCalculatorStatus,
        fractionStoredValue,
        fractionPendingOperation,
        fractionFreshEntry,
        "×"
    )
}

private fun fractionDigit7(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    // fractionInput takes the status first and the display last. This is the reverse of
    // fractionApplyOperation's display-first order. Both are MutableState<String>, so swapping
    // them still compiles.
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "7")
}

private fun fractionDigit8(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "8")
}

private fun fractionDigit9(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "9")
}

private fun fractionSubtract(
    fractionDisplay: MutableState<String>,
    fractionCalculatorStatus: MutableState<String>,
    fractionStoredValue: MutableState<String>,
    fractionPendingOperation: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>
) {
    // This uses the ASCII hyphen-minus, unlike the Unicode signs used for multiply and divide.
    fractionApplyOperation(
        fractionDisplay,
        fractionCalculatorStatus,
        fractionStoredValue,
        fractionPendingOperation,
        fractionFreshEntry,
        "-"
    )
}

private fun fractionDigit4(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "4")
}

private fun fractionDigit5(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "5")
}

private fun fractionDigit6(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "6")
}

private fun fractionAdd(
    fractionDisplay: MutableState<String>,
    fractionCalculatorStatus: MutableState<String>,
    fractionStoredValue: MutableState<String>,
    fractionPendingOperation: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>
) {
    fractionApplyOperation(
        fractionDisplay,
        fractionCalculatorStatus,
        fractionStoredValue,
        fractionPendingOperation,
        fractionFreshEntry,
        "+"
    )
}

private fun fractionDigit1(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "1")
}

private fun fractionDigit2(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "2")
}

private fun fractionDigit3(
    fractionCalculatorStatus: MutableState<String>,
    fractionFreshEntry: MutableState<Boolean>,
    fractionDisplay: MutableState<String>
) {
    fractionInput(fractionCalculatorStatus, fractionFreshEntry, fractionDisplay, "3")
}
