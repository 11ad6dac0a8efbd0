/*
 * Watches an embedded web login for a stored session and copies it into settings state. While
 * showWebViewLogin stays true, webViewTokenPoller runs a page script that looks in the URL and in
 * localStorage for a token and a library ID and returns both as a JSON string. handleTokenResult
 * parses that string in the evaluation callback. Once a non-blank token appears, it stores the
 * token, stores the library ID if one was found, and sets showWebViewLogin to false, which ends
 * the loop.
 */
package com.draroren.librarian.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.draroren.librarian.ui.webview.WebViewState

import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Polls the login page once a second for a stored token and library ID while the web login is shown.
suspend fun webViewTokenPoller(
    webViewState: WebViewState,
    showWebViewLogin: MutableState<Boolean>,
    apiToken: MutableState<String>,
    libraryId: MutableState<String>
) {
    // The flag is re-read on each pass, so setting it to false from the callback or from elsewhere
    // stops polling at the next check.
    while (showWebViewLogin.value) {
        // In the script, later matches overwrite earlier ones. A token is any localStorage value
        // whose key contains "token", with more than 20 characters and no "{", or any nested JSON
        // string field named token, in any case, with more than 20 characters. A libraryId or
        // activeLibraryId field replaces an ID taken from a library/<id> URL path.
        webViewState.evaluateJavascript(
            """
            (function() {
                var token = null;
                var libraryId = null;

                // Check URL path first for library ID
                var pathMatch = window.location.href.match(/library\/([a-zA-Z0-9\-]+)/);
                if (pathMatch) {
                    libraryId = pathMatch[1];
                }

                // Traverse localStorage keys
                for (var i = 0; i < localStorage.length; i++) {
                    var key = localStorage.key(i);
                    var val = localStorage.getItem(key);
                    if (!val) continue;

                    // If it's a simple string token
                    if (key.toLowerCase().includes("token") && val.length > 20 && !val.includes("{")) {
                        token = val;
                    }

                    // Try parsing JSON
                    try {
                        var parsed = JSON.parse(val);
                        if (parsed && typeof parsed === 'object') {
                            function search(obj) {
                                for (var k in obj) {
                                    if (obj.hasOwnProperty(k)) {
                                        var v = obj[k];
                                        if (typeof v === 'string') {
                                            if (k.toLowerCase() === 'token' && v.length > 20) {
                                                token = v;
                                            }
                                            if (k === 'libraryId' || k === 'activeLibraryId') {
                                                libraryId = v;
                                            }
                                        } else if (v && typeof v === 'object') {
                                            search(v);
                                        }
                                    }
                                }
                            }
                            search(parsed);
                        }
                    } catch(e) {}
                }

                return JSON.stringify({ token: token, libraryId: libraryId });
            })()
            """.trimIndent()
        ) { result ->
            handleTokenResult(apiToken, libraryId, showWebViewLogin, result)
        }
        // The wait comes after the evaluation call, so the first check happens as soon as polling
        // starts.
        delay(1000)
    }
}

private fun handleTokenResult(
    apiToken: MutableState<String>,
    libraryId: MutableState<String>,
    showWebViewLogin: MutableState<Boolean>,
    result: String?
) {
    // The literal text null is treated the same as no result at all.
    if (result != null && result != "null" && result.isNotBlank()) {
        try {
            // JSON that is not an object, or a token or libraryId that is not a primitive, throws
            // here or just below. The catch swallows it, so state stays unchanged until the next
            // poll.
            val json = Json.parseToJsonElement(result).jsonObject
            // A JSON null for either field becomes a Kotlin null through contentOrNull.
            val capturedToken = json["token"]?.jsonPrimitive?.contentOrNull
            val capturedLibId = json["libraryId"]?.jsonPrimitive?.contentOrNull
            
            // The library ID is applied only together with a token. For example,
            // {"token":null,"libraryId":"abc"} changes nothing and polling continues.
            if (!capturedToken.isNullOrBlank()) {
                apiToken.value = capturedToken
                if (!capturedLibId.isNullOrBlank()) {
                    libraryId.value = capturedLibId
                }
                // Hiding the login ends the polling loop on its next check.
                showWebViewLogin.value = false
            }
        } catch (e: Exception) {
            // ignore parse error
        }
    }
}
