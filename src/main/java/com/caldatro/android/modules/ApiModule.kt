/*
 * Exposes HTTP calls to React Native JavaScript as a bridge module. Authenticated calls go to
 * AuthenticatedApi and the AsGuest variants go to GuestApi. Each bridge method starts a
 * GlobalScope coroutine, so it returns at once and settles the JS promise later. The promise gets
 * the response string, or is passed to handleError if anything inside the try throws.
 */
package com.caldatro.android.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.caldatro.android.CertificatePinningException
import com.caldatro.android.JsException
import com.caldatro.android.api.AuthenticatedApi
import com.caldatro.android.api.GuestApi
import com.caldatro.android.helpers.AlertDialogHelper
import com.caldatro.android.media.FilePickResult
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent

@Suppress("UNUSED")
class ApiModule(reactContext: ReactApplicationContext,
                private val guestApi: GuestApi,
                private val authenticatedApi: AuthenticatedApi) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript reaches this module under this name, as NativeModules.Api.
     */
    override fun getName() = "Api"

    @ReactMethod
    fun get(path: String, parameters: ReadableMap?, promise: Promise) {
        // The coroutine runs on the default dispatcher and is not tied to the module's lifecycle.
        GlobalScope.launch {
            try {
                // Whole-number doubles are sent as integers so the query doesn't carry a ".0"
                val queryParams = parameters?.toHashMap()?.mapValues { (_, value) ->
                    when (value) {
                        is Double -> {
                            // For example, 3.0 % 1 is 0.0 and becomes "3", while 2.5 stays "2.5".
                            // Values that are not Doubles go through toString unchanged.
                            if (value % 1 == 0.0) {
                                value.toLong().toString()
                            } else {
                                value.toString()
                            }
                        }
                        else -> value.toString()
                    }
                }
                // If parameters is null, queryParams is null too and the path is requested without
                // extra query values.
                val response: String = authenticatedApi.get(path, queryParams)
                promise.resolve(response)
            } catch (t: Throwable) {
                handleError(t, promise)
            }
        }
    }

    @ReactMethod
    fun post(path: String, body: String, files: String, promise: Promise) {
        GlobalScope.launch {
            try {
                val jsonMapper = jacksonObjectMapper()
                // files must be a JSON array string. "[]" yields an empty array, which selects the
                // plain JSON branch below. Malformed JSON throws here and reaches handleError.
                val fileList: Array<FilePickResult> = jsonMapper.readValue(files)
                val response: String = if (fileList.isNotEmpty()) {
                    // When files are present, the body string is handed to the client together
                    // with the decoded picks rather than wrapped as JSON.
                    authenticatedApi.post(path, body, fileList)
                } else {
                    authenticatedApi.post(path, TextContent(body, ContentType.Application.Json))
                }

                promise.resolve(response)
            } catch (t: Throwable) {
                handleError(t,promise)
            }
        }
    }

    @ReactMethod
    fun patch(path: String, body: String, promise: Promise) {
        GlobalScope.launch {
            try {
                // The body string is sent as-is, labelled application/json; it is not parsed or
                // checked here.
                val response: String = authenticatedApi.patch(path, TextContent(body, ContentType.Application.Json))
                promise.resolve(response)
            } catch (t: Throwable) {
                handleError(t, promise)
            }
        }
    }

    @ReactMethod
    fun patchAsGuest(path: String, body: String, promise: Promise) {
        GlobalScope.launch {
            try {
                // Unlike the authenticated patch, the guest client receives the raw body string
                // rather than TextContent.
                val response: String = guestApi.patch(path, body)
                promise.resolve(response)
            } catch (t: Throwable) {
                handleError(t, promise)
            }
        }
    }

    @ReactMethod
    fun postAsGuest(path: String, body: String, promise: Promise) {
        GlobalScope.launch {
            try {
                val response: String = guestApi.post(path, body)
                promise.resolve(response)
            } catch (t: Throwable) {
                handleError(t,promise)
            }
        }
    }

    @ReactMethod
    fun getAsGuest(path: String, promise: Promise) {
        GlobalScope.launch {
            try {
                val response: String = guestApi.get(path)
                promise.resolve(response)
            } catch (t: Throwable) {
                handleError(t, promise)
            }
        }
    }

    private fun handleError(t: Throwable, promise: Promise) {
        // For a pinning failure, an update-needed alert is shown and the promise is neither
        // resolved nor rejected.
        if(t is CertificatePinningException) {
            AlertDialogHelper.showUpdateNeededAlert()
        } else {
            // The reject code comes from JsException when t is one, and is null for any other
            // throwable.
            promise.reject((t as? JsException)?.code, t.message, t)
        }
    }

}
