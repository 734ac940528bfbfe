/*
 * Sends a batch of error-log JSON by HTTP POST on an IO coroutine and turns the outcome into a
 * call on the given Task: run when the host answers with a 2xx status, cancel otherwise. The host
 * comes from a local system property when set, else from ErrorLogSender's environment.
 */
package com.skt.tid.common.network

import android.content.Context
import app.callback.Task
import app.log.Logger
import app.logs.ErrorLogSender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts one batch of error logs (the ConvertData JSON) to the statlog host of ErrorLogSender's
 * environment. When the host takes it the task runs (the sent rows are deleted), otherwise the
 * task is cancelled.
 */
class LoggerTransferTask(private val context: Context) {

    fun send(errors: String, task: Task) {
        CoroutineScope(Dispatchers.IO).launch {
            val sent = try {
                post(errors)
            } catch (e: Exception) {
                Logger.error(Logger.getTag(), e.message)
                false
            }
            // Any exception while posting, such as a timeout or an unreachable host, is logged and
            // counted as not sent, so the task is cancelled rather than left waiting.
            if (sent) task.run() else task.cancel()
        }
    }

    private fun post(body: String): Boolean {
        val connection = URL(host() + PATH).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            Logger.debug(Logger.getTag(), "statlog response:$code")
            // Only a 2xx status counts as sent; for example 200 or 204 runs the task, while 302 or
            // 500 cancels it.
            return code in 200..299
        } finally {
            connection.disconnect()
        }
    }

    private fun host(): String {
        val local = System.getProperty("together.local")
        // A non-empty together.local property names a host that gets plain HTTP on port 18708
        // instead; a null or empty value falls back to the environment URL.
        return if (local.isNullOrEmpty()) ErrorLogSender.environment.url else "http://$local:18708"
    }

    companion object {
        private const val PATH = "/api/v1/errorlog"
        private const val TIMEOUT_MILLIS = 15000
    }
}
