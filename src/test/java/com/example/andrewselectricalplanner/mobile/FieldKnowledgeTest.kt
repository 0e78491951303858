/*
 * Drives the Field Knowledge screen through MainActivity and checks what reaches the server by
 * reading the events file the server writes in its data folder. The server rule has order 0, so it
 * is running before the compose rule starts the activity. One test expects three events, in order,
 * with the request payload; the other stops the server partway through and expects the not-saved
 * message.
 */
package com.example.andrewselectricalplanner.mobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FieldKnowledgeTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun searchOpenAndRequestAreSavedOnTheServer() {
        compose.openViewerMenuWithPlanSet()
        compose.tap("FKD - Pro")
        compose.type("Search", "fill")
        compose.waitForText("Field Knowledge event saved to server.")
        // A search for "fill" narrows the list, so an entry without that word disappears.
        compose.onNodeWithText("Grounding and bonding basics").assertDoesNotExist()
        compose.tap("Conduit fill limits")
        compose.waitForText("Selected: Conduit fill limits")
        compose.type("Request title", "Service entrance sizing")
        compose.type("Request details", "Residential 200 A")
        compose.tap("Submit Request")
        // Events arrive asynchronously; the test waits up to 15 s for exactly three lines, one
        // JSON object per line.
        compose.waitUntil(15_000) { eventsFile().exists() && eventsFile().readLines().size == 3 }
        val events = eventsFile().readLines().map { JSONObject(it) }
        assertEquals(listOf("search", "open", "request"), events.map { it.getString("event") })
        assertEquals("Service entrance sizing", events[2].getJSONObject("payload").getString("title"))
    }

    @Test fun serverDownMeansEventNotSaved() {
        compose.openViewerMenuWithPlanSet()
        // The server is stopped after the menu is open, so only the event send meets a dead
        // server.
        standIn.server.stop()
        compose.tap("FKD - Pro")
        compose.tap("Box fill calculations")
        compose.waitForText("Server unreachable; event not saved.")
    }

    private fun eventsFile() = File(standIn.data, "companies/Andrews Electric/field_knowledge/events.jsonl")
}
