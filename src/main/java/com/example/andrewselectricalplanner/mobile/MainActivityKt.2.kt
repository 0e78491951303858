package com.example.andrewselectricalplanner.mobile

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.util.Locale

/**
 * Each writer replaces the whole value of a Compose state, and that assignment is what readers
 * observe. The list states hold read-only List values, so a change has to pass in a new list.
 */
private fun writeFractionStoredValue(fractionStoredValue: MutableState<Double>, value: Double) { fractionStoredValue.value = value }

private fun readFractionPendingOperation(fractionPendingOperation: MutableState<String>): String = fractionPendingOperation.value

private fun writeFractionPendingOperation(fractionPendingOperation: MutableState<String>, value: String) { fractionPendingOperation.value = value }

private fun readFractionFreshEntry(fractionFreshEntry: MutableState<Boolean>): Boolean = fractionFreshEntry.value

private fun writeFractionFreshEntry(fractionFreshEntry: MutableState<Boolean>, value: Boolean) { fractionFreshEntry.value = value }

private fun readFractionCalculatorStatus(fractionCalculatorStatus: MutableState<String>): String = fractionCalculatorStatus.value

private fun writeFractionCalculatorStatus(fractionCalculatorStatus: MutableState<String>, value: String) { fractionCalculatorStatus.value = value }

private fun readFieldKnowledgeSearch(fieldKnowledgeSearch: MutableState<String>): String = fieldKnowledgeSearch.value

private fun writeFieldKnowledgeSearch(fieldKnowledgeSearch: MutableState<String>, value: String) { fieldKnowledgeSearch.value = value }

private fun readFieldKnowledgeSelectedTitle(fieldKnowledgeSelectedTitle: MutableState<String>): String = fieldKnowledgeSelectedTitle.value

private fun writeFieldKnowledgeSelectedTitle(fieldKnowledgeSelectedTitle: MutableState<String>, value: String) { fieldKnowledgeSelectedTitle.value = value }

private fun readFieldKnowledgeRequestTitle(fieldKnowledgeRequestTitle: MutableState<String>): String = fieldKnowledgeRequestTitle.value

private fun writeFieldKnowledgeRequestTitle(fieldKnowledgeRequestTitle: MutableState<String>, value: String) { fieldKnowledgeRequestTitle.value = value }

private fun readFieldKnowledgeRequestBody(fieldKnowledgeRequestBody: MutableState<String>): String = fieldKnowledgeRequestBody.value

private fun writeFieldKnowledgeRequestBody(fieldKnowledgeRequestBody: MutableState<String>, value: String) { fieldKnowledgeRequestBody.value = value }

private fun readFieldKnowledgeStatus(fieldKnowledgeStatus: MutableState<String>): String = fieldKnowledgeStatus.value

private fun writeFieldKnowledgeStatus(fieldKnowledgeStatus: MutableState<String>, value: String) { fieldKnowledgeStatus.value = value }

private fun readWorkspaceAssetStatus(workspaceAssetStatus: MutableState<String>): String = workspaceAssetStatus.value

private fun writeWorkspaceAssetStatus(workspaceAssetStatus: MutableState<String>, value: String) { workspaceAssetStatus.value = value }

private fun readWorkspaceAssetFiles(workspaceAssetFiles: MutableState<List<String>>): List<String> = workspaceAssetFiles.value

private fun writeWorkspaceAssetFiles(workspaceAssetFiles: MutableState<List<String>>, value: List<String>) { workspaceAssetFiles.value = value }

private fun readSelectedWorkspacePhotoName(selectedWorkspacePhotoName: MutableState<String>): String = selectedWorkspacePhotoName.value

private fun writeSelectedWorkspacePhotoName(selectedWorkspacePhotoName: MutableState<String>, value: String) { selectedWorkspacePhotoName.value = value }

private fun readSelectedWorkspacePhotoBitmap(selectedWorkspacePhotoBitmap: MutableState<Bitmap?>): Bitmap? = selectedWorkspacePhotoBitmap.value

private fun writeSelectedWorkspacePhotoBitmap(selectedWorkspacePhotoBitmap: MutableState<Bitmap?>, value: Bitmap?) { selectedWorkspacePhotoBitmap.value = value }

/**
 * This reader is internal rather than private so other files in the module can use it. The other
 * readers and writers here are private to this file.
 */
internal fun readSelectedWorkspacePhotoJobKey(selectedWorkspacePhotoJobKey: MutableState<String>): String = selectedWorkspacePhotoJobKey.value

private fun writeSelectedWorkspacePhotoJobKey(selectedWorkspacePhotoJobKey: MutableState<String>, value: String) { selectedWorkspacePhotoJobKey.value = value }

private fun readSelectedWorkspaceAssetDocument(selectedWorkspaceAssetDocument: MutableState<WorkspaceAssetDocument?>): WorkspaceAssetDocument? = selectedWorkspaceAssetDocument.value

private fun writeSelectedWorkspaceAssetDocument(selectedWorkspaceAssetDocument: MutableState<WorkspaceAssetDocument?>, value: WorkspaceAssetDocument?) { selectedWorkspaceAssetDocument.value = value }

private fun readPlanNotes(planNotes: MutableState<List<PlanNote>>): List<PlanNote> = planNotes.value

private fun writePlanNotes(planNotes: MutableState<List<PlanNote>>, value: List<PlanNote>) { planNotes.value = value }

private fun readPlanTextItems(planTextItems: MutableState<List<PlanTextItem>>): List<PlanTextItem> = planTextItems.value

private fun writePlanTextItems(planTextItems: MutableState<List<PlanTextItem>>, value: List<PlanTextItem>) { planTextItems.value = value }

private fun readPlanBoxes(planBoxes: MutableState<List<PlanBoxItem>>): List<PlanBoxItem> = planBoxes.value

private fun writePlanBoxes(planBoxes: MutableState<List<PlanBoxItem>>, value: List<PlanBoxItem>) { planBoxes.value = value }

private fun readPlanConduits(planConduits: MutableState<List<PlanLineItem>>): List<PlanLineItem> = planConduits.value

private fun writePlanConduits(planConduits: MutableState<List<PlanLineItem>>, value: List<PlanLineItem>) { planConduits.value = value }

private fun readPlanDrawingLines(planDrawingLines: MutableState<List<PlanLineItem>>): List<PlanLineItem> = planDrawingLines.value

private fun writePlanDrawingLines(planDrawingLines: MutableState<List<PlanLineItem>>, value: List<PlanLineItem>) { planDrawingLines.value = value }

private fun readPlanHighlights(planHighlights: MutableState<List<PlanHighlightItem>>): List<PlanHighlightItem> = planHighlights.value

private fun writePlanHighlights(planHighlights: MutableState<List<PlanHighlightItem>>, value: List<PlanHighlightItem>) { planHighlights.value = value }

private fun readPlanSymbols(planSymbols: MutableState<List<PlanSymbolItem>>): List<PlanSymbolItem> = planSymbols.value

private fun writePlanSymbols(planSymbols: MutableState<List<PlanSymbolItem>>, value: List<PlanSymbolItem>) { planSymbols.value = value }

private fun readPlanScaleLines(planScaleLines: MutableState<List<PlanLineItem>>): List<PlanLineItem> = planScaleLines.value

private fun writePlanScaleLines(planScaleLines: MutableState<List<PlanLineItem>>, value: List<PlanLineItem>) { planScaleLines.value = value }

private fun readPlanJumps(planJumps: MutableState<List<PlanJumpItem>>): List<PlanJumpItem> = planJumps.value

private fun writePlanJumps(planJumps: MutableState<List<PlanJumpItem>>, value: List<PlanJumpItem>) { planJumps.value = value }

private fun readPhotoCount(photoCount: MutableState<Int>): Int = photoCount.value

private fun writePhotoCount(photoCount: MutableState<Int>, value: Int) { photoCount.value = value }

private fun readPhotos(photos: MutableState<List<String>>): List<String> = photos.value

private fun writePhotos(photos: MutableState<List<String>>, value: List<String>) { photos.value = value }

private fun readPhotoPreviewBitmap(photoPreviewBitmap: MutableState<Bitmap?>): Bitmap? = photoPreviewBitmap.value

private fun writePhotoPreviewBitmap(photoPreviewBitmap: MutableState<Bitmap?>, value: Bitmap?) { photoPreviewBitmap.value = value }

private fun readCapturedPhotoBitmaps(capturedPhotoBitmaps: MutableState<List<Bitmap>>): List<Bitmap> = capturedPhotoBitmaps.value

private fun writeCapturedPhotoBitmaps(capturedPhotoBitmaps: MutableState<List<Bitmap>>, value: List<Bitmap>) { capturedPhotoBitmaps.value = value }

private fun readSelectedExistingPhotoName(selectedExistingPhotoName: MutableState<String>): String = selectedExistingPhotoName.value

private fun writeSelectedExistingPhotoName(selectedExistingPhotoName: MutableState<String>, value: String) { selectedExistingPhotoName.value = value }

private fun readCreateProfileName(createProfileName: MutableState<String>): String = createProfileName.value

private fun writeCreateProfileName(createProfileName: MutableState<String>, value: String) { createProfileName.value = value }

private fun readCreateProfileEmail(createProfileEmail: MutableState<String>): String = createProfileEmail.value

private fun writeCreateProfileEmail(createProfileEmail: MutableState<String>, value: String) { createProfileEmail.value = value }

private fun readCreateProfilePassword(createProfilePassword: MutableState<String>): String = createProfilePassword.value

private fun writeCreateProfilePassword(createProfilePassword: MutableState<String>, value: String) { createProfilePassword.value = value }

private fun readCreateProfileStatus(createProfileStatus: MutableState<String>): String = createProfileStatus.value

private fun writeCreateProfileStatus(createProfileStatus: MutableState<String>, value: String) { createProfileStatus.value = value }

private fun hasEditPermission(currentEmployeeRole: MutableState<String>, currentLicenseType: MutableState<String>): Boolean {
    // The role is lowercased with a fixed Locale.US so the check does not depend on the device
    // language, for example the Turkish dotless i. Only owner, manager and planner may edit, and
    // any other role, including an unknown one, is refused.
    val roleAllowsEditing = readCurrentEmployeeRole(currentEmployeeRole).lowercase(Locale.US) in setOf("owner", "manager", "planner")
    // The license check is a deny-list. Any license other than free or viewer passes, including
    // one the app does not know.
    val licenseAllowsEditing = readCurrentLicenseType(currentLicenseType).lowercase(Locale.US) !in setOf("free", "viewer")

    return roleAllowsEditing && licenseAllowsEditing
}

/**
 * Uses the same license deny-list as hasEditPermission. canUseMobileEditing checks both, so change
 * the two sets together or the results will disagree.
 */
private fun hasProAccess(currentLicenseType: MutableState<String>): Boolean =
    readCurrentLicenseType(currentLicenseType).lowercase(Locale.US) !in setOf("free", "viewer")

/**
 * All three checks must pass. Because && stops at the first false, the mobile editing flag is read
 * only when the role and license already allow editing.
 */
private fun canUseMobileEditing(currentEmployeeRole: MutableState<String>, currentLicenseType: MutableState<String>, mobileEditingEnabled: MutableState<Boolean>): Boolean =
    hasEditPermission(currentEmployeeRole, currentLicenseType) && hasProAccess(currentLicenseType) && readMobileEditingEnabled(mobileEditingEnabled)

/**
 * Builds the names a workspace job may be stored under. Each value is trimmed, blanks are dropped
 * and distinct() keeps the first copy, so the order is project name, plan set id, plan set,
 * project id, then the fixed "Current Job". Example: " Main St ", "", "Main St", "42" gives ["Main
 * St", "42", "Current Job"]. "Current Job" is always in the list, but if an earlier value trims to
 * the same text it sits at that earlier spot instead of last.
 */
internal fun workspaceJobAliases(selectedProjectName: MutableState<String>, selectedPlanSetId: MutableState<String>, selectedPlanSet: MutableState<String>, selectedProjectId: MutableState<String>): List<String> =
    listOf(readSelectedProjectName(selectedProjectName), readSelectedPlanSetId(selectedPlanSetId), readSelectedPlanSet(selectedPlanSet), readSelectedProjectId(selectedProjectId), "Current Job")
        .map { value -> value.trim() }
        .filter { value -> value.isNotBlank() }
        .distinct()

/**
 * Resets every plan collection in one pass: the drawn items, the overlays and the completed work
 * ids all become empty. Only the two layer lists get a default value instead of being emptied.
 */
private fun clearPlanData(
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
    externalOverlays: MutableState<List<PlanExternalOverlay>>,
    completedWorkItemIds: MutableState<Set<String>>,
    selectedNoteForPopup: MutableState<PlanNote?>
) {
    writePlanNotes(planNotes, emptyList())
    writePlanTextItems(planTextItems, emptyList())
    writePlanBoxes(planBoxes, emptyList())
    writePlanConduits(planConduits, emptyList())
    writePlanDrawingLines(planDrawingLines, emptyList())
    writePlanHighlights(planHighlights, emptyList())
    writePlanSymbols(planSymbols, emptyList())
    writePlanScaleLines(planScaleLines, emptyList())
    writePlanJumps(planJumps, emptyList())
    // Layers reset to one default layer, not to an empty list. It is written to both the layer
    // list and the visible list so the default layer starts out shown.
    writePlanLayers(planLayers, listOf("New Layer"))
    writeVisiblePlanLayers(visiblePlanLayers, listOf("New Layer"))
    writeExternalOverlays(externalOverlays, emptyList())
    writeCompletedWorkItemIds(completedWorkItemIds, emptySet())
    // Clears the open note popup as well, so it cannot keep showing a note that was just removed
    // from the list.
    writeSelectedNoteForPopup(selectedNoteForPopup, null)
}
