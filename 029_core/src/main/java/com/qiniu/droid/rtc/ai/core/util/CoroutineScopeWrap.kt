package com.qiniu.droid.rtc.ai.core.util

import kotlinx.coroutines.CoroutineScope

/**
 * What backGround runs: the work, what to do with its exception, and what to do after both.
 */
class CoroutineScopeWrap {
    var work: suspend (CoroutineScope) -> Unit = {}
    var error: (Exception) -> Unit = {}
    var complete: () -> Unit = {}

    fun doWork(call: suspend CoroutineScope.() -> Unit) {
        work = call
    }

    fun catchError(call: (Throwable) -> Unit) {
        error = call
    }

    fun onFinally(call: () -> Unit) {
        complete = call
    }
}
