package com.example.andrewselectricalplanner.mobile

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds an in-memory ZIP that holds exactly one entry containing all of bytes.
 */
private fun makeSingleFileZip(fileName: String, bytes: ByteArray): ByteArray {
    val output = ByteArrayOutputStream()
    // The entry name keeps only the last path segment under either separator, so it never carries
    // directories: "a/b\site photo.jpg" becomes "site_photo.jpg". A blank name gets a timestamped
    // .jpg name.
    ZipOutputStream(output).use { zip ->
        val safeName = (fileName.ifBlank { "photo_${System.currentTimeMillis()}.jpg" })
            .substringAfterLast("/")
            .substringAfterLast("\\")
            .replace(" ", "_")
        val lower = safeName.lowercase(Locale.US)
        val entryName = when {
            lower.endsWith(".jpg") -> safeName
            lower.endsWith(".jpeg") -> safeName
            lower.endsWith(".json") -> safeName
            lower.endsWith(".png") -> safeName
            lower.endsWith(".webp") -> safeName
            lower.endsWith(".pdf") -> safeName
            else -> safeName
        }

        zip.putNextEntry(ZipEntry(entryName))
        zip.write(bytes)
        zip.closeEntry()
    }
    // Read the buffer only after use has closed the ZipOutputStream, because closing writes the
    // central directory that makes the archive readable.
    return output.toByteArray()
}

private fun uploadWorkspacePhoto(
    scope: CoroutineScope,
    workspaceAssetStatus: androidx.compose.runtime.MutableState<String>,
    selectedCompany: androidx.compose.runtime.MutableState<String>,
    selectedWorkspacePhotoJobKey: androidx.compose.runtime.MutableState<String>,
    selectedProjectName: androidx.compose.runtime.MutableState<String>,
    selectedPlanSetId: androidx.compose.runtime.MutableState<String>,
    selectedPlanSet: androidx.compose.runtime.MutableState<String>,
    selectedProjectId: androidx.compose.runtime.MutableState<String>,
    authToken: androidx.compose.runtime.MutableState<String>,
    workspaceAssetFiles: androidx.compose.runtime.MutableState<List<String>>,
    fileName: String,
    bytes: ByteArray
) {
    // Set before launching so progress shows immediately, before any network work starts.
    setWorkspaceAssetStatus(workspaceAssetStatus, "Uploading photo...")

    scope.launch {
        // The request runs on the IO dispatcher. The status updates after it resume on the scope's
        // own dispatcher.
        val result = withContext(Dispatchers.IO) {
            uploadWorkspacePhotoRequest(
                fileName = fileName,
                bytes = bytes,
                selectedCompany = selectedCompany,
                selectedWorkspacePhotoJobKey = selectedWorkspacePhotoJobKey,
                selectedProjectName = selectedProjectName,
                selectedPlanSetId = selectedPlanSetId,
                selectedPlanSet = selectedPlanSet,
                selectedProjectId = selectedProjectId,
                authToken = authToken
            )
        }

        // The result has the form "STATUS|message"; show the message when there is one.
        setWorkspaceAssetStatus(workspaceAssetStatus, result.split("|").getOrElse(1) { result })

        // Only a result starting with "OK|" refreshes the Photos list. Any other result leaves the
        // list as it was.
        if (result.startsWith("OK|")) {
            loadWorkspaceAssetList(
                scope = scope,
                status = workspaceAssetStatus,
                selectedCompany = selectedCompany,
                selectedProjectName = selectedProjectName,
                selectedPlanSetId = selectedPlanSetId,
                selectedPlanSet = selectedPlanSet,
                selectedProjectId = selectedProjectId,
                authToken = authToken,
                workspaceAssetFiles = workspaceAssetFiles,
                selectedWorkspacePhotoJobKey = selectedWorkspacePhotoJobKey,
                folder = "Photos"
            )
        }
    }
}

private fun downloadWorkspacePhoto(
    scope: CoroutineScope,
    selectedWorkspacePhotoName: androidx.compose.runtime.MutableState<String>,
    selectedWorkspacePhotoBitmap: androidx.compose.runtime.MutableState<Bitmap?>,
    workspaceAssetStatus: androidx.compose.runtime.MutableState<String>,
    selectedCompany: androidx.compose.runtime.MutableState<String>,
    selectedWorkspacePhotoJobKey: androidx.compose.runtime.MutableState<String>,
    selectedProjectName: androidx.compose.runtime.MutableState<String>,
    selectedPlanSetId: androidx.compose.runtime.MutableState<String>,
    selectedPlanSet: androidx.compose.runtime.MutableState<String>,
    selectedProjectId: androidx.compose.runtime.MutableState<String>,
    authToken: androidx.compose.runtime.MutableState<String>,
    fileName: String
) {
    setSelectedWorkspacePhotoName(selectedWorkspacePhotoName, fileName)
    // Clears the previous bitmap first, so the old photo is not shown under the new name while the
    // request runs.
    setSelectedWorkspacePhotoBitmap(selectedWorkspacePhotoBitmap, null)
    setWorkspaceAssetStatus(workspaceAssetStatus, "Opening photo...")

    scope.launch {
        val result = withContext(Dispatchers.IO) {
            downloadWorkspacePhotoRequest(
                fileName = fileName,
                selectedCompany = selectedCompany,
                selectedWorkspacePhotoJobKey = selectedWorkspacePhotoJobKey,
                selectedProjectName = selectedProjectName,
                selectedPlanSetId = selectedPlanSetId,
                selectedPlanSet = selectedPlanSet,
                selectedProjectId = selectedProjectId,
                authToken = authToken
            )
        }

        setWorkspaceAssetStatus(workspaceAssetStatus, result.status)
        setSelectedWorkspacePhotoBitmap(selectedWorkspacePhotoBitmap, result.bitmap)
    }
}

private fun openWorkspaceAssetDocument(
    scope: CoroutineScope,
    selectedWorkspaceAssetDocument: androidx.compose.runtime.MutableState<WorkspaceAssetDocument?>,
    workspaceAssetStatus: androidx.compose.runtime.MutableState<String>,
    context: android.content.Context,
    selectedCompany: androidx.compose.runtime.MutableState<String>,
    selectedProjectName: androidx.compose.runtime.MutableState<String>,
    selectedPlanSetId: androidx.compose.runtime.MutableState<String>,
    selectedPlanSet: androidx.compose.runtime.MutableState<String>,
    selectedProjectId: androidx.compose.runtime.MutableState<String>,
    authToken: androidx.compose.runtime.MutableState<String>,
    screen: androidx.compose.runtime.MutableState<String>,
    title: String,
    assetFolder: String,
    fileName: String
) {
    // Puts a placeholder document in place at once, so the title and folder are available before
    // the file arrives. The result below replaces it.
    setSelectedWorkspaceAssetDocument(
        selectedWorkspaceAssetDocument,
        WorkspaceAssetDocument(
            title = title,
            assetFolder = assetFolder,
            fileName = fileName,
            status = "Opening..."
        )
    )
    // Shows only the last path segment of fileName.
    setWorkspaceAssetStatus(workspaceAssetStatus, "Opening ${fileName.substringAfterLast('/')}...")

    scope.launch {
        val result = withContext(Dispatchers.IO) {
            openWorkspaceAssetDocumentRequest(
                assetFolder = assetFolder,
                fileName = fileName,
                context = context,
                title = title,
                selectedCompany = selectedCompany,
                selectedProjectName = selectedProjectName,
                selectedPlanSetId = selectedPlanSetId,
                selectedPlanSet = selectedPlanSet,
                selectedProjectId = selectedProjectId,
                authToken = authToken
            )
        }

        setSelectedWorkspaceAssetDocument(selectedWorkspaceAssetDocument, result)
        setWorkspaceAssetStatus(workspaceAssetStatus, result.status)

        // Navigates only after the request returns, and does so whatever status the result
        // carries.
        setScreen(screen, "workspace_asset_detail")
    }
}
