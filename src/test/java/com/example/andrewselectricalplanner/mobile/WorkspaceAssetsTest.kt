package com.example.andrewselectricalplanner.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkspaceAssetsTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val job get() = File(standIn.data, "companies/Andrews Electric/workspace/Main Street Shop")

    private fun answerNextActivity(data: Intent) {
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, data)
        compose.waitForIdle()
    }

    @Test fun photosListTakeUploadAndOpen() {
        compose.openViewerMenuWithPlanSet()
        compose.tap("Workspace Assets - Pro")
        compose.tap("Photos")
        compose.waitForText("Photos files: 1")
        compose.tap("panel_a")
        compose.waitForText("Photo: panel_a.png")
        compose.onNodeWithText("Photo preview").assertDoesNotExist()

        compose.tap("Take Photo")
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        answerNextActivity(Intent().putExtra("data", bitmap))
        compose.tap("Upload")
        compose.waitForText("Photos files: 2")
        assertTrue(File(job, "Photos/captured_photo_1.jpg").exists())
        compose.onNodeWithText("Captured photo 1").assertIsDisplayed()

        // A document picked from a folder, its name without an extension.
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2Fsite")
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(compose.activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        compose.tap("Upload Existing")
        answerNextActivity(Intent().setData(picked))
        compose.waitForText("Photos files: 3")
        assertTrue(File(job, "Photos/site.jpg").exists())
        compose.onNodeWithText("Existing photo 2: site.jpg").assertIsDisplayed()
    }

    @Test fun checklistIsTickedAndSavedBack() {
        compose.openViewerMenuWithPlanSet()
        compose.tap("Workspace Assets - Pro")
        compose.tap("Home Run Checklists")
        compose.waitForText("HomeRunChecklists files: 1")
        compose.tap("panel_a_home_runs")
        compose.waitForText("Checklist loaded")
        compose.tap("Circuit 2")
        compose.onNodeWithText("Unsaved changes").assertIsDisplayed()
        compose.tap("Save Checklist")
        compose.waitForText("Saved")
        val circuits = JSONObject(File(job, "HomeRunChecklists/panel_a_home_runs.json").readText()).getJSONObject("circuits")
        assertEquals(true, circuits.getBoolean("2"))
        compose.tap("Back")
        compose.waitForText("panel_a_home_runs")
    }

    @Test fun punchListsAndScheduleOpen() {
        compose.openViewerMenuWithPlanSet()
        compose.tap("Workspace Assets - Pro")
        compose.tap("Punch Lists")
        compose.waitForText("PunchLists files: 1")
        compose.tap("level_1_punch_list")
        compose.waitForText("Punch list loaded")
        compose.tap("Back")
        compose.tap("Back")
        compose.tap("Conduit/Wire Schedules")
        compose.waitForText("ConduitWireSchedules files: 1")
        compose.tap("main_street_schedule")
        compose.waitForText("Conduit/wire schedule loaded")
        compose.onNodeWithText("Circuits / Wires").assertIsDisplayed()
    }
}
