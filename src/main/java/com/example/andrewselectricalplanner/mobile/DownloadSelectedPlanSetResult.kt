/*
 * Downloads a plan set's zip and saves it in the app's files folder under the plan set id. It then
 * unpacks the zip into a folder of the same name, hands that folder to loadOverlayData and writes
 * local metadata beside it. On success it updates the shared meta, clears the out-of-date message
 * and returns the loaded result with an offline note. A failed response or any exception instead
 * returns a result carrying only an error status, empty lists and two "New Layer" lists.
 */
package com.example.andrewselectricalplanner.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

suspend fun downloadSelectedPlanSetResult(
    context: Context,
    selectedPlanSetId: MutableState<String>,
    selectedCompany: MutableState<String>,
    authToken: MutableState<String>,
    selectedPlanVersion: MutableState<String>,
    localPlanMeta: MutableState<LocalPlanSetMeta?>,
    planOutOfDateMessage: MutableState<String>
): DownloadResult {
    // Later lines read selectedPlanSetId.value and selectedPlanVersion.value again, so file names
    // and metadata use whatever those hold at that moment.
    val (zipResponse, zipBytes) = WorkspaceSync.downloadPlanSetZip(
        selectedPlanSetId.value,
        selectedCompany.value,
        authToken.value
    )

    return if (zipResponse.ok && zipBytes != null) {
        try {
            // Plan set 42, for example, is saved as files/42.zip, and writeBytes overwrites any
            // earlier download.
            val savedZip = context.filesDir.resolve("${selectedPlanSetId.value}.zip")
            savedZip.writeBytes(zipBytes)

            val planSetFolder = context.filesDir.resolve(selectedPlanSetId.value)
            // An answer that is not a zip (a Wi-Fi sign-in page, say) fails here, before the saved
            // copy is cleared.
            if (ZipInputStream(FileInputStream(savedZip)).use { it.nextEntry } == null) throw ZipException("not a zip archive")
            // Removing the old folder first keeps files dropped from the new zip from lingering
            // beside the fresh ones.
            if (planSetFolder.exists()) planSetFolder.deleteRecursively()
            planSetFolder.mkdirs()

            ZipInputStream(FileInputStream(savedZip)).use { zipIn ->
                var entry = zipIn.nextEntry

                while (entry != null) {
                    val targetFile = planSetFolder.resolve(entry.name)

                    // Entries whose paths lead outside the plan set folder are skipped
                    val insideFolder = targetFile.canonicalPath
                        .startsWith(planSetFolder.canonicalPath + File.separator)

                    if (insideFolder && entry.isDirectory) {
                        targetFile.mkdirs()
                    } else if (insideFolder) {
                        // Parent folders are made here because a file entry can come before its
                        // directory entry, or without one.
                        targetFile.parentFile?.mkdirs()

                        FileOutputStream(targetFile).use { outputStream ->
                            zipIn.copyTo(outputStream)
                        }
                    }

                    // This discards whatever is left of the current entry, including entries
                    // skipped above.
                    zipIn.closeEntry()
                    entry = zipIn.nextEntry
                }
            }

            val loadedLocally = loadOverlayData(planSetFolder)

            // The metadata stamps the download with the current time in milliseconds and the PDF
            // path that loadOverlayData reported.
            val savedMeta = LocalPlanSetMeta(
                selectedPlanSetId.value,
                selectedCompany.value,
                selectedPlanVersion.value,
                System.currentTimeMillis(),
                loadedLocally.pdfPath
            )
            writeLocalPlanSetMeta(planSetFolder, savedMeta)

            localPlanMeta.value = savedMeta
            planOutOfDateMessage.value = ""

            loadedLocally.copy(
                status = loadedLocally.status +
                        "\nSaved for offline use. Version: ${selectedPlanVersion.value}"
            )
        } catch (e: Exception) {
            DownloadResult(
                "Download unzip error: ${e.message}",
                emptyList(),
                "Overlay: Not loaded",
                "",
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
                listOf("New Layer"),
                listOf("New Layer"),
                emptyList()
            )
        }
    } else {
        DownloadResult(
            "Download failed (${zipResponse.statusCode}): ${zipResponse.error}",
            emptyList(),
            "Overlay: Not loaded",
            "",
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
            listOf("New Layer"),
            listOf("New Layer"),
            emptyList()
        )
    }
}
