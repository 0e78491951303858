package com.example.andrewselectricalplanner.mobile

import org.json.JSONObject

/**
 * Lists the company's projects. The first value is "PROJECTS" on success, with the projects
 * second; otherwise "FAIL", with the failure message third.
 */
internal fun loadPlanSetResult(authToken: String, company: String): Triple<String, List<MobileProject>, String> {
    val response = WorkspaceSync.listProjects(company, authToken)
    if (!response.ok) {
        return Triple("FAIL", emptyList(), "Projects failed (${response.statusCode}): ${response.error}")
    }
    return try {
        val projects = JSONObject(response.body).optJSONArray("projects")
        val list = (0 until (projects?.length() ?: 0)).mapNotNull { index ->
            val project = projects!!.optJSONObject(index) ?: return@mapNotNull null
            val files = project.optJSONArray("files")
            MobileProject(
                project.optString("project_id"),
                project.optString("project_name"),
                (0 until (files?.length() ?: 0)).mapNotNull { fileIndex ->
                    val file = files!!.optJSONObject(fileIndex) ?: return@mapNotNull null
                    MobileProjectFile(
                        file.optString("file_id"),
                        file.optString("plan_set_id"),
                        file.optString("name"),
                        file.optString("file_type"),
                        file.optString("version"),
                        file.optString("last_edit_by"),
                        file.optString("last_edit_time")
                    )
                }
            )
        }
        Triple("PROJECTS", list, "")
    } catch (e: Exception) {
        Triple("FAIL", emptyList(), "Projects error: ${e.message}")
    }
}

/**
 * The older plan-set listing as five parallel lists: names, ids, versions, last edit by and last
 * edit time. A failed or unreadable listing gives five empty lists.
 */
internal fun loadLegacyPlanSets(authToken: String, company: String): List<List<String>> {
    val response = WorkspaceSync.listPlanSets(company, authToken)
    val planSets = if (response.ok) {
        runCatching { JSONObject(response.body).optJSONArray("plan_sets") }.getOrNull()
    } else {
        null
    }
    val items = (0 until (planSets?.length() ?: 0)).mapNotNull { planSets!!.optJSONObject(it) }
    return listOf("name", "id", "version", "last_edit_by", "last_edit_time").map { key ->
        items.map { it.optString(key) }
    }
}
