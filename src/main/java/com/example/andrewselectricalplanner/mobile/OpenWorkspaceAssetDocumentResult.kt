/*
 * Downloads a named workspace asset for the selected company by trying each job alias in turn. The
 * first alias that succeeds has its bytes cached under the app's files directory, and the result
 * is returned as a WorkspaceAssetDocument tagged with that alias. When an alias fails, its error
 * is kept and the next alias is tried. Only if every alias fails is a text document returned,
 * whose status and raw JSON both carry the last error message.
 */
package com.example.andrewselectricalplanner.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun openWorkspaceAssetDocumentResult(
    assetFolder: String,
    fileName: String,
    context: Context,
    title: String,
    selectedCompanyState: MutableState<String>,
    selectedProjectNameState: MutableState<String>,
    selectedPlanSetIdState: MutableState<String>,
    selectedPlanSetState: MutableState<String>,
    selectedProjectIdState: MutableState<String>,
    authTokenState: MutableState<String>
): WorkspaceAssetDocument {
    // A blank selection falls back to "Personal", and that value also names a folder in the cache
    // path.
    val company = selectedCompanyState.value.ifBlank { "Personal" }
    var lastError = "Workspace file not found."

    workspaceJobAliases(
        selectedProjectNameState,
        selectedPlanSetIdState,
        selectedPlanSetState,
        selectedProjectIdState
    ).forEach { jobKey ->
        val (result, bytes) = WorkspaceSync.downloadWorkspaceAsset(
            company = company,
            jobKey = jobKey,
            assetFolder = assetFolder,
            fileName = fileName,
            authToken = authTokenState.value
        )

        if (result.ok && bytes != null) {
            try {
                val assetDir: File = context.filesDir
                    .resolve("workspace_asset_cache")
                    .resolve(company)
                    .resolve(jobKey)
                    .resolve(assetFolder)
                // Backslashes become slashes and outer slashes are dropped, so a name like
                // \sub\a.pdf is stored as sub/a.pdf inside the asset folder.
                val safeName = fileName
                    .replace("\\", "/")
                    .trim('/')
                    .ifBlank { "asset_${System.currentTimeMillis()}" }
                val out = assetDir.resolve(safeName)
                val basePath = assetDir.canonicalPath + File.separator
                // A name such as ../x resolves outside the cache folder and is rejected. The
                // exception is caught below and recorded in lastError, and the loop goes on to the
                // next alias.
                if (!out.canonicalPath.startsWith(basePath)) {
                    throw IllegalArgumentException("Invalid asset file name: $fileName")
                }
                out.parentFile?.mkdirs()
                out.writeBytes(bytes)

                return buildWorkspaceAssetDocument(
                    title = title,
                    assetFolder = assetFolder,
                    fileName = fileName,
                    bytes = bytes,
                    localFile = out
                ).copy(workspaceJobKey = jobKey)
            } catch (e: Exception) {
                // Write failures are handled like download failures: the message is kept and the
                // next alias is tried.
                lastError = "$jobKey open error: ${e.message}"
            }
        } else {
            lastError = "$jobKey failed (${result.statusCode}): ${result.error}"
        }
    }

    return WorkspaceAssetDocument(
        title = title,
        assetFolder = assetFolder,
        fileName = fileName,
        status = lastError,
        rawJson = lastError,
        kind = "text"
    )
}
