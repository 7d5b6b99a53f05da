/*
 * Keeps one OkHttp WebSocket to the chat socket URL from AppConfig, sends small JSON commands over
 * it and passes lifecycle events and text frames to a FireWorksSocketListener. connect starts the
 * socket, adding the WebView cookie for the configured domain when one exists. OkHttp then calls
 * onOpen, onMessage, onClosed or onFailure, which update the shared webSocket and connected
 * fields. Each request method builds a JSON object with a "type" field and sends it only while
 * connected is true, so calls made before onOpen are silently dropped.
 */
package com.norvodor.app.manager.connection

import android.webkit.CookieManager
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension
import com.google.gson.JsonObject
import com.norvodor.app.application.AppConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class FireWorksSocket(private val listener: FireWorksSocketListener) : WebSocketListener() {

    /**
     * Failed connections are not retried and plain redirects are not followed. OkHttp sends a ping
     * every 60 seconds, and a missing pong ends in onFailure.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(true)
        .pingInterval(60, TimeUnit.SECONDS)
        .build()
    private var webSocket: WebSocket? = null
    /**
     * Set true only in onOpen and reset in onClosed and onFailure. sendMessage checks it and
     * disconnect uses it to choose between close and cancel.
     */
    private var connected = false

    private fun buildRequest(): Request.Builder {
        val requestBuilder = Request.Builder()
            .url(AppConfig.getChatSocketUrl())
            .header("User-Agent", AppConfig.getUserAgent())

        // getCookie returns null when nothing is stored for the domain, and in that case no Cookie
        // header is sent.
        if (CookieManager.getInstance().getCookie(AppConfig.getDomain()) != null) {
            requestBuilder.header("Cookie", CookieManager.getInstance().getCookie(AppConfig.getDomain()))
        }

        return requestBuilder
    }

    fun connect(): Boolean {
        try {
            // Returns true only when a socket is already open. A new attempt returns false because
            // its outcome arrives later through onOpen or onFailure. A socket that is still
            // pending gets replaced by a new one here.
            if (webSocket != null && connected) return true
            webSocket = client.newWebSocket(buildRequest().build(), this)
        } catch (e: Exception) {
            ThrowableExtension.printStackTrace(e)
        }
        return false
    }

    /**
     * An open socket is closed with code 1000 (normal closure), and its state is cleared later in
     * onClosed. A socket that never opened is cancelled and dropped here, so no close callback follows.
     */
    fun disconnect() {
        try {
            webSocket?.let {
                if (connected) {
                    it.close(1000, "정상종료")
                } else {
                    it.cancel()
                    webSocket = null
                }
            }
        } catch (e: Exception) {
            ThrowableExtension.printStackTrace(e)
        }
    }

    private fun sendMessage(message: String) {
        if (webSocket != null && connected) {
            // Frames are queued by OkHttp. Nothing is sent before onOpen has set connected.
            webSocket?.send(message)
        }
    }

    /**
     * WebSocket 연결 성공 콜백
     */
    override fun onOpen(webSocket: WebSocket, response: Response) {
        connected = true
        listener.onConnected()
    }

    /**
     * WebSocket 메시지 수신 콜백
     */
    override fun onMessage(webSocket: WebSocket, text: String) {
        if (text != null) {
            listener.onMessage(text)
        }
    }

    /**
     * WebSocket 연결 종료 콜백
     */
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        this.webSocket = null
        connected = false

        listener.onDisconnected()
    }

    /**
     * WebSocket 연결 실패 콜백
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Ignores failures from a socket that disconnect has cancelled or that connect has
        // replaced, so a stale callback cannot clear a newer connection or raise onError.
        if (webSocket !== this.webSocket) return
        this.webSocket = null
        connected = false

        listener.onError()
    }

    /**
     * OkHttp invokes these from its own background threads, not the main thread.
     */
    interface FireWorksSocketListener {
        fun onConnected()
        fun onMessage(message: String)
        fun onDisconnected()
        fun onError()
    }

    private fun buildServerTimeMessage(): String {
        val json = JsonObject().apply {
            addProperty("type", "serverTime")
        }
        return json.toString()
    }

    private fun buildInitMessage(): String {
        val json = JsonObject().apply {
            addProperty("type", "init")
        }
        return json.toString()
    }

    private fun buildMaintenanceMessage(): String {
        val json = JsonObject().apply {
            addProperty("type", "maintenance")
        }
        return json.toString()
    }

    /**
     * For example, login("abc") produces {"type":"login","data":{"token":"abc"}}.
     */
    private fun buildLoginMessage(token: String): String {
        val json = JsonObject().apply {
            addProperty("type", "login")
            add("data", JsonObject().apply {
                addProperty("token", token)
            })
        }
        return json.toString()
    }

    /**
     * For example, placeBet(500) produces {"type":"bet","data":{"betAmount":500}}, with the amount
     * as a JSON number.
     */
    private fun buildBetMessage(betAmount: Long): String {
        val json = JsonObject().apply {
            addProperty("type", "bet")
            add("data", JsonObject().apply {
                addProperty("betAmount", betAmount)
            })
        }
        return json.toString()
    }

    private fun buildCashOutMessage(): String {
        val json = JsonObject().apply {
            addProperty("type", "cashOut")
        }
        return json.toString()
    }

    private fun buildHistoryMessage(): String {
        val json = JsonObject().apply {
            addProperty("type", "history")
        }
        return json.toString()
    }

    private fun buildAccountMessage(): String {
        val json = JsonObject().apply {
            addProperty("type", "account")
        }
        return json.toString()
    }

    /**
     * Each public request below goes through sendMessage, so it does nothing until the socket has
     * opened.
     */
    fun requestServerTime() {
        sendMessage(buildServerTimeMessage())
    }

    fun requestAccount() {
        sendMessage(buildAccountMessage())
    }

    fun requestInit() {
        sendMessage(buildInitMessage())
    }

    fun login(token: String) {
        sendMessage(buildLoginMessage(token))
    }

    fun placeBet(betAmount: Long) {
        sendMessage(buildBetMessage(betAmount))
    }

    fun cashOut() {
        sendMessage(buildCashOutMessage())
    }

    fun requestMaintenance() {
        sendMessage(buildMaintenanceMessage())
    }

    fun requestHistory() {
        sendMessage(buildHistoryMessage())
    }

}
