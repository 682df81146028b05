/*
 * Runs JSON HTTP requests on a shared thread pool and turns each successful body into a typed
 * DoraRespModel<T>. Each suspend method (put, post, delete, get) hands one call to request to the
 * executor. It then resumes the caller's coroutine with that call's result or rethrows its
 * exception there. The blocking method request sets up the headers and writes a body for any
 * non-GET method. It reads the body only on status 200, then parses it. Any other status raises
 * DoraException, and a body the parser rejects raises DoraJsonException.
 */
package com.qiniu.droid.rtc.ai.core.http

import com.google.gson.JsonParseException
import com.qiniu.droid.rtc.ai.QNRtcAiConfig
import com.qiniu.droid.rtc.ai.core.DoraException
import com.qiniu.droid.rtc.ai.core.DoraJsonException
import com.qiniu.droid.rtc.ai.core.DoraRespModel
import com.qiniu.droid.rtc.ai.core.util.JsonUtils
import com.qiniu.droid.rtc.ai.core.util.ParameterizedTypeImpl
import com.qiniu.droid.rtc.util.HttpRequest

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object HttpClient {
    /**
     * Eight core threads with an unbounded LinkedBlockingQueue: once eight threads are busy, new
     * tasks wait in the queue instead of starting extra threads.
     */
    private val mExecutorService = ThreadPoolExecutor(8, 100, 60, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    /**
     * Blocks the calling thread until the whole response is read, so the suspend wrappers below
     * only ever call it from an executor thread.
     */
    fun <T> request(
        method: String,
        strUrl: String,
        jsonString: String,
        header: Map<String, String>?,
        tClass: Class<T>
    ): DoraRespModel<T> {
        val connection = URL(HttpRequest.toServerUrl(strUrl)).openConnection() as HttpURLConnection
        var os: BufferedWriter? = null
        var ins: InputStream? = null
        var br: BufferedReader? = null
        // These defaults are read only after the finally block. An exception inside the try runs
        // the cleanup and then propagates, so the status check below never sees -1.
        var result = ""
        var code = -1
        var msg = ""
        Logger.getInstance().d(" req $method $strUrl $jsonString")
        try {
            connection.apply {
                connectTimeout = 5 * 1000
                readTimeout = 30 * 1000
                useCaches = true
                setRequestProperty("Content-Type", "application/json")
                addRequestProperty("Connection", "Keep-Alive")
                // Caller headers are applied after this line, and setRequestProperty overwrites.
                // So an "Authorization" entry in header replaces the configured token.
                setRequestProperty("Authorization", QNRtcAiConfig.token)
                header?.forEach {
                    setRequestProperty(it.key, it.value)
                }
            }
            connection.apply {
                requestMethod = method
                // doOutput has to be set before outputStream is requested. GET never sets it, so a
                // GET sends no body even when jsonString is "{}".
                if (method != "GET") {
                    doOutput = true
                }
            }
            if (method != "GET") {
                os = BufferedWriter(OutputStreamWriter(connection.outputStream, "UTF-8"))
                os.write(jsonString)
                os.flush()
            }
            // Reading responseCode sends the request if it has not gone out yet, and it waits for
            // the status line.
            code = connection.responseCode
            msg = connection.responseMessage
            // Only exactly 200 is read. Other 2xx codes such as 201 or 204 leave result empty and
            // reach the DoraException branch below.
            if (code == 200) {
                ins = connection.inputStream
                br = BufferedReader(InputStreamReader(ins, "UTF-8"))
                val sbf = StringBuffer()
                while (true) {
                    // readLine drops line terminators, so each line gets "\r\n" added back; a
                    // one-line body "{}" becomes "{}\r\n".
                    val line: String = br.readLine() ?: break
                    sbf.append(line)
                    sbf.append("\r\n")
                }

                result = sbf.toString()
            }
        } finally {
            // Each close has its own try, so a failing close does not skip the later ones, and
            // disconnect runs after all three.
            try {
                os?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                br?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                ins?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            connection.disconnect()
        }


        Logger.getInstance().d(" response -> $method $strUrl    $code resultStr-> $result")
        if (code == 200) {
            val obj: DoraRespModel<T>?
            try {
                // The type built here has tClass as the type argument of DoraRespModel, so the
                // parser can fill the generic payload as T even though T is erased at runtime.
                obj = JsonUtils.parseObjectWithOutTry(
                    result, ParameterizedTypeImpl(arrayOf<Type>(tClass), DoraRespModel::class.java,
                        DoraRespModel::class.java)
                )
            } catch (e: JsonParseException) {
                e.printStackTrace()
                // The raw body goes into the exception so callers can inspect the text that failed
                // to parse.
                throw DoraJsonException(result, e.message ?: "")
            }
            return obj!!
        } else {
            // msg is the HTTP reason phrase captured before the connection closed.
            throw DoraException(code, msg)
        }
    }

    /**
     * Suspends until the pooled task finishes. Any Exception from request, including IOException,
     * DoraException and DoraJsonException, is rethrown at the caller's suspension point.
     */
    suspend fun <T> put(strUrl: String, jsonString: String, tClass: Class<T>): DoraRespModel<T> {
        return suspendCoroutine { contine ->
            mExecutorService.execute {
                try {
                    contine.resume(request("PUT", strUrl, jsonString, null, tClass))
                } catch (e: Exception) {
                    contine.resumeWithException(e)
                }
            }
        }
    }

    suspend fun <T> post(strUrl: String, jsonString: String, tClass: Class<T>): DoraRespModel<T> {
        return suspendCoroutine { contine ->
            mExecutorService.execute {
                try {
                    contine.resume(request("POST", strUrl, jsonString, null, tClass))
                } catch (e: Exception) {
                    contine.resumeWithException(e)
                }
            }
        }
    }

    /**
     * Same as the three-argument post, but the extra headers are applied after the Authorization
     * token.
     */
    suspend fun <T> post(
        strUrl: String,
        jsonString: String,
        tClass: Class<T>,
        header: Map<String, String>?
    ): DoraRespModel<T> {
        return suspendCoroutine { contine ->
            mExecutorService.execute {
                try {
                    contine.resume(request("POST", strUrl, jsonString, header, tClass))
                } catch (e: Exception) {
                    contine.resumeWithException(e)
                }
            }
        }
    }

    suspend fun <T> delete(strUrl: String, jsonString: String, tClass: Class<T>): DoraRespModel<T> {
        return suspendCoroutine { contine ->
            mExecutorService.execute {
                try {
                    contine.resume(request("DELETE", strUrl, jsonString, null, tClass))
                } catch (e: Exception) {
                    contine.resumeWithException(e)
                }
            }
        }
    }

    suspend fun <T> get(
        strUrl: String,
        map: Map<String, String>?,
        tClass: Class<T>
    ): DoraRespModel<T> {
        // Builds the query string in map iteration order: {a=1, b=2} gives "?a=1&b=2", null gives
        // "", and an empty map gives "?".
        val params = if (map == null) {
            ""
        } else {
            "?" + map.entries.mapIndexed { index, entry ->
                val connection = if (index == 0) {
                    ""
                } else {
                    "&"
                }
                "${connection}${entry.key}=${entry.value}"
            }.joinToString("")
        }
        return suspendCoroutine { contine ->
            mExecutorService.execute {
                try {
                    // "{}" fills the body parameter only; request writes no body for GET.
                    contine.resume(request("GET", "$strUrl$params", "{}", null, tClass))
                } catch (e: Exception) {
                    contine.resumeWithException(e)
                }
            }
        }
    }

    /**
     * Same query building as the get above, plus extra headers applied after the Authorization
     * token.
     */
    suspend fun <T> get(
        strUrl: String,
        map: Map<String, String>?,
        header: Map<String, String>?,
        tClass: Class<T>
    ): DoraRespModel<T> {
        val params = if (map == null) {
            ""
        } else {
            "?" + map.entries.mapIndexed { index, entry ->
                val connection = if (index == 0) {
                    ""
                } else {
                    "&"
                }
                "${connection}${entry.key}=${entry.value}"
            }.joinToString("")
        }
        return suspendCoroutine { contine ->
            mExecutorService.execute {
                try {
                    contine.resume(request("GET", "$strUrl$params", "{}", header, tClass))
                } catch (e: Exception) {
                    contine.resumeWithException(e)
                }
            }
        }
    }


}
