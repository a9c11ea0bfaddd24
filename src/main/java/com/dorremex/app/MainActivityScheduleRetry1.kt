package com.dorremex.app

import kotlinx.coroutines.CoroutineScope

// Drops idle pooled connections so the retry starts on fresh ones.
internal val scheduleRetry1: suspend CoroutineScope.() -> Unit = {
    Http.dropIdleConnections()
}
