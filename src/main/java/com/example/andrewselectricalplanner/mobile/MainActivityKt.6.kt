package com.example.andrewselectricalplanner.mobile

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.pdf.view.PdfView
import kotlinx.coroutines.CoroutineScope

/**
 * These are thin wrappers over MutableState holders owned by the caller. Nothing is stored in this
 * class, and every change happens by writing into the passed states.
 */
class MainActivityKt {
    private fun onCreateProfile(
        createProfileEmail: MutableState<String>,
        createProfilePassword: MutableState<String>,
        createProfileStatus: MutableState<String>,
        email: MutableState<String>,
        password: MutableState<String>,
        currentEmployeeRole: MutableState<String>,
        currentLicenseType: MutableState<String>,
        selectedCompany: MutableState<String>,
        authToken: MutableState<String>,
        loggedIn: MutableState<Boolean>,
        createProfileName: MutableState<String>,
        status: MutableState<String>,
        screen: MutableState<String>,
    ) {
        // Arguments are passed by position, and most are MutableState<String>. If two are swapped,
        // the code still compiles but writes into the wrong field, so this order must match the
        // callee's parameter order.
        createMobileProfile(createProfileEmail,
            createProfilePassword,
            createProfileStatus,
            email,
            password,
            currentEmployeeRole,
            currentLicenseType,
            selectedCompany,
            authToken,
            loggedIn,
            createProfileName,
            status,
            screen)
    }

    private fun navigateHome(screen: MutableState<String>) {
        setScreen(screen, "home")
    }

    private fun onLoadPlanSets(
        scope: CoroutineScope,
        screen: MutableState<String>,
        projectStatus: MutableState<String>,
        planSetStatus: MutableState<String>,
        authToken: MutableState<String>,
        selectedCompany: MutableState<String>,
        projects: MutableState<List<MobileProject>>,
        selectedProjectId: MutableState<String>,
        selectedProjectName: MutableState<String>,
        planSetNames: MutableState<List<String>>,
        planSetIds: MutableState<List<String>>,
        planSetVersions: MutableState<List<String>>,
        planSetLastEditBy: MutableState<List<String>>,
        planSetLastEditTime: MutableState<List<String>>,
    ) {
        // The arguments are positional and several share the same types. Keep them in the callee's
        // parameter order.
        loadPlanSets(scope,
            screen,
            projectStatus,
            planSetStatus,
            authToken,
            selectedCompany,
            projects,
            selectedProjectId,
            selectedProjectName,
            planSetNames,
            planSetIds,
            planSetVersions,
            planSetLastEditBy,
            planSetLastEditTime)
    }

    private fun onProjectSelected(
        project: MobileProject,
        selectedProjectId: MutableState<String>,
        selectedProjectName: MutableState<String>,
        openStatus: MutableState<String>,
        selectedPlanSet: MutableState<String>,
        selectedPlanSetId: MutableState<String>,
        selectedPlanVersion: MutableState<String>,
        selectedPlanLastEditBy: MutableState<String>,
        selectedPlanLastEditTime: MutableState<String>,
        showTechnicalDetails: MutableState<Boolean>,
        context: Context,
        localPlanMeta: MutableState<Map<String, String>>,
        selectedPdfPath: MutableState<String>,
        downloadStatus: MutableState<String>,
        extractedFiles: MutableState<List<String>>,
        overlayStatus: MutableState<String>,
        planNotes: MutableState<List<PlanTextItem>>,
        planTextItems: MutableState<List<PlanTextItem>>,
        planBoxes: MutableState<List<PlanBox>>,
        planConduits: MutableState<List<PlanBox>>,
        planDrawingLines: MutableState<List<PlanBox>>,
        planHighlights: MutableState<List<PlanBox>>,
        planSymbols: MutableState<List<PlanBox>>,
        planScaleLines: MutableState<List<PlanBox>>,
        planJumps: MutableState<List<PlanJump>>,
        planLayers: MutableState<List<String>>,
        visiblePlanLayers: MutableState<Set<String>>,
        externalOverlays: MutableState<List<String>>,
        planOutOfDateMessage: MutableState<String>,
        screen: MutableState<String>,
    ) {
        setSelectedProjectId(selectedProjectId, project.projectId)
        setSelectedProjectName(selectedProjectName, project.projectName)

        // With no files, only the project id and name change. The previously selected plan set,
        // version and edit fields keep their old values, and the screen stays where it is.
        if (project.files.isEmpty()) {
            setOpenStatus(openStatus, "This project does not contain a downloadable file.")
        } else {
            // The first entry in files is always the one opened. Any other files in the project
            // are never selected from here.
            val bestFile = project.files.first()

            setSelectedPlanSet(selectedPlanSet, bestFile.name)
            // When planSetId is empty or whitespace, the file id becomes the key. For example,
            // planSetId "" with fileId "f42" stores "f42".
            setSelectedPlanSetId(selectedPlanSetId, bestFile.planSetId.ifBlank { bestFile.fileId })
            setSelectedPlanVersion(selectedPlanVersion, bestFile.version)
            setSelectedPlanLastEditBy(selectedPlanLastEditBy, bestFile.lastEditBy)
            setSelectedPlanLastEditTime(selectedPlanLastEditTime, bestFile.lastEditTime)
            // Each newly chosen plan set starts with technical details collapsed, whatever the
            // previous plan set showed.
            setShowTechnicalDetails(showTechnicalDetails, false)

            loadSavedPlanSetIfPresent(
                context = context,
                localPlanMeta = localPlanMeta,
                selectedPdfPath = selectedPdfPath,
                downloadStatus = downloadStatus,
                extractedFiles = extractedFiles,
                overlayStatus = overlayStatus,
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
                selectedPlanVersion = selectedPlanVersion,
                planOutOfDateMessage = planOutOfDateMessage,
                planSetId = getSelectedPlanSetId(selectedPlanSetId),
            )

            // The screen switches only after the saved data has been looked up, so plan_details
            // opens with the new selection in place.
            setScreen(screen, "plan_details")
        }
    }

    @Composable
    private fun RowScope.ProjectNameText(project: MobileProject) {
        Text(text = project.projectName)
    }

    private fun onOpenPlanSet(
        context: Context,
        scope: CoroutineScope,
        selectedPdfPath: MutableState<String>,
        openStatus: MutableState<String>,
        selectedPlanSetId: MutableState<String>,
        pdfPageWidth: MutableState<Int>,
        pdfPageHeight: MutableState<Int>,
        totalPdfPages: MutableState<Int?>,
        screen: MutableState<String>,
    ) {
        // Width, height and page count are passed as state so the callee can write them back. A
        // null page count is allowed by the type.
        openCurrentPlanSet(context,
            scope,
            selectedPdfPath,
            openStatus,
            selectedPlanSetId,
            pdfPageWidth,
            pdfPageHeight,
            totalPdfPages,
            screen)
    }

    private fun onDownloadPlanSet(
        scope: CoroutineScope,
        downloadStatus: MutableState<String>,
        context: Context,
        selectedPlanSetId: MutableState<String>,
        selectedCompany: MutableState<String>,
        authToken: MutableState<String>,
        selectedPlanVersion: MutableState<String>,
        localPlanMeta: MutableState<Map<String, String>>,
        planOutOfDateMessage: MutableState<String>,
        extractedFiles: MutableState<List<String>>,
        overlayStatus: MutableState<String>,
        selectedPdfPath: MutableState<String>,
        planNotes: MutableState<List<PlanTextItem>>,
        planTextItems: MutableState<List<PlanTextItem>>,
        planBoxes: MutableState<List<PlanBox>>,
        planConduits: MutableState<List<PlanBox>>,
        planDrawingLines: MutableState<List<PlanBox>>,
        planHighlights: MutableState<List<PlanBox>>,
        planSymbols: MutableState<List<PlanBox>>,
        planScaleLines: MutableState<List<PlanBox>>,
        planJumps: MutableState<List<PlanJump>>,
        planLayers: MutableState<List<String>>,
        visiblePlanLayers: MutableState<Set<String>>,
        externalOverlays: MutableState<List<String>>,
    ) {
        // Two dozen arguments are passed by position, and many of them share a type. Keep them in
        // the callee's parameter order.
        downloadSelectedPlanSet(scope,
            downloadStatus,
            context,
            selectedPlanSetId,
            selectedCompany,
            authToken,
            selectedPlanVersion,
            localPlanMeta,
            planOutOfDateMessage,
            extractedFiles,
            overlayStatus,
            selectedPdfPath,
            planNotes,
            planTextItems,
            planBoxes,
            planConduits,
            planDrawingLines,
            planHighlights,
            planSymbols,
            planScaleLines,
            planJumps,
            planLayers,
            visiblePlanLayers,
            externalOverlays)
    }

    @Composable
    private fun RowScope.DownloadButtonLabel(selectedPdfPath: MutableState<String>) {
        // A blank path, whether empty or whitespace only, means no local copy is recorded, so the
        // button offers a first download. Any other path turns it into an update.
        Text(
            text = if (selectedPdfPath.value.isBlank()) {
                "Download Plan Set"
            } else {
                "Update Plan Set"
            }
        )
    }

    private fun toggleTechnicalDetails(showTechnicalDetails: MutableState<Boolean>) {
        // This flips whatever value the state holds at the moment of the call, so two calls
        // restore the original value.
        setShowTechnicalDetails(showTechnicalDetails, !showTechnicalDetails.value)
    }

    @Composable
    private fun RowScope.TechnicalDetailsButtonLabel(showTechnicalDetails: MutableState<Boolean>) {
        Text(
            text = if (showTechnicalDetails.value) {
                "▲ Hide Technical Details"
            } else {
                "▼ Technical Details"
            }
        )
    }

    private fun openWorkspace(screen: MutableState<String>) {
        setScreen(screen, "workspace")
    }

    private fun getNativeScrollX(nativeScrollX: MutableState<Int>): Int = nativeScrollX.value

    private fun setNativeScrollX(nativeScrollX: MutableState<Int>, i: Int) {
        nativeScrollX.value = i
    }

    private fun getNativeScrollY(nativeScrollY: MutableState<Int>): Int = nativeScrollY.value

    private fun setNativeScrollY(nativeScrollY: MutableState<Int>, i: Int) {
        nativeScrollY.value = i
    }

    private fun getLivePdfView(livePdfView: MutableState<PdfView?>): PdfView? = livePdfView.value

    private fun setLivePdfView(livePdfView: MutableState<PdfView?>, view: PdfView?) {
        livePdfView.value = view
    }

    // Keeps the live PdfView and records its current scroll offsets.
    private fun onPdfViewReady(
        livePdfView: MutableState<PdfView?>,
        nativeScrollX: MutableState<Int>,
        nativeScrollY: MutableState<Int>,
        pdfView: PdfView,
    ) {
        setLivePdfView(livePdfView, pdfView)
        // The offsets are copied once, when the view is handed over. Later scrolling is not
        // mirrored here unless the setters are called again.
        setNativeScrollX(nativeScrollX, pdfView.scrollX)
        setNativeScrollY(nativeScrollY, pdfView.scrollY)
    }
}
