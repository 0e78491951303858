/*
 * UI tests for the home screen: company login, server status, local profiles, log out and the two
 * calculators. Each test drives MainActivity against the server rule, which has order 0 so it is
 * up before the activity starts. Login tests use accounts held in that server's data, while the
 * profile and calculator tests need no server response at all.
 */
package com.example.andrewselectricalplanner.mobile

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun companyLoginIsAcceptedAndRemembersTheCompany() {
        compose.logIn("Andrews Electric", "owner@andrews.test", "secret1")
        compose.waitForText("Logged in")
        compose.onNodeWithText("Andy Andrews").assertIsDisplayed()
        compose.onNodeWithText("Load Plan Sets").assertIsDisplayed()
        // The company is remembered in the "planner_prefs" shared preferences under the key
        // "last_company".
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("planner_prefs", Context.MODE_PRIVATE)
        assertEquals("Andrews Electric", prefs.getString("last_company", null))
    }

    @Test fun wrongPasswordIsRefused() {
        compose.logIn("Andrews Electric", "owner@andrews.test", "wrong")
        // The server's 401 shows up in the login status text.
        compose.waitForText("Login failed (401)")
    }

    @Test fun serverStatusOnlineThenOffline() {
        compose.tap("Check Server")
        compose.waitForText("Server: Online (200)")
        // After the server is stopped, the same button must report Offline, so the status is
        // fetched on each tap rather than kept from before.
        standIn.server.stop()
        compose.tap("Check Server")
        compose.waitForText("Server: Offline")
    }

    @Test fun localProfileNeedsEmailAndPasswordThenSignsIn() {
        compose.tap("Create Profile")
        compose.type("Name", "Sam Sparks")
        compose.tap("Create Local Profile")
        // A name alone is refused; a local profile needs both an email and a password.
        compose.waitForText("Email and password are required.")
        compose.type("Email", "sam@example.test")
        compose.type("Password", "pw")
        compose.tap("Create Local Profile")
        compose.waitForText("Account: Local Free Profile")
        compose.onNodeWithText("Name: Sam Sparks", substring = true).assertIsDisplayed()
    }

    @Test fun logOutResetsTheSession() {
        compose.logIn("Andrews Electric", "owner@andrews.test", "secret1")
        compose.waitForText("Logged in")
        compose.tap("Log Out")
        // Logging out goes back to the online status and the login button and hides the company
        // actions.
        compose.waitForText("Server: Online")
        compose.onNodeWithText("Log In").assertIsDisplayed()
        compose.onNodeWithText("Load Plan Sets").assertDoesNotExist()
    }

    @Test fun conduitBendCalculator() {
        compose.tap("Bend Calc")
        compose.type("Offset (in)", "10")
        compose.tap("Calculate")
        // 20 in is 10 / sin 30°, which fits a 30° bend when no angle is entered.
        compose.waitForText("Distance between marks: 20\"")
        compose.onNodeWithText("Shrink: 2 1/2\"", substring = true).assertIsDisplayed()
    }

    @Test fun fractionCalculator() {
        compose.tap("Fraction Calc")
        // Keys are tapped one at a time to enter 1 1/2 + 3/4, which gives 2 1/4.
        listOf("1", "space", "1", "/", "2", "+", "3", "/", "4", "=").forEach { compose.tap(it) }
        compose.onNodeWithText("2 1/4").assertIsDisplayed()
        // Starting from the shown result, dividing by zero must give an error text instead of a
        // number.
        listOf("÷", "0", "=").forEach { compose.tap(it) }
        compose.waitForText("Cannot divide by zero")
    }
}

