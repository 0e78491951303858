package com.example.andrewselectricalplanner.mobile

import androidx.compose.runtime.MutableState

// State accessor pairs used by Greeting: each read function returns a
// delegated state value and each write function stores a new one.

private fun readLoggedIn(loggedInDelegate: MutableState<Boolean>): Boolean {
    // Reading value during composition subscribes the calling composable, so it recomposes when
    // the matching write function changes the state.
    return loggedInDelegate.value
}

/**
 * This writer is internal, so other files in the module can set it. The private ones can only be
 * called from this file.
 */
internal fun writeLoggedIn(loggedInDelegate: MutableState<Boolean>, value: Boolean) {
    // Assigning value notifies every composable that read this state and schedules it to
    // recompose.
    loggedInDelegate.value = value
}

private fun readScreen(screenDelegate: MutableState<String>): String {
    return screenDelegate.value
}

private fun writeScreen(screenDelegate: MutableState<String>, value: String) {
    screenDelegate.value = value
}

private fun readStatus(statusDelegate: MutableState<String>): String {
    return statusDelegate.value
}

internal fun writeStatus(statusDelegate: MutableState<String>, value: String) {
    statusDelegate.value = value
}

private fun readServerStatus(serverStatusDelegate: MutableState<String>): String {
    return serverStatusDelegate.value
}

internal fun writeServerStatus(serverStatusDelegate: MutableState<String>, value: String) {
    serverStatusDelegate.value = value
}

internal fun readEmail(emailDelegate: MutableState<String>): String {
    return emailDelegate.value
}

private fun writeEmail(emailDelegate: MutableState<String>, value: String) {
    emailDelegate.value = value
}

private fun readPassword(passwordDelegate: MutableState<String>): String {
    return passwordDelegate.value
}

private fun writePassword(passwordDelegate: MutableState<String>, value: String) {
    passwordDelegate.value = value
}

private fun readCompanyInput(companyInputDelegate: MutableState<String>): String {
    return companyInputDelegate.value
}

private fun writeCompanyInput(companyInputDelegate: MutableState<String>, value: String) {
    companyInputDelegate.value = value
}

internal fun readAuthToken(authTokenDelegate: MutableState<String>): String {
    return authTokenDelegate.value
}

/**
 * Both the read and write for the token are internal, so other files in the module can use them.
 * The stored string is returned unchanged.
 */
internal fun writeAuthToken(authTokenDelegate: MutableState<String>, value: String) {
    authTokenDelegate.value = value
}

private fun readCurrentEmployeeRole(currentEmployeeRoleDelegate: MutableState<String>): String {
    return currentEmployeeRoleDelegate.value
}

internal fun writeCurrentEmployeeRole(currentEmployeeRoleDelegate: MutableState<String>, value: String) {
    currentEmployeeRoleDelegate.value = value
}

private fun readCurrentEmployeeName(currentEmployeeNameDelegate: MutableState<String>): String {
    return currentEmployeeNameDelegate.value
}

internal fun writeCurrentEmployeeName(currentEmployeeNameDelegate: MutableState<String>, value: String) {
    currentEmployeeNameDelegate.value = value
}

private fun readCurrentLicenseType(currentLicenseTypeDelegate: MutableState<String>): String {
    return currentLicenseTypeDelegate.value
}

internal fun writeCurrentLicenseType(currentLicenseTypeDelegate: MutableState<String>, value: String) {
    currentLicenseTypeDelegate.value = value
}

internal fun readSelectedCompany(selectedCompanyDelegate: MutableState<String>): String {
    return selectedCompanyDelegate.value
}

internal fun writeSelectedCompany(selectedCompanyDelegate: MutableState<String>, value: String) {
    selectedCompanyDelegate.value = value
}

private fun readProjectStatus(projectStatusDelegate: MutableState<String>): String {
    return projectStatusDelegate.value
}

private fun writeProjectStatus(projectStatusDelegate: MutableState<String>, value: String) {
    projectStatusDelegate.value = value
}

private fun readProjects(projectsDelegate: MutableState<List<MobileProject>>): List<MobileProject> {
    return projectsDelegate.value
}

/**
 * Pass a new list each time. Only a write to value notifies readers, and the declared type is the
 * read-only List, so the whole list is replaced rather than edited.
 */
private fun writeProjects(projectsDelegate: MutableState<List<MobileProject>>, value: List<MobileProject>) {
    projectsDelegate.value = value
}

/**
 * The id and name of the selected project are separate states. Writing one leaves the other
 * unchanged.
 */
private fun readSelectedProjectId(selectedProjectIdDelegate: MutableState<String>): String {
    return selectedProjectIdDelegate.value
}

private fun writeSelectedProjectId(selectedProjectIdDelegate: MutableState<String>, value: String) {
    selectedProjectIdDelegate.value = value
}

internal fun readSelectedProjectName(selectedProjectNameDelegate: MutableState<String>): String {
    return selectedProjectNameDelegate.value
}

private fun writeSelectedProjectName(selectedProjectNameDelegate: MutableState<String>, value: String) {
    selectedProjectNameDelegate.value = value
}

private fun readPlanSetStatus(planSetStatusDelegate: MutableState<String>): String {
    return planSetStatusDelegate.value
}

private fun writePlanSetStatus(planSetStatusDelegate: MutableState<String>, value: String) {
    planSetStatusDelegate.value = value
}

private fun readPlanSetNames(planSetNamesDelegate: MutableState<List<String>>): List<String> {
    return planSetNamesDelegate.value
}

private fun writePlanSetNames(planSetNamesDelegate: MutableState<List<String>>, value: List<String>) {
    planSetNamesDelegate.value = value
}

private fun readPlanSetIds(planSetIdsDelegate: MutableState<List<String>>): List<String> {
    return planSetIdsDelegate.value
}

/**
 * Each plan-set list writer replaces only its own list. Names, ids, versions, last-edit-by and
 * last-edit-time are stored separately, and none of these functions writes the others. Anything
 * that relies on them lining up by position needs the caller to write all of them together.
 */
private fun writePlanSetIds(planSetIdsDelegate: MutableState<List<String>>, value: List<String>) {
    planSetIdsDelegate.value = value
}

private fun writePlanSetVersions(planSetVersionsDelegate: MutableState<List<String>>, value: List<String>) {
    planSetVersionsDelegate.value = value
}

private fun readPlanSetVersions(planSetVersionsDelegate: MutableState<List<String>>): List<String> {
    return planSetVersionsDelegate.value
}

private fun readPlanSetLastEditBy(planSetLastEditByDelegate: MutableState<List<String>>): List<String> {
    return planSetLastEditByDelegate.value
}

private fun writePlanSetLastEditBy(planSetLastEditByDelegate: MutableState<List<String>>, value: List<String>) {
    planSetLastEditByDelegate.value = value
}

private fun readPlanSetLastEditTime(planSetLastEditTimeDelegate: MutableState<List<String>>): List<String> {
    return planSetLastEditTimeDelegate.value
}

private fun writePlanSetLastEditTime(planSetLastEditTimeDelegate: MutableState<List<String>>, value: List<String>) {
    planSetLastEditTimeDelegate.value = value
}

private fun readSelectedPlanSet(selectedPlanSetDelegate: MutableState<String>): String {
    return selectedPlanSetDelegate.value
}

private fun writeSelectedPlanSet(selectedPlanSetDelegate: MutableState<String>, value: String) {
    selectedPlanSetDelegate.value = value
}

internal fun readSelectedPlanSetId(selectedPlanSetIdDelegate: MutableState<String>): String {
    return selectedPlanSetIdDelegate.value
}

/**
 * This stores only the id. The name from writeSelectedPlanSet, the version and the last-edit
 * fields are separate states and keep their old values until they are written too.
 */
private fun writeSelectedPlanSetId(selectedPlanSetIdDelegate: MutableState<String>, value: String) {
    selectedPlanSetIdDelegate.value = value
}

internal fun readSelectedPlanVersion(selectedPlanVersionDelegate: MutableState<String>): String {
    return selectedPlanVersionDelegate.value
}

private fun writeSelectedPlanVersion(selectedPlanVersionDelegate: MutableState<String>, value: String) {
    selectedPlanVersionDelegate.value = value
}

private fun readSelectedPlanLastEditBy(selectedPlanLastEditByDelegate: MutableState<String>): String {
    return selectedPlanLastEditByDelegate.value
}

private fun writeSelectedPlanLastEditBy(selectedPlanLastEditByDelegate: MutableState<String>, value: String) {
    selectedPlanLastEditByDelegate.value = value
}

private fun readSelectedPlanLastEditTime(selectedPlanLastEditTimeDelegate: MutableState<String>): String {
    return selectedPlanLastEditTimeDelegate.value
}

private fun writeSelectedPlanLastEditTime(selectedPlanLastEditTimeDelegate: MutableState<String>, value: String) {
    selectedPlanLastEditTimeDelegate.value = value
}

/**
 * The Boolean toggles stored here have no side effects beyond notifying readers. Any dependent
 * state has to be written separately by the caller.
 */
private fun readShowTechnicalDetails(showTechnicalDetailsDelegate: MutableState<Boolean>): Boolean {
    return showTechnicalDetailsDelegate.value
}

private fun writeShowTechnicalDetails(showTechnicalDetailsDelegate: MutableState<Boolean>, value: Boolean) {
    showTechnicalDetailsDelegate.value = value
}

private fun readDownloadStatus(downloadStatusDelegate: MutableState<String>): String {
    return downloadStatusDelegate.value
}

private fun writeDownloadStatus(downloadStatusDelegate: MutableState<String>, value: String) {
    downloadStatusDelegate.value = value
}

private fun readExtractedFiles(extractedFilesDelegate: MutableState<List<String>>): List<String> {
    return extractedFilesDelegate.value
}

private fun writeExtractedFiles(extractedFilesDelegate: MutableState<List<String>>, value: List<String>) {
    extractedFilesDelegate.value = value
}

private fun readOverlayStatus(overlayStatusDelegate: MutableState<String>): String {
    return overlayStatusDelegate.value
}

private fun writeOverlayStatus(overlayStatusDelegate: MutableState<String>, value: String) {
    overlayStatusDelegate.value = value
}

private fun readSelectedPdfPath(selectedPdfPathDelegate: MutableState<String>): String {
    return selectedPdfPathDelegate.value
}

private fun writeSelectedPdfPath(selectedPdfPathDelegate: MutableState<String>, value: String) {
    selectedPdfPathDelegate.value = value
}

private fun readOpenStatus(openStatusDelegate: MutableState<String>): String {
    return openStatusDelegate.value
}

private fun writeOpenStatus(openStatusDelegate: MutableState<String>, value: String) {
    openStatusDelegate.value = value
}

private fun readPlanOutOfDateMessage(planOutOfDateMessageDelegate: MutableState<String>): String {
    return planOutOfDateMessageDelegate.value
}

internal fun writePlanOutOfDateMessage(planOutOfDateMessageDelegate: MutableState<String>, value: String) {
    planOutOfDateMessageDelegate.value = value
}

private fun readLocalPlanMeta(localPlanMetaDelegate: MutableState<LocalPlanSetMeta?>): LocalPlanSetMeta? {
    return localPlanMetaDelegate.value
}

/**
 * Null is a valid value and is stored as given, so readLocalPlanMeta can return null later.
 * Callers must handle the no-metadata case.
 */
internal fun writeLocalPlanMeta(localPlanMetaDelegate: MutableState<LocalPlanSetMeta?>, value: LocalPlanSetMeta?) {
    localPlanMetaDelegate.value = value
}

private fun readTotalPdfPages(totalPdfPagesDelegate: MutableState<Int>): Int {
    return totalPdfPagesDelegate.value
}

/**
 * There is no range check. Zero, negative or any other Int is stored exactly as passed in.
 */
private fun writeTotalPdfPages(totalPdfPagesDelegate: MutableState<Int>, value: Int) {
    totalPdfPagesDelegate.value = value
}

private fun readPdfPageWidth(pdfPageWidthDelegate: MutableState<Int>): Int {
    return pdfPageWidthDelegate.value
}

/**
 * The width is stored as passed, with no check. A zero here will reach any later division or
 * scaling unchanged.
 */
private fun writePdfPageWidth(pdfPageWidthDelegate: MutableState<Int>, value: Int) {
    pdfPageWidthDelegate.value = value
}

private fun readPdfPageHeight(pdfPageHeightDelegate: MutableState<Int>): Int {
    return pdfPageHeightDelegate.value
}

private fun writePdfPageHeight(pdfPageHeightDelegate: MutableState<Int>, value: Int) {
    pdfPageHeightDelegate.value = value
}

private fun readMobileEditingEnabled(mobileEditingEnabledDelegate: MutableState<Boolean>): Boolean {
    return mobileEditingEnabledDelegate.value
}

private fun writeMobileEditingEnabled(mobileEditingEnabledDelegate: MutableState<Boolean>, value: Boolean) {
    mobileEditingEnabledDelegate.value = value
}

private fun readShowOverlays(showOverlaysDelegate: MutableState<Boolean>): Boolean {
    return showOverlaysDelegate.value
}

private fun writeShowOverlays(showOverlaysDelegate: MutableState<Boolean>, value: Boolean) {
    showOverlaysDelegate.value = value
}

/**
 * The full layer list and the visible subset are stored separately. Writing the full list does not
 * change the visible list.
 */
private fun readPlanLayers(planLayersDelegate: MutableState<List<String>>): List<String> {
    return planLayersDelegate.value
}

private fun writePlanLayers(planLayersDelegate: MutableState<List<String>>, value: List<String>) {
    planLayersDelegate.value = value
}

private fun readVisiblePlanLayers(visiblePlanLayersDelegate: MutableState<List<String>>): List<String> {
    return visiblePlanLayersDelegate.value
}

private fun writeVisiblePlanLayers(visiblePlanLayersDelegate: MutableState<List<String>>, value: List<String>) {
    visiblePlanLayersDelegate.value = value
}

private fun readExternalOverlays(externalOverlaysDelegate: MutableState<List<PlanExternalOverlay>>): List<PlanExternalOverlay> {
    return externalOverlaysDelegate.value
}

private fun writeExternalOverlays(externalOverlaysDelegate: MutableState<List<PlanExternalOverlay>>, value: List<PlanExternalOverlay>) {
    externalOverlaysDelegate.value = value
}

private fun readPlanUpdateNotificationsEnabled(planUpdateNotificationsEnabledDelegate: MutableState<Boolean>): Boolean {
    return planUpdateNotificationsEnabledDelegate.value
}

private fun writePlanUpdateNotificationsEnabled(planUpdateNotificationsEnabledDelegate: MutableState<Boolean>, value: Boolean) {
    planUpdateNotificationsEnabledDelegate.value = value
}

private fun readNotificationWindowText(notificationWindowTextDelegate: MutableState<String>): String {
    return notificationWindowTextDelegate.value
}

private fun writeNotificationWindowText(notificationWindowTextDelegate: MutableState<String>, value: String) {
    notificationWindowTextDelegate.value = value
}

private fun readCompletedToolActive(completedToolActiveDelegate: MutableState<Boolean>): Boolean {
    return completedToolActiveDelegate.value
}

private fun writeCompletedToolActive(completedToolActiveDelegate: MutableState<Boolean>, value: Boolean) {
    completedToolActiveDelegate.value = value
}

private fun readShowCompletedItems(showCompletedItemsDelegate: MutableState<Boolean>): Boolean {
    return showCompletedItemsDelegate.value
}

private fun writeShowCompletedItems(showCompletedItemsDelegate: MutableState<Boolean>, value: Boolean) {
    showCompletedItemsDelegate.value = value
}

private fun readSelectedNoteForPopup(selectedNoteForPopupDelegate: MutableState<PlanNote?>): PlanNote? {
    return selectedNoteForPopupDelegate.value
}

/**
 * Writing null is how the current note is cleared. Readers get back exactly the PlanNote or null
 * that was last stored.
 */
private fun writeSelectedNoteForPopup(selectedNoteForPopupDelegate: MutableState<PlanNote?>, value: PlanNote?) {
    selectedNoteForPopupDelegate.value = value
}

private fun readViewerStatusMessage(viewerStatusMessageDelegate: MutableState<String>): String {
    return viewerStatusMessageDelegate.value
}

private fun writeViewerStatusMessage(viewerStatusMessageDelegate: MutableState<String>, value: String) {
    viewerStatusMessageDelegate.value = value
}

/**
 * The returned set is the same value that was last written. Treat it as read-only and write a new
 * set to change it.
 */
private fun readCompletedWorkItemIds(completedWorkItemIdsDelegate: MutableState<Set<String>>): Set<String> {
    return completedWorkItemIdsDelegate.value
}

/**
 * The value is a read-only Set, so toggling one item means writing a new set, for example current
 * + id or current - id. Because it is a Set, adding an id that is already present leaves the
 * contents unchanged. Changing a set in place through a cast would not pass through this write, so
 * readers would not be notified.
 */
private fun writeCompletedWorkItemIds(completedWorkItemIdsDelegate: MutableState<Set<String>>, value: Set<String>) {
    completedWorkItemIdsDelegate.value = value
}

private fun readConduitOffsetInput(conduitOffsetInputDelegate: MutableState<String>): String {
    return conduitOffsetInputDelegate.value
}

/**
 * Conduit inputs are kept as the raw typed text and are not parsed here. An empty or non-numeric
 * string is stored as it is.
 */
private fun writeConduitOffsetInput(conduitOffsetInputDelegate: MutableState<String>, value: String) {
    conduitOffsetInputDelegate.value = value
}

private fun readConduitRollInput(conduitRollInputDelegate: MutableState<String>): String {
    return conduitRollInputDelegate.value
}

private fun writeConduitRollInput(conduitRollInputDelegate: MutableState<String>, value: String) {
    conduitRollInputDelegate.value = value
}

private fun readConduitAngleInput(conduitAngleInputDelegate: MutableState<String>): String {
    return conduitAngleInputDelegate.value
}

private fun writeConduitAngleInput(conduitAngleInputDelegate: MutableState<String>, value: String) {
    conduitAngleInputDelegate.value = value
}

private fun readConduitBendResult(conduitBendResultDelegate: MutableState<String>): String {
    return conduitBendResultDelegate.value
}

private fun writeConduitBendResult(conduitBendResultDelegate: MutableState<String>, value: String) {
    conduitBendResultDelegate.value = value
}

private fun readFractionDisplay(fractionDisplayDelegate: MutableState<String>): String {
    return fractionDisplayDelegate.value
}

private fun writeFractionDisplay(fractionDisplayDelegate: MutableState<String>, value: String) {
    fractionDisplayDelegate.value = value
}

/**
 * The result is nullable: null passes through unchanged, and callers must decide what an absent
 * stored value means before doing arithmetic with it.
 */
private fun readFractionStoredValue(fractionStoredValueDelegate: MutableState<Double?>): Double? {
    return fractionStoredValueDelegate.value
}
