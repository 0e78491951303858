/*
 * Logs a user into a company workspace. The network call runs on the IO dispatcher and comes back
 * as a tagged string, which the calling coroutine then unpacks into Compose state and the saved
 * last company.
 */
package com.example.andrewselectricalplanner.mobile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun companyLoginFlow(
    cleanCompany: String,
    prefs: SharedPreferences,
    cleanEmail: String,
    cleanPassword: String,
    authToken: MutableState<String>,
    selectedCompany: MutableState<String>,
    currentEmployeeName: MutableState<String>,
    currentEmployeeRole: MutableState<String>,
    currentLicenseType: MutableState<String>,
    loggedIn: MutableState<Boolean>,
    status: MutableState<String>
) {
    // The IO block returns "SUCCESS|" plus the raw body, or "FAIL|" plus a message, so every state
    // write happens after the thread switch.
    val result = withContext(Dispatchers.IO) {
        val response = WorkspaceSync.companyLogin(cleanCompany, cleanEmail, cleanPassword)

        // Success also needs the text token somewhere in the raw body; this checks text, not a
        // parsed field.
        if (response.ok && response.body.contains("token")) {
            "SUCCESS|" + response.body
        } else {
            "FAIL|Login failed (${response.statusCode}): ${response.error}"
        }
    }

    if (result.startsWith("SUCCESS|")) {
        val json = JSONObject(result.removePrefix("SUCCESS|"))
        // A missing company falls back to the name the user typed, and a missing license,
        // employee, name or role becomes an empty string.
        val company = json.optString("company", cleanCompany)
        val licenseType = json.optString("license_type")
        val employee = json.optJSONObject("employee")
        val employeeName = employee?.optString("name").orEmpty()
        val employeeRole = employee?.optString("role").orEmpty()

        authToken.value = json.optString("token")
        selectedCompany.value = company
        prefs.edit().putString("last_company", company).apply()
        currentEmployeeName.value = employeeName
        currentEmployeeRole.value = employeeRole.lowercase(Locale.US)
        currentLicenseType.value = licenseType.lowercase(Locale.US)
        loggedIn.value = true
        status.value = "Logged in"
    } else {
        status.value = result.removePrefix("FAIL|")
    }
}
