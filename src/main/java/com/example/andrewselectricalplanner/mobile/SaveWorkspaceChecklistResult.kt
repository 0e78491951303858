/*
 * Writes checklist tick states back into a workspace document's JSON, zips the pretty-printed JSON
 * under the document's file name, and uploads it. Home-run checklists store ticks by circuit
 * number, while punch lists set completion flags on each item by position. The alias the document
 * was opened from is tried before the currently selected job aliases, and the first successful
 * upload ends the loop. Any exception thrown along the way yields a FAIL result.
 */
package com.example.andrewselectricalplanner.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// Result is pipe-delimited: "OK|Saved|<job>|<json>" or "FAIL|<message>".
internal suspend fun saveWorkspaceChecklistResult(
    doc: WorkspaceAssetDocument,
    rows: List<Pair<String, Boolean>>,
    selectedCompanyState: MutableState<String>,
    selectedProjectNameState: MutableState<String>,
    selectedPlanSetIdState: MutableState<String>,
    selectedPlanSetState: MutableState<String>,
    selectedProjectIdState: MutableState<String>,
    authTokenState: MutableState<String>
): String {
    return try {
        val root = JSONObject(doc.rawJson.ifBlank { "{}" })

        if (doc.assetFolder == "HomeRunChecklists") {
            val circuitsObj = root.optJSONObject("circuits") ?: JSONObject().also {
                root.put("circuits", it)
            }

            rows.forEachIndexed { idx, (label, done) ->
                val num = Regex("""\d+""").find(label)?.value ?: "${idx + 1}"
                circuitsObj.put(num, done)
            }

            // circuit_count is set to the number of rows, not to the number of keys in circuits.
            root.put("circuit_count", rows.size)
        } else if (doc.assetFolder == "PunchLists") {
            val possibleKeys = listOf("items", "punch_items", "punches", "rows")
            // Writes back under whichever known array key the document already has. Without one,
            // the document itself is its only punch item, as it was read.
            val fieldName = possibleKeys.firstOrNull { root.optJSONArray(it) != null } ?: "items"
            val arr = root.optJSONArray(fieldName) ?: JSONArray().also {
                it.put(root)
            }

            for (i in rows.indices) {
                // Where element i is missing or is not an object, a new object is appended to the
                // array and receives that row's flags.
                val item = arr.optJSONObject(i) ?: JSONObject().also { arr.put(it) }
                val done = rows[i].second
                // The same done value goes under four key names, so whichever of these keys a
                // reader checks sees the same tick.
                item.put("complete", done)
                item.put("completed", done)
                item.put("done", done)
                item.put("checked", done)
            }
        }

        val jsonBytes = root.toString(2).toByteArray(Charsets.UTF_8)
        val zipBytes = makeSingleFileZip(doc.fileName, jsonBytes)
        val company = selectedCompanyState.value.ifBlank { "Personal" }
        // The document's own alias comes first. Trimming, dropping blanks and distinct keep each
        // alias to at most one upload attempt.
        val aliasesToTry = (
            listOf(doc.workspaceJobKey) +
                workspaceJobAliases(
                    selectedProjectNameState,
                    selectedPlanSetIdState,
                    selectedPlanSetState,
                    selectedProjectIdState
                )
        ).map { it.trim() }.filter { it.isNotBlank() }.distinct()

        var successfulJobKey = ""
        val errors = mutableListOf<String>()

        for (jobKey in aliasesToTry) {
            val result = WorkspaceSync.uploadWorkspaceAssetZip(
                company = company,
                jobKey = jobKey,
                assetFolder = doc.assetFolder,
                fileBytes = zipBytes,
                authToken = authTokenState.value
            )

            if (result.ok) {
                successfulJobKey = jobKey
                break
            }

            errors.add("$jobKey (${result.statusCode}): ${result.error}")
        }

        if (successfulJobKey.isNotBlank()) {
            "OK|Saved|$successfulJobKey|$root"
        } else {
            "FAIL|Save failed: ${errors.joinToString("; ")}"
        }
    } catch (e: Exception) {
        "FAIL|Save error: ${e.message}"
    }
}
