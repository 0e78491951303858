/*
 * UI tests for loading and downloading plan sets. The tests edit or delete files in the server
 * rule's data folder partway through, which changes what the server serves. Together they cover
 * the project list, the fallback to legacy plan sets, saving a set for offline use with its
 * metadata file, the out-of-date warning after the server's version goes up, and the message shown
 * when a download gets 404.
 */
package com.example.andrewselectricalplanner.mobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanSetsTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so the path is worked out from the rule's data folder on each use.
     */
    private val company get() = File(standIn.data, "companies/Andrews Electric")

    @Test fun projectsLoadFromTheProjectList() {
        compose.loadProjects("Andrews Electric", "owner@andrews.test", "secret1")
        compose.waitForText("Projects loaded: 1")
        // One project holding one file gives a count of 1 on both lines.
        compose.onNodeWithText("Project files loaded: 1").assertIsDisplayed()
        compose.onNodeWithText("Main Street Shop").assertIsDisplayed()
    }

    @Test fun companyWithoutProjectListFallsBackToLegacyPlanSets() {
        compose.loadProjects("Legacy Co", "legacy@legacy.test", "secret3")
        // A company with no project list makes the app switch to the legacy plan-set listing and
        // say so.
        compose.waitForText("Using legacy plan-set compatibility.")
        compose.onNodeWithText("Plan sets loaded: 2").assertIsDisplayed()
        compose.tap("Legacy Plan Sets")
        compose.waitForText("Version: 1")
        // The second plan set is reached by its own button, downloaded and found again as saved.
        compose.tap("Back")
        compose.tap("Warehouse Annex E3")
        compose.waitForText("Version: 2")
        compose.tap("Download Plan Set")
        compose.waitForText("Saved for offline use. Version: 2")
        // The PDF is saved in a folder named after the plan set id under filesDir.
        assertTrue(File(compose.activity.filesDir, "lc-ps-002/Warehouse_E3.pdf").exists())
        compose.tap("Back")
        compose.tap("Warehouse Annex E3")
        compose.waitForText("Downloaded version: 2")
        // The set picked next was never downloaded and shows none of the other set's status.
        compose.tap("Back")
        compose.tap("Legacy Plan Sets")
        compose.waitForText("Version: 1")
        // The downloaded-version line belongs only to the set that was saved; a set never
        // downloaded must not show it.
        compose.onNodeWithText("Downloaded version", substring = true).assertDoesNotExist()
    }

    @Test fun downloadSavesUnpacksAndThenWarnsWhenOutOfDate() {
        compose.loadProjects("Andrews Electric", "owner@andrews.test", "secret1")
        compose.waitForText("Projects loaded: 1")
        compose.tap("Main Street Shop")
        compose.waitForText("Version: 3")
        compose.tap("Download Plan Set")
        compose.waitForText("Saved for offline use. Version: 3")
        compose.onNodeWithText("Update Plan Set").assertIsDisplayed()
        compose.tap("▼ Technical Details")
        compose.onNodeWithText("Markup loaded").assertIsDisplayed()
        compose.onNodeWithText("Main_Street_Shop_E1-E2.pdf").assertIsDisplayed()
        val saved = File(compose.activity.filesDir, "ae-ps-001")
        assertTrue(File(saved, "overlay_data/notes.json").exists())
        // The metadata file stores the version as a string under "downloaded_version".
        assertEquals("3", org.json.JSONObject(File(saved, "mobile_plan_set_meta.json").readText()).getString("downloaded_version"))

        // The server publishes version 4; picking the project again finds the saved copy.
        val projects = File(company, "projects.json")
        // Rewriting the server's projects.json raises the published version from 3 to 4 while the
        // saved copy stays at 3.
        projects.writeText(projects.readText().replace("\"version\": \"3\"", "\"version\": \"4\""))
        compose.tap("Back")
        compose.tap("Refresh")
        compose.waitForText("Projects loaded: 1")
        compose.tap("Main Street Shop")
        compose.waitForText("Downloaded version: 3")
        // The warning compares the saved version 3 with the newest listed version 4.
        compose.onNodeWithText("⚠ Downloaded set is out of date. Downloaded v3; newest v4.").assertIsDisplayed()
    }

    @Test fun failedDownloadSaysWhy() {
        compose.loadProjects("Andrews Electric", "owner@andrews.test", "secret1")
        compose.waitForText("Projects loaded: 1")
        compose.tap("Main Street Shop")
        // Deleting the set's folder on the server after it has been selected makes the download
        // return 404.
        File(company, "plan_sets/ae-ps-001").deleteRecursively()
        compose.tap("Download Plan Set")
        compose.waitForText("Download failed (404)")
        // After the failure the download button is still shown, so the download can be tried
        // again.
        compose.onNodeWithText("Download Plan Set").assertIsDisplayed()
    }
}
