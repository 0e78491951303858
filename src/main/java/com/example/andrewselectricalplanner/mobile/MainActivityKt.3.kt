package com.example.andrewselectricalplanner.mobile

import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Starts a background load of projects and plan sets and copies the results into the screen state.
private fun loadPlanSets(scope: CoroutineScope,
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
    planSetLastEditTime: MutableState<List<String>>) {
    // Show the workspace and loading text right away, before any network work starts.
    setScreen(screen, "workspace")
    setProjectStatus(projectStatus, "Projects: Loading...")
    setPlanSetStatus(planSetStatus, "Plan sets: Loading...")

    scope.launch {
        val result = withContext(Dispatchers.IO) {
            loadPlanSetResult(authToken.value, selectedCompany.value)
        }

        // Any tag other than "PROJECTS" triggers the legacy fallback, not just a failure tag.
        when (result.first) {
            "PROJECTS" -> {
                setProjects(projects, result.second as List<MobileProject>)
                projectStatus.value = "Projects loaded: ${projects.value.size}"
                val list = projects.value
                // Pick the first project only when nothing is selected yet, so an earlier user
                // choice is never overwritten on reload.
                if (selectedProjectId.value.isBlank() && selectedProjectName.value.isBlank() && list.isNotEmpty()) {
                    val first = list.first()
                    selectedProjectId.value = first.projectId
                    selectedProjectName.value = first.projectName
                }
                // Plan files are those tied to a plan set, or typed as a plan set or PDF.
                val allPlanFiles = projects.value.flatMap { project ->
                    project.files.filter { file ->
                        file.planSetId.isNotBlank() ||
                            file.fileType.lowercase(Locale.US) in listOf("plan_set", "planset", "pdf")
                    }
                }
                // These five lists are parallel: index i in each describes the same file, in
                // allPlanFiles order.
                planSetNames.value = allPlanFiles.map { it.name }
                // Use fileId when a file has no planSetId, so every entry has an id and the lists
                // stay aligned by index.
                planSetIds.value = allPlanFiles.map { file -> file.planSetId.ifBlank { file.fileId } }
                planSetVersions.value = allPlanFiles.map { it.version }
                planSetLastEditBy.value = allPlanFiles.map { it.lastEditBy }
                planSetLastEditTime.value = allPlanFiles.map { it.lastEditTime }
                planSetStatus.value = "Project files loaded: ${allPlanFiles.size}"
            }
            else -> {
                // Fall back to the older plan-set listing and wrap it as one pseudo project.
                val legacy = withContext(Dispatchers.IO) {
                    loadLegacyPlanSets(authToken.value, selectedCompany.value)
                }
                planSetNames.value = legacy[0]
                planSetIds.value = legacy[1]
                planSetVersions.value = legacy[2]
                planSetLastEditBy.value = legacy[3]
                planSetLastEditTime.value = legacy[4]
                // Names set the entry count; a shorter id, version or edit list is padded with ""
                // so the pseudo project never indexes out of range.
                setProjects(projects, if (planSetNames.value.isNotEmpty()) {
                    listOf(MobileProject("", "Legacy Plan Sets", planSetNames.value.indices.map { index ->
                        MobileProjectFile(
                            planSetIds.value.getOrElse(index) { "" },
                            planSetIds.value.getOrElse(index) { "" },
                            planSetNames.value[index],
                            "plan_set",
                            planSetVersions.value.getOrElse(index) { "" },
                            planSetLastEditBy.value.getOrElse(index) { "" },
                            planSetLastEditTime.value.getOrElse(index) { "" },
                        )
                    }))
                } else {
                    emptyList()
                })
                projectStatus.value = if (projects.value.isNotEmpty()) {
                    "Using legacy plan-set compatibility."
                } else {
                    // When the legacy listing is also empty, show the message from the first
                    // load's third value instead.
                    result.third as String
                }
                planSetStatus.value = "Plan sets loaded: ${planSetNames.value.size}"
            }
        }
    }
}
