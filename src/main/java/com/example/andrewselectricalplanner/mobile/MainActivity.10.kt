package com.example.andrewselectricalplanner.mobile

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Copies a picked PDF locally, clears the current project and plan state, records the page size
 * and page count, then opens the plan viewer.
 */
private fun Greeting_openLocalPdfFromUri(
    context: Context,
    selectedProjectId: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedPdfPath: MutableState<String>,
    selectedPlanVersion: MutableState<String>,
    selectedPlanLastEditBy: MutableState<String>,
    selectedPlanLastEditTime: MutableState<String>,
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
    selectedNoteForPopup: MutableState<PlanNote?>,
    pdfPageWidth: MutableState<Int>,
    pdfPageHeight: MutableState<Int>,
    totalPdfPages: MutableState<Int>,
    screen: MutableState<String>,
    openStatus: MutableState<String>,
    uri: Uri
) {
    try {
        // The millisecond timestamp gives each open its own file under filesDir/local_pdf, so a
        // new open does not overwrite an earlier copy.
        val outFile = File(File(context.filesDir, "local_pdf"), "opened_${System.currentTimeMillis()}.pdf")

        outFile.parentFile?.mkdirs()

        // PdfRenderer needs a seekable file descriptor, so the picked document is copied into app
        // storage first and rendered from that copy.
        context.contentResolver.openInputStream(uri)?.use { input ->
            outFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        // The selection and plan data are reset before the copy is rendered. If rendering then
        // fails, the selection is left cleared and the screen does not change.
        Greeting_lambda_85(selectedProjectId, "")
        Greeting_lambda_88(selectedProjectName, "")
        Greeting_lambda_112(selectedPlanSetId, "local_pdf")
        Greeting_lambda_109(selectedPlanSet, "Open PDF")

        // Only the file name is stored, not a full path. The file itself sits in the local_pdf
        // folder under filesDir.
        Greeting_lambda_136(selectedPdfPath, outFile.name)

        Greeting_lambda_115(selectedPlanVersion, "")
        Greeting_lambda_118(selectedPlanLastEditBy, "")
        Greeting_lambda_121(selectedPlanLastEditTime, "")

        Greeting_clearPlanData(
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
            completedWorkItemIds = completedWorkItemIds,
            selectedNoteForPopup = selectedNoteForPopup
        )

        val fileDescriptor = ParcelFileDescriptor.open(outFile, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = PdfRenderer(fileDescriptor)
        // Page 0 is read only for its size. A PDF with no pages makes openPage throw, and the
        // catch below reports it.
        val firstPage = renderer.openPage(0)

        // PdfRenderer reports the page size in points (1/72 inch), so a US Letter page gives 612 x
        // 792.
        Greeting_lambda_151(pdfPageWidth, firstPage.width)
        Greeting_lambda_154(pdfPageHeight, firstPage.height)
        Greeting_lambda_148(totalPdfPages, renderer.pageCount)

        // The page is closed before the renderer, which PdfRenderer requires.
        firstPage.close()
        renderer.close()
        fileDescriptor.close()

        // The screen changes only after the page size and page count are set, so the viewer never
        // opens with stale dimensions.
        Greeting_lambda_46(screen, "plan_viewer")
    } catch (error: Exception) {
        // Any failure in the copy, the reset or the render ends up here as a status message, and
        // the screen stays where it was.
        Greeting_lambda_139(openStatus, "Open PDF error: ${error.message}")
    }
}

private fun Greeting_lambda_320_lambda_319(
    context: Context,
    selectedProjectId: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedPdfPath: MutableState<String>,
    selectedPlanVersion: MutableState<String>,
    selectedPlanLastEditBy: MutableState<String>,
    selectedPlanLastEditTime: MutableState<String>,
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
    selectedNoteForPopup: MutableState<PlanNote?>,
    pdfPageWidth: MutableState<Int>,
    pdfPageHeight: MutableState<Int>,
    totalPdfPages: MutableState<Int>,
    screen: MutableState<String>,
    openStatus: MutableState<String>,
    uri: Uri?
) {
    // The document picker returns null when it is dismissed without a choice.
    if (uri != null) {
        Greeting_openLocalPdfFromUri(
            context = context,
            selectedProjectId = selectedProjectId,
            selectedProjectName = selectedProjectName,
            selectedPlanSetId = selectedPlanSetId,
            selectedPlanSet = selectedPlanSet,
            selectedPdfPath = selectedPdfPath,
            selectedPlanVersion = selectedPlanVersion,
            selectedPlanLastEditBy = selectedPlanLastEditBy,
            selectedPlanLastEditTime = selectedPlanLastEditTime,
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
            completedWorkItemIds = completedWorkItemIds,
            selectedNoteForPopup = selectedNoteForPopup,
            pdfPageWidth = pdfPageWidth,
            pdfPageHeight = pdfPageHeight,
            totalPdfPages = totalPdfPages,
            screen = screen,
            openStatus = openStatus,
            uri = uri
        )
    } else {
        Greeting_lambda_139(openStatus, "No PDF selected.")
    }
}

private fun Greeting_lambda_322_lambda_321(
    photoPreviewBitmap: MutableState<Bitmap?>,
    bitmap: Bitmap?
) {
    // A null bitmap keeps the previous preview.
    if (bitmap != null) {
        Greeting_lambda_286(photoPreviewBitmap, bitmap)
    }
}

/**
 * Adds a photo picked from storage: it names it, shows it, uploads it, and lists it under the next
 * photo number.
 */
private fun Greeting_lambda_325_lambda_324(
    context: Context,
    photoCount: MutableState<Int>,
    selectedExistingPhotoName: MutableState<String>,
    capturedPhotoBitmaps: MutableState<List<Bitmap>>,
    scope: CoroutineScope,
    workspaceAssetStatus: MutableState<String>,
    selectedCompany: MutableState<String>,
    selectedWorkspacePhotoJobKey: MutableState<String>,
    selectedProjectName: MutableState<String>,
    selectedPlanSetId: MutableState<String>,
    selectedPlanSet: MutableState<String>,
    selectedProjectId: MutableState<String>,
    authToken: MutableState<String>,
    workspaceAssetFiles: MutableState<List<String>>,
    photos: MutableState<List<String>>,
    uri: Uri?
) {
    if (uri != null) {
        try {
            // The count goes up first, so the fallback name and the list entry both use the new
            // number. For example, a count of 2 becomes 3, giving "existing_photo_3.jpg".
            Greeting_lambda_280(photoCount, Greeting_lambda_279(photoCount) + 1)

            val pickedName = uri.lastPathSegment ?: "existing_photo_${Greeting_lambda_279(photoCount)}.jpg"

            // Base name of the picked file, always saved with a .jpg extension
            Greeting_lambda_292(
                selectedExistingPhotoName,
                pickedName.substringAfterLast('/').substringBeforeLast('.', pickedName) + ".jpg"
            )

            // If the stream cannot be opened, this yields an empty array. The decode then returns
            // null and neither upload branch runs.
            val imageBytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)

            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            // A decoded image is re-encoded as JPEG at quality 90, so the uploaded bytes match the
            // ".jpg" name.
            if (bitmap != null) {
                Greeting_lambda_289(
                    capturedPhotoBitmaps,
                    Greeting_lambda_288(capturedPhotoBitmaps) + bitmap
                )

                val outputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)

                Greeting_uploadWorkspacePhoto(
                    scope = scope,
                    workspaceAssetStatus = workspaceAssetStatus,
                    selectedCompany = selectedCompany,
                    selectedWorkspacePhotoJobKey = selectedWorkspacePhotoJobKey,
                    selectedProjectName = selectedProjectName,
                    selectedPlanSetId = selectedPlanSetId,
                    selectedPlanSet = selectedPlanSet,
                    selectedProjectId = selectedProjectId,
                    authToken = authToken,
                    workspaceAssetFiles = workspaceAssetFiles,
                    selectedExistingPhotoName = Greeting_lambda_291(selectedExistingPhotoName),
                    imageBytes = outputStream.toByteArray()
                )
            } else if (imageBytes.isNotEmpty()) {
                // Bytes that cannot be decoded but are not empty are uploaded unchanged, still
                // under the ".jpg" name.
                Greeting_uploadWorkspacePhoto(
                    scope = scope,
                    workspaceAssetStatus = workspaceAssetStatus,
                    selectedCompany = selectedCompany,
                    selectedWorkspacePhotoJobKey = selectedWorkspacePhotoJobKey,
                    selectedProjectName = selectedProjectName,
                    selectedPlanSetId = selectedPlanSetId,
                    selectedPlanSet = selectedPlanSet,
                    selectedProjectId = selectedProjectId,
                    authToken = authToken,
                    workspaceAssetFiles = workspaceAssetFiles,
                    selectedExistingPhotoName = Greeting_lambda_291(selectedExistingPhotoName),
                    imageBytes = imageBytes
                )
            }

            // The list entry is added whether or not an upload was started, including when the
            // stream gave no bytes.
            Greeting_lambda_283(
                photos,
                Greeting_lambda_282(photos) +
                    "Existing photo ${Greeting_lambda_279(photoCount)}: ${Greeting_lambda_291(selectedExistingPhotoName)}"
            )
        } catch (error: Exception) {
            // Failures go to the workspace asset status, not to the open status.
            Greeting_lambda_235(workspaceAssetStatus, "Existing photo error: ${error.message}")
        }
    }
}

private fun Greeting_selectViewerTool(screen: MutableState<String>, tool: String) {
    Greeting_lambda_46(screen, tool)
}

private fun Greeting_lambda_328_lambda_327(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?
) {
    // With force = false, a focused element that refuses to give up focus keeps it. The keyboard
    // is hidden in either case.
    focusManager.clearFocus(force = false)
    keyboardController?.hide()
}

private fun Greeting_lambda_632_lambda_353_lambda_330_lambda_329(
    screen: MutableState<String>
) {
    Greeting_lambda_46(screen, "create_profile")
}

private fun Greeting_lambda_632_lambda_353_lambda_332_lambda_331(
    companyInput: MutableState<String>,
    it: String
) {
    Greeting_lambda_61(companyInput, it)
}

private fun Greeting_lambda_632_lambda_353_lambda_334_lambda_333(
    email: MutableState<String>,
    it: String
) {
    Greeting_lambda_55(email, it)
}

private fun Greeting_lambda_632_lambda_353_lambda_336_lambda_335(
    password: MutableState<String>,
    it: String
) {
    Greeting_lambda_58(password, it)
}

/**
 * Starts a login with the trimmed company, email and password.
 */
private fun Greeting_lambda_632_lambda_353_lambda_338_lambda_337(
    scope: CoroutineScope,
    companyInput: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    prefs: SharedPreferences,
    authToken: MutableState<String>,
    selectedCompany: MutableState<String>,
    currentEmployeeName: MutableState<String>,
    currentEmployeeRole: MutableState<String>,
    currentLicenseType: MutableState<String>,
    loggedIn: MutableState<Boolean>,
    status: MutableState<String>
) {
    // The values are read before launch, so the login uses what was entered at the moment of the
    // tap. Trimming also strips leading and trailing spaces from the password.
    val cleanCompany = Greeting_lambda_60(companyInput).trim()
    val cleanEmail = Greeting_lambda_54(email).trim()
    val cleanPassword = Greeting_lambda_57(password).trim()

    scope.launch {
        Greeting_logIn(
            cleanCompany = cleanCompany,
            prefs = prefs,
            cleanEmail = cleanEmail,
            cleanPassword = cleanPassword,
            authToken = authToken,
            selectedCompany = selectedCompany,
            currentEmployeeName = currentEmployeeName,
            currentEmployeeRole = currentEmployeeRole,
            currentLicenseType = currentLicenseType,
            loggedIn = loggedIn,
            status = status
        )
    }
}

private fun Greeting_lambda_632_lambda_353_lambda_340_lambda_339(
    scope: CoroutineScope,
    serverStatus: MutableState<String>
) {
    // This is set before launch, so the checking message appears at once, before the network call
    // returns.
    Greeting_lambda_52(serverStatus, "Server: Checking...")

    scope.launch {
        Greeting_checkServerStatus(serverStatus)
    }
}

private fun Greeting_lambda_632_lambda_353_lambda_345_lambda_342_lambda_341(
    screen: MutableState<String>
) {
    Greeting_lambda_46(screen, "bend_calc")
}

private fun Greeting_lambda_632_lambda_353_lambda_345_lambda_344_lambda_343(
    screen: MutableState<String>
) {
    Greeting_lambda_46(screen, "fraction_calc")
}

private fun Greeting_lambda_632_lambda_353_lambda_348_lambda_347(
    openPdfLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    // The MIME filter limits the document picker to PDF files.
    openPdfLauncher.launch(arrayOf("application/pdf"))
}

private fun Greeting_lambda_632_lambda_353_lambda_350_lambda_349(
    scope: CoroutineScope,
    screen: MutableState<String>,
    projectStatus: MutableState<String>,
    planSetStatus: MutableState<String>,
    authToken: MutableState<String>,
    selectedCompany: MutableState<String>,
    projects: MutableState<List<String>>,
    selectedProjectId: MutableState<String>,
    selectedProjectName: MutableState<String>,
    planSetNames: MutableState<List<String>>,
    planSetIds: MutableState<List<String>>,
    planSetVersions: MutableState<List<String>>,
    planSetLastEditBy: MutableState<List<String>>,
    planSetLastEditTime: MutableState<List<String>>
) {
    Greeting_loadPlanSets(
        scope = scope,
        screen = screen,
        projectStatus = projectStatus,
        planSetStatus = planSetStatus,
        authToken = authToken,
        selectedCompany = selectedCompany,
        projects = projects,
        selectedProjectId = selectedProjectId,
        selectedProjectName = selectedProjectName,
        planSetNames = planSetNames,
        planSetIds = planSetIds,
        planSetVersions = planSetVersions,
        planSetLastEditBy = planSetLastEditBy,
        planSetLastEditTime = planSetLastEditTime
    )
}

/**
 * Logs out by returning to home and resetting the session and project fields to their signed-out
 * defaults.
 */
private fun Greeting_lambda_632_lambda_353_lambda_352_lambda_351(
    loggedIn: MutableState<Boolean>,
    screen: MutableState<String>,
    status: MutableState<String>,
    authToken: MutableState<String>,
    currentEmployeeName: MutableState<String>,
    currentEmployeeRole: MutableState<String>,
    currentLicenseType: MutableState<String>,
    projects: MutableState<List<String>>,
    selectedProjectId: MutableState<String>,
    selectedProjectName: MutableState<String>,
    projectStatus: MutableState<String>,
    planSetNames: MutableState<List<String>>,
    planSetStatus: MutableState<String>
) {
    Greeting_lambda_43(loggedIn, false)
    Greeting_lambda_46(screen, "home")
    Greeting_lambda_49(status, "Server: Online")
    Greeting_lambda_64(authToken, "")
    Greeting_lambda_70(currentEmployeeName, "")
    // The role and license fall back to "viewer" and "free" rather than to empty strings.
    Greeting_lambda_67(currentEmployeeRole, "viewer")
    Greeting_lambda_73(currentLicenseType, "free")
    Greeting_lambda_82(projects, emptyList())
    Greeting_lambda_85(selectedProjectId, "")
    Greeting_lambda_88(selectedProjectName, "")
    Greeting_lambda_79(projectStatus, "Projects: Not loaded")
    Greeting_lambda_94(planSetNames, emptyList())
    Greeting_lambda_91(planSetStatus, "Plan sets: Not loaded")
}

private fun Greeting_lambda_632_lambda_364_lambda_355_lambda_354(
    createProfileName: MutableState<String>,
    it: String
) {
    Greeting_lambda_295(createProfileName, it)
}

private fun Greeting_lambda_632_lambda_364_lambda_357_lambda_356(
    createProfileEmail: MutableState<String>,
    it: String
) {
    Greeting_lambda_298(createProfileEmail, it)
}

private fun Greeting_lambda_632_lambda_364_lambda_359_lambda_358(
    createProfilePassword: MutableState<String>,
    it: String
) {
    Greeting_lambda_301(createProfilePassword, it)
}
