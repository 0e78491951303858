package com.example.andrewselectricalplanner.mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.nio.file.Files
import org.junit.rules.ExternalResource
import server.WorkspaceServer

/** Starts the workspace stand-in on a free port with a fresh copy of stubs/data. */
class StandInServer : ExternalResource() {
    lateinit var server: WorkspaceServer
    lateinit var data: File

    override fun before() {
        data = Files.createTempDirectory("workspace-data").toFile()
        File("stubs/data").copyRecursively(data)
        server = WorkspaceServer.start(0, data.toPath())
        System.setProperty("workspace.server.url", "http://localhost:${server.port()}")
    }

    override fun after() {
        server.stop()
        data.deleteRecursively()
    }
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

fun ComposeTestRule.tap(text: String) {
    // The plan viewer's bar has no scrolling parent; every other screen scrolls.
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

fun ComposeTestRule.type(label: String, value: String) {
    onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(value)
}

fun ComposeTestRule.logIn(company: String, email: String, password: String) {
    type("Company", company)
    type("Email", email)
    type("Password", password)
    tap("Log In")
}

/** Logs in and opens the workspace screen with the company's projects loaded. */
fun ComposeTestRule.loadProjects(company: String, email: String, password: String) {
    logIn(company, email, password)
    waitForText("Logged in")
    tap("Load Plan Sets")
}

/** Logs in as the owner, downloads the sample plan set and opens it in the viewer. */
fun ComposeTestRule.openPlanSetInViewer() {
    loadProjects("Andrews Electric", "owner@andrews.test", "secret1")
    waitForText("Projects loaded: 1")
    tap("Main Street Shop")
    tap("Download Plan Set")
    waitForText("Saved for offline use")
    tap("Open Plan Set")
    waitForText("Menu")
}

fun ComposeTestRule.openViewerMenuWithPlanSet() {
    openPlanSetInViewer()
    tap("Menu")
    waitForText("Workspace Assets")
}
