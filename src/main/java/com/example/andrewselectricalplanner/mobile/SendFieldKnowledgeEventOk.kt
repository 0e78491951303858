/*
 * Passes a named event and its JSON payload, with the selected company, email and auth token, to
 * WorkspaceSync and returns its Boolean result unchanged.
 */
package com.example.andrewselectricalplanner.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun sendFieldKnowledgeEventOk(
    event: String,
    payload: JSONObject,
    selectedCompanyState: MutableState<String>,
    emailState: MutableState<String>,
    authTokenState: MutableState<String>
): Boolean {
    return WorkspaceSync.sendFieldKnowledgeEvent(
        company = selectedCompanyState.value,
        email = emailState.value,
        authToken = authTokenState.value,
        event = event,
        payload = payload
    )
}
