/*
 * Unit tests for the app's pure helpers and for its server-facing functions, run under Robolectric
 * with the server rule for the calls that need it. The pure tests pin down fraction parsing and
 * formatting, bend maths, permissions, tap geometry, work-item ids, overlay parsing and workspace
 * document building. The server tests cover checklist saving, the order in which upload aliases
 * are tried, plan set download and opening assets. withServerAnswering points the client at a
 * local HttpServer that returns fixed bytes, so tests can feed it answers that are not normal API
 * replies.
 */
package com.example.andrewselectricalplanner.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val standIn = StandInServer()

    /**
     * The functions under test take MutableState parameters, so plain strings are wrapped in
     * Compose state.
     */
    private fun state(value: String): MutableState<String> = mutableStateOf(value)

    @Test fun fractionsAreParsedAndFormattedToSixteenths() {
        // The whole number and the fraction are added, and the inch mark is ignored: "1 1/2""
        // gives 1.5.
        assertEquals(1.5, parseFractionValue("1 1/2\"")!!, 1e-9)
        // The sign applies to the whole mixed number: -2 1/2 is -2.5, not -1.5.
        assertEquals(-2.5, parseFractionValue("-2 1/2")!!, 1e-9)
        assertEquals(0.75, parseFractionValue("3/4 in")!!, 1e-9)
        // A zero denominator and plain words both give null instead of throwing.
        assertNull(parseFractionValue("3/0"))
        assertNull(parseFractionValue("two"))
        // Values round to the nearest sixteenth: 2.47 × 16 = 39.52, which rounds to 40, and 40/16
        // reduces to 2 1/2.
        assertEquals("2 1/2\"", formatFractionImperial(2.47))
        assertEquals("-1/4", formatFractionImperial(-0.25, includeInchMark = false))
        // Rounding can carry into the whole number: 2.99 × 16 = 47.84, which rounds to 48, exactly
        // 3, with no fraction left.
        assertEquals("3\"", formatFractionImperial(2.99))
        assertEquals("Invalid", formatFractionImperial(Double.NaN))
    }

    @Test fun bendTableAndTrigonometricFallback() {
        fun bends(offset: String, roll: String, angle: String): String {
            val result = state("")
            calculateConduitBends(state(offset), state(roll), state(angle), result)
            return result.value
        }
        val table = bends("10", "", "45")
        // For a 45° bend the table gives 14 in between marks and 3 3/4 in of shrink, i.e. 3/8 in
        // per inch of offset.
        assertTrue(table, table.contains("Distance between marks: 14\""))
        assertTrue(table, table.contains("Shrink: 3 3/4\""))
        // 50° is not in the table: 10 / sin 50° and 10 * tan 25°.
        val trig = bends("10", "", "50")
        // 10 / sin 50° ≈ 13.054, nearest sixteenth 13 1/16; 10 × tan 25° ≈ 4.663, nearest
        // sixteenth 4 11/16.
        assertTrue(trig, trig.contains("Distance between marks: 13 1/16\""))
        assertTrue(trig, trig.contains("Shrink: 4 11/16\""))
        // A rolling offset bends the diagonal; an unreadable angle counts as 30°.
        val rolling = bends("3", "4", "x")
        // √(3² + 4²) = 5 is the true offset, and 5 / sin 30° = 10 between marks.
        assertTrue(rolling, rolling.contains("True offset: 5\""))
        assertTrue(rolling, rolling.contains("Distance between marks: 10\""))
    }

    @Test fun editingNeedsAPaidLicenceAndAnEditingRole() {
        // Role matching ignores case ("Owner"), and a planner may edit too, on both pro and
        // enterprise.
        assertTrue(hasEditPermission(state("Owner"), state("pro")))
        assertTrue(hasEditPermission(state("planner"), state("enterprise")))
        // A viewer on pro and an owner on free are both refused, so editing needs the right role
        // and a paid licence.
        assertFalse(hasEditPermission(state("viewer"), state("pro")))
        assertFalse(hasEditPermission(state("owner"), state("free")))
        // Given one state, "Pro" counts as pro access and "Viewer" does not.
        assertTrue(hasProAccess(state("Pro")))
        assertFalse(hasProAccess(state("Viewer")))
    }

    @Test fun tapGeometryAndCompletedIds() {
        // The foot of the perpendicular, (5,0), lies inside the segment, so the distance is 3.
        assertEquals(3f, distanceToSegment(Offset(5f, 3f), Offset(0f, 0f), Offset(10f, 0f)), 1e-4f)
        // Past the end the nearest point is (10,0): √(5² + 4²) ≈ 6.403.
        assertEquals(6.403f, distanceToSegment(Offset(15f, 4f), Offset(0f, 0f), Offset(10f, 0f)), 1e-3f)
        // For a very short segment the distance is about that to its ends: from (3,4) to near the
        // origin is 5, checked within 0.1.
        assertEquals(5f, distanceToSegment(Offset(3f, 4f), Offset(0f, 0f), Offset(0.05f, 0f)), 1e-1f)
        val color = PlanColor(1f, 0f, 0f, 1f)
        val line = PlanLineItem(1f, 2f, 3f, 4f, "3/4", "solid", color, "conduit", layer = "E",
            pdfPageIndex = 1, pdfPageIndex1 = null, pdfX1 = 12.4f, pdfY1 = null, pdfPageIndex2 = 2, pdfX2 = null, pdfY2 = null)
        // The expected id joins the prefix, kind, per-end page and position values, and label with
        // "|"; pdfX1 12.4 appears as 12, and the other places read as the shared page index 1, y1
        // 2, page 2, x2 3 and y2 4 where the PDF values are null.
        assertEquals("conduit|conduit|1|12|2|2|3|4|3/4", stableWorkItemId("conduit", line))
        // Colour changes and PDF shifts that round to the same value (11.6 and 12.4 both give 12)
        // leave the id unchanged.
        assertEquals(stableWorkItemId("line", line), stableWorkItemId("line", line.copy(pdfX1 = 11.6f, color = color.copy(a = 0.2f))))
    }

    @Test fun overlayParsersFallBackPerFileAndPerItem() {
        // Each overlay file is damaged in a different way, to show that one bad file or item does
        // not stop the rest from loading.
        val folder = Files.createTempDirectory("plan").toFile()
        val overlay = File(folder, "overlay_data").apply { mkdirs() }
        File(folder, "sheet.pdf").writeText("%PDF")
        // The second box has no pos and is dropped; the first gets width 24 from its "4x4" size
        // and is not a rectangle.
        File(overlay, "boxes.json").writeText("""{"boxes":[{"pos":[1,2],"size":"4x4"},{"nopos":true}]}""")
        // A conduit with an odd number of point values is dropped; the other has two colours, read
        // as color and altColor.
        File(overlay, "conduit.json").writeText("""{"conduit_lines":[{"points":[1,2,3]},{"points":[0,0,10,0],"length_feet":12.5,"color":{"colors":[[0,0,1,1],[1,0,0,1]]}}]}""")
        File(overlay, "drawing.json").writeText("""{"lines":[{"points":[0,0,1,1]}],"highlights":[{"rect":[0,0,5,5],"color":[1,0,0,1]}]}""")
        // notes.json is cut off, so that file yields no notes while the other files still load.
        File(overlay, "notes.json").writeText("""{"notes":[{"pos":[1,2]}""")
        // Blank and repeated layer names are removed, keeping the first order, and with no saved
        // visibility every layer starts visible.
        File(overlay, "layers.json").writeText("""{"layers":["A","","B","A"]}""")
        File(overlay, "overlays.json").writeText("""{"overlays":[{"path":"x.pdf"}]}""")
        val result = loadOverlayData(folder)
        assertEquals("sheet.pdf", result.pdfPath)
        val box = result.boxes.single()
        assertEquals("4x4", box.label)
        assertEquals(24f, box.rectWidth)
        assertFalse(box.isRectangle)
        val conduit = result.conduits.single()
        assertEquals(PlanColor(0f, 0f, 1f, 1f), conduit.color)
        assertEquals(PlanColor(1f, 0f, 0f, 1f), conduit.altColor)
        // The highlight's alpha of 1 in the file is stored as 0.4.
        assertEquals(0.4f, result.highlights.single().color.a)
        assertEquals("line", result.drawingLines.single().kind)
        assertTrue(result.notes.isEmpty())
        assertEquals(listOf("A", "B"), result.layers)
        assertEquals(listOf("A", "B"), result.visibleLayers)
        // An overlay given only a path gets a numbered name, is enabled, sits on page 0 and has
        // full opacity.
        assertEquals(PlanExternalOverlay("Overlay 1", "x.pdf", true, 0, 1f), result.externalOverlays.single())
        // A blank layers file falls back to a single "New Layer".
        File(overlay, "layers.json").writeText(" ")
        assertEquals(listOf("New Layer"), loadOverlayData(folder).layers)
    }

    @Test fun workspaceDocumentsAreBuiltPerFolder() {
        val file = File.createTempFile("asset", ".json")
        // Circuit keys are sorted as numbers (1, 2, 10, not as text), and the non-number key "x"
        // is dropped.
        val checklist = buildWorkspaceAssetDocument("T", "HomeRunChecklists", "runs.json",
            """{"name":"Runs","circuits":{"10":true,"2":false,"1":true,"x":true}}""".toByteArray(), file)
        assertEquals("checklist", checklist.kind)
        assertEquals(listOf("Circuit 1" to true, "Circuit 2" to false, "Circuit 10" to true), checklist.checklistRows)
        // With only circuit_count, that many unchecked circuits are made.
        val counted = buildWorkspaceAssetDocument("T", "HomeRunChecklists", "c.json", """{"circuit_count":2}""".toByteArray(), file)
        assertEquals(listOf("Circuit 1" to false, "Circuit 2" to false), counted.checklistRows)
        // Rows are numbered by their place in the array, so skipping "junk" at index 1 leaves
        // numbers 1 and 3; both key spellings (size or conduit_size, circuits or wires) are read.
        val table = buildWorkspaceAssetDocument("T", "ConduitWireSchedules", "s.json",
            """{"conduits":[{"size":"1in","circuits":"A1"},"junk",{"conduit_size":"2in","wires":"B2"}]}""".toByteArray(), file)
        assertEquals(listOf(listOf("1", "1in", "A1"), listOf("3", "2in", "B2")), table.tableRows)
        assertEquals("text", buildWorkspaceAssetDocument("T", "PunchLists", "notes.txt", "hello".toByteArray(), file).kind)
        // The kind follows the file extension regardless of case, so .PDF gives pdf.
        assertEquals("pdf", buildWorkspaceAssetDocument("T", "PunchLists", "plan.PDF", ByteArray(4), file).kind)
        // JSON that is not an object still opens, with its raw text shown.
        val broken = buildWorkspaceAssetDocument("T", "PunchLists", "bad.json", "[1]".toByteArray(), file)
        assertTrue(broken.bodyText.contains("[1]"))
    }

    @Test fun checklistSaveWritesBothFolderShapesBackToTheServer() = runBlocking {
        val job = File(standIn.data, "companies/Andrews Electric/workspace/Main Street Shop")
        // A real login supplies the token from the rule's server.
        val token = JSONObject(WorkspaceSync.companyLogin("Andrews Electric", "owner@andrews.test", "secret1").body).getString("token")
        // States are listed in the order save passes them: company, project name, plan set id,
        // plan set name, project id, token.
        val session = listOf("Andrews Electric", "Main Street Shop", "ae-ps-001", "Main Street Shop E1-E2", "ae-proj-001", token).map(::state)
        fun save(doc: WorkspaceAssetDocument, rows: List<Pair<String, Boolean>>) = runBlocking {
            saveWorkspaceChecklistResult(doc, rows, session[0], session[1], session[2], session[3], session[4], session[5])
        }
        // Rows missing from the original, such as Circuit 7, are added, and circuit_count follows
        // the number of rows.
        val runs = save(WorkspaceAssetDocument(assetFolder = "HomeRunChecklists", fileName = "runs.json", rawJson = """{"circuits":{"1":false}}"""),
            listOf("Circuit 1" to true, "Circuit 7" to false))
        assertTrue(runs, runs.startsWith("OK|Saved|Main Street Shop|"))
        val saved = JSONObject(File(job, "HomeRunChecklists/runs.json").readText())
        assertEquals(2, saved.getInt("circuit_count"))
        assertFalse(saved.getJSONObject("circuits").getBoolean("7"))
        // Punch lists are saved as a "punches" array, one entry per row, each with a "done" flag.
        save(WorkspaceAssetDocument(assetFolder = "PunchLists", fileName = "p.json", rawJson = """{"punches":[{"text":"a"}]}"""),
            listOf("a" to true, "b" to false))
        val punches = JSONObject(File(job, "PunchLists/p.json").readText()).getJSONArray("punches")
        assertEquals(2, punches.length())
        assertTrue(punches.getJSONObject(0).getBoolean("done"))
        // A punch list that is one item by itself is saved as that item.
        save(WorkspaceAssetDocument(assetFolder = "PunchLists", fileName = "one.json", rawJson = """{"text":"Fix plate","complete":false}"""),
            listOf("Fix plate" to true))
        val one = File(job, "PunchLists/one.json")
        assertEquals(listOf("Fix plate" to true), buildWorkspaceAssetDocument("T", "PunchLists", "one.json", one.readBytes(), one).checklistRows)
        // Raw text that is not JSON makes the save return a FAIL| result.
        assertTrue(save(WorkspaceAssetDocument(rawJson = "not json"), emptyList()).startsWith("FAIL|"))
    }

    @Test fun uploadsTryTheJobAliasesInOrderAndNeedAToken() = runBlocking {
        // A forged token is refused with 401, so the upload below works only because it uses a
        // login token.
        assertEquals(401, WorkspaceSync.listProjects("Andrews Electric", "forged").statusCode)
        val token = JSONObject(WorkspaceSync.companyLogin("Andrews Electric", "owner@andrews.test", "secret1").body).getString("token")
        // The photo key and the project name are unknown jobs; the plan set id is the next alias.
        val result = uploadWorkspacePhotoResult("a/b\\site photo.jpg", byteArrayOf(1, 2), state("Andrews Electric"), state("Nowhere"),
            state("Unknown Job"), state("Main Street Shop"), state(""), state(""), state(token))
        // The third key tried is the one that succeeds, and the saved name loses its folders and
        // has its space turned into an underscore.
        assertEquals("OK|Photo uploaded|Main Street Shop", result)
        assertTrue(File(standIn.data, "companies/Andrews Electric/workspace/Main Street Shop/Photos/site_photo.jpg").exists())
        val entry = ZipInputStream(makeSingleFileZip("", byteArrayOf(1)).inputStream()).nextEntry
        // Given a blank name, makeSingleFileZip names the entry photo_ followed by digits and
        // .jpg.
        assertTrue(entry.name, entry.name.matches(Regex("""photo_\d+\.jpg""")))
    }

    // Answers every request with the same bytes, as a server that trusts any path would.
    private fun <T> withServerAnswering(bytes: ByteArray, block: () -> T): T {
        // Port 0 lets the system pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(200, bytes.size.toLong()); exchange.responseBody.use { it.write(bytes) } }
        server.start()
        // Points WorkspaceSync at this server through the property that its baseUrl reads on each
        // call.
        System.setProperty("workspace.server.url", "http://localhost:${server.address.port}")
        // The server is stopped even if block throws.
        return try { block() } finally { server.stop(0) }
    }

    @Test fun downloadSkipsZipEntriesThatLeaveThePlanSetFolder() = runBlocking {
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                listOf("../escaped.txt", "sheet.pdf").forEach { out.putNextEntry(ZipEntry(it)); out.write(1); out.closeEntry() }
            }
        }.toByteArray()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val result = withServerAnswering(zip) {
            // The plan set id is "slip", so the saved copy goes under filesDir/slip.
            runBlocking { downloadSelectedPlanSetResult(context, state("slip"), state("C"), state("t"), state("2"), mutableStateOf(null), state("old")) }
        }
        assertEquals("sheet.pdf", result.pdfPath)
        // The ../ entry is not written outside the folder, while sheet.pdf is saved.
        assertFalse(File(context.filesDir, "escaped.txt").exists())
        assertTrue(File(context.filesDir, "slip/sheet.pdf").exists())
        // An answer that is not a zip, such as a Wi-Fi sign-in page, fails and keeps the saved copy.
        val page = withServerAnswering("<html>Sign in</html>".toByteArray()) {
            runBlocking { downloadSelectedPlanSetResult(context, state("slip"), state("C"), state("t"), state("3"), mutableStateOf(null), state("")) }
        }
        assertTrue(page.status, page.status.startsWith("Download unzip error"))
        // The failed unzip leaves the earlier sheet.pdf in place.
        assertTrue(File(context.filesDir, "slip/sheet.pdf").exists())
    }

    @Test fun openedAssetsStayInTheirCacheFolderAndFailuresKeepTheLastError() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val token = JSONObject(WorkspaceSync.companyLogin("Andrews Electric", "owner@andrews.test", "secret1").body).getString("token")
        fun open(fileName: String) = runBlocking {
            openWorkspaceAssetDocumentResult("EventCalendar", fileName, context, "Calendar", state("Andrews Electric"),
                state("Main Street Shop"), state(""), state(""), state(""), state(token))
        }
        val opened = open("site_calendar.json")
        // The project name is the job key that works, and the file is cached under
        // workspace_asset_cache/company/job/folder/name.
        assertEquals("Main Street Shop", opened.workspaceJobKey)
        assertTrue(File(context.filesDir, "workspace_asset_cache/Andrews Electric/Main Street Shop/EventCalendar/site_calendar.json").exists())
        val missing = open("gone.json")
        // A 404 puts the last error, labelled "Current Job", in both rawJson and status.
        assertTrue(missing.rawJson, missing.rawJson.startsWith("Current Job failed (404)"))
        assertEquals(missing.rawJson, missing.status)
        // A name containing ../ is rejected even though the server answers, and nothing lands
        // above the cache folder.
        val escaping = withServerAnswering("x".toByteArray()) { open("../../escape.json") }
        assertTrue(escaping.rawJson, escaping.rawJson.startsWith("Current Job open error: Invalid asset file name"))
        assertFalse(File(context.filesDir, "workspace_asset_cache/Andrews Electric/escape.json").exists())
    }
}
