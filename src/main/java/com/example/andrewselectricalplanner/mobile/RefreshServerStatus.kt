/*
 * Pings the workspace server on the IO dispatcher and shows Online with the status code, or
 * Offline for any response that is not ok.
 */
package com.example.andrewselectricalplanner.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshServerStatus(serverStatus: MutableState<String>) {
    val status = withContext(Dispatchers.IO) {
        val response = WorkspaceSync.ping()
        if (response.ok) "Server: Online (${response.statusCode})" else "Server: Offline"
    }

    serverStatus.value = status
}
