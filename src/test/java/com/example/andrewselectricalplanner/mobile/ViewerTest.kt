package com.example.andrewselectricalplanner.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.pdf.ExperimentalPdfApi
import androidx.pdf.PdfPoint
import androidx.pdf.view.PdfView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalPdfApi::class)
class ViewerTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    // Robolectric runs no draw pass, so the viewer's fragment is laid out by hand until its pages are placed.
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    private fun pdfView(): PdfView {
        var found: PdfView? = null
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val all = views(compose.activity.window.decorView)
            all.filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }
            found = all.filterIsInstance<PdfView>().firstOrNull { it.width > 0 && it.pdfToViewPoint(PdfPoint(0, 10f, 10f)) != null }
            found != null
        }
        return found!!
    }

    private fun tapPdf(page: Int, x: Float, y: Float) {
        val view = pdfView()
        val point = view.pdfToViewPoint(PdfPoint(page, x, y))!!
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        val wx = location[0] + point.x
        val wy = location[1] + point.y
        val now = SystemClock.uptimeMillis()
        val decor = compose.activity.window.decorView
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wx, wy, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, wx, wy, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitForIdle()
    }

    @Test fun planSetOpensWithOverlaysOverThePdf() {
        compose.openPlanSetInViewer()
        val view = pdfView()
        val note = view.pdfToViewPoint(PdfPoint(0, 126f, 590f))!!
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        val decor = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The note marker is a pink circle over the white page.
        assertNotEquals(android.graphics.Color.WHITE, bitmap.getPixel((location[0] + note.x).toInt(), (location[1] + note.y).toInt()))
        // Legacy desktop points: pages stacked from the bottom at twice the PDF scale, 1614 per page.
        fun legacy(x: Float, y: Float) = convertLegacyDesktopPoint(view, 1614f, 2, 792, x, y)
        fun native(page: Int, x: Float, y: Float) = view.pdfToViewPoint(PdfPoint(page, x, y))!!.let { Offset(it.x, it.y) }
        assertEquals(native(0, 126f, 590f), legacy(252f, 2794f))
        assertEquals(native(1, 300f, 400f), legacy(600f, 800f))
        assertEquals(native(0, 10f, 792f), legacy(20f, 9000f))
        assertEquals(native(1, 10f, 0f), legacy(20f, -50f))
        compose.tap("Back")
        compose.waitForText("Version: 3")
        // Reopening puts one viewer in place of the last; a saved PDF that can't be read says why.
        compose.tap("Open Plan Set")
        compose.waitForText("Menu")
        assertEquals(1, compose.activity.supportFragmentManager.fragments.count { it is AepPdfViewerFragment })
        compose.tap("Back")
        File(compose.activity.filesDir, "ae-ps-001/Main_Street_Shop_E1-E2.pdf").writeText("damaged")
        compose.tap("Open Plan Set")
        compose.waitForText("Open plan set error:")
    }

    @Test fun localPdfFromTheDeviceOpensInTheViewer() {
        val shadow = shadowOf(compose.activity)
        compose.tap("Open PDF")
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        compose.waitForText("No PDF selected.")

        val notPdf = File(compose.activity.cacheDir, "notes.txt").apply { writeText("not a pdf") }
        compose.tap("Open PDF")
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notPdf)))
        compose.waitForText("Open PDF error:")

        val pdf = File(standIn.data, "companies/Andrews Electric/plan_sets/ae-ps-001/Main_Street_Shop_E1-E2.pdf")
        compose.tap("Open PDF")
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        compose.waitForText("Menu")
        pdfView()
    }

    @Test fun tapsOpenNotesJumpAndMarkLinesCompleted() {
        compose.openPlanSetInViewer()
        tapPdf(0, 126f, 590f)
        compose.waitForText("Panel A: 200A")
        compose.onAllNodesWithText("Note N1").assertCountEquals(2)
        compose.tap("Close")

        tapPdf(0, 300f, 700f)
        compose.waitForText("Jumped.")

        compose.tap("Menu")
        compose.tap("Update Completed - Pro")
        compose.tap("Activate Select Tool")
        compose.tap("Back to Viewer")
        tapPdf(0, 228f, 448f)
        compose.waitForText("Marked completed.")
        tapPdf(0, 228f, 448f)
        compose.waitForText("Removed completed mark.")
    }

    @Test fun viewerMenuToolsAndSettings() {
        compose.openPlanSetInViewer()
        compose.tap("Menu")
        compose.tap("Turn Viewing Off")
        compose.waitForText("Mobile editing requires Pro plus planner, manager, or owner permission.")

        compose.tap("Layers")
        compose.tap("Show First")
        compose.onNodeWithText("☐ Lighting").assertIsDisplayed()
        compose.tap("☑ Electrical")
        compose.onNodeWithText("☑ Electrical").assertIsDisplayed()
        compose.tap("Show All")
        compose.onNodeWithText("☑ Lighting").assertIsDisplayed()
        compose.tap("Back")

        compose.tap("Overlay Manager - Pro")
        compose.tap("Hide All Overlays")
        compose.onNodeWithText("Show All Overlays").assertIsDisplayed()
        compose.onNodeWithText("Existing conditions (Main_Street_Shop_E1-E2.pdf)").assertIsDisplayed()
        compose.tap("Back")

        compose.tap("Settings - Pro")
        compose.tap("Enable Plan Update Notifications")
        compose.onNodeWithText("Disable Plan Update Notifications").assertIsDisplayed()
        compose.type("Notification window", "7 days")
        compose.onNodeWithText("7 days").assertIsDisplayed()
        compose.tap("Back")
        compose.waitForText("Plan Viewer")
    }
}
