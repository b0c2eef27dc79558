/*
 * Sends JSON requests to a relay over HTTPS with OkHttp and runs the device pairing exchange on
 * top of them. request is the single transport behind token and pair: it checks the origin, adds
 * an optional bearer token and JSON body, bounds the response size and turns non-success statuses
 * into ProxyHttpException. pair redeems a pairing code, submits a sealed device key as an RPC,
 * polls for the reply, checks it, acknowledges delivery and returns Credentials, logging the
 * device out if any step fails.
 */
package com.galdaren.androidclient.net

import com.galdaren.androidclient.crypto.BridgeCrypto
import com.galdaren.androidclient.data.Credentials
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Redirects are not followed, so a 3xx reply reaches request as an unsuccessful response and
 * becomes a ProxyHttpException; callTimeout bounds each whole call to 20 seconds.
 */
class ProxyClient(
  val http: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .callTimeout(20, TimeUnit.SECONDS)
    .pingInterval(25, TimeUnit.SECONDS)
    .build(),
) {
  /**
   * Runs on the IO dispatcher because execute blocks the calling thread.
   */
  suspend fun request(origin: String, path: String, token: String? = null, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
    val uri = URI(origin)
    require(uri.scheme == "https" && uri.userInfo == null && uri.query == null && uri.fragment == null)
    val requestBuilder = Request.Builder().url(origin.trimEnd('/') + "/" + path).header("Cache-Control", "no-store")
    token?.let { requestBuilder.header("Authorization", "Bearer $it") }
    // Without a body the request stays a GET; with one it becomes a POST.
    body?.let { requestBuilder.post(it.toString().toRequestBody("application/json".toMediaType())) }
    http.newCall(requestBuilder.build()).execute().use { response ->
      require((response.body?.contentLength() ?: 0L) <= 1_048_576L) { "response_too_large" }
      // Read at most one byte past the limit so oversized bodies are detected without buffering them whole.
      val bytes = response.body?.let { source -> source.source().let { limited -> limited.request(1_048_577L); limited.readByteArray(minOf(limited.buffer.size, 1_048_577L)) } } ?: ByteArray(0)
      // Catches bodies whose declared length was unknown: reading 1_048_577 bytes means the limit
      // was passed.
      require(bytes.size <= 1_048_576) { "response_too_large" }
      if (!response.isSuccessful) {
        // Best effort: a body that is not JSON yields an empty reason.
        val reason = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)).optString("error") }.getOrDefault("")
        // Only reasons in this set are passed on; any other string becomes empty.
        throw ProxyHttpException(response.code, reason.takeIf { it in setOf("entitlement_denied", "unsupported_client_version", "identity_mismatch", "native_wss_disabled", "invalid_pairing_code", "device_limit_reached", "missing_capability", "unsupported_capability", "legacy_drain_required") }.orEmpty())
      }
      // An empty body, e.g. from a 204 reply, yields an empty object.
      if (bytes.isEmpty()) JSONObject() else JSONObject(bytes.toString(Charsets.UTF_8))
    }
  }

  /**
   * getString throws if the reply lacks connection_token.
   */
  suspend fun token(c: Credentials, capabilities: List<String>): String = request(
    c.origin,
    "v2/bridge/token",
    c.token,
    JSONObject().put("role", "native_ios").put("desktop_id", c.desktopId).put("peer_id", c.peerId).put("protocol_version", 2).put("text_transport", "").put("client_version", "2.0.34").put("capabilities", JSONArray(capabilities)),
  ).getString("connection_token")

  suspend fun pair(payload: String, deviceName: String): Credentials {
    val bundle = BridgeCrypto.decodeBundle(payload)
    val origin = bundle.relayHttpsOrigin.trimEnd('/')
    val completed = request(origin, "ios/pair/complete", null, JSONObject().put("code", bundle.pairingSessionId.toStringUtf8()).put("device_name", deviceName).put("target_type", "android_app"))
    val token = completed.getString("device_token")
    // The try starts once the device token exists, so the failure path can use it to log out.
    return try {
      val deviceId = completed.getLong("device_id").toString()
      // A fresh 32-byte device key, returned in Credentials.
      val keyBytes = BridgeCrypto.randomBytes(32)
      val keyId = "android-${UUID.randomUUID()}"
      val seal = BridgeCrypto.pair(bundle, deviceId, keyId, keyBytes)
      val body = JSONObject().put("device_name", deviceName).put("client", "android").put("sealed_device_key", BridgeCrypto.b64(seal.sealed.toByteArray()))
      // This id links the submitted RPC to its reply in the polled responses.
      val requestId = UUID.randomUUID().toString()
      request(origin, "ios/rpc/request", token, JSONObject().put("request_id", requestId).put("action", "pairing.verify").put("payload", body.toString()))
      // Poll for the verification reply, once per second.
      repeat(60) { attempt ->
        if (attempt > 0) delay(1_000)
        // At most 60 polls, about one minute in all.
        val rpcResult = request(origin, "ios/rpc/responses?request_id=$requestId", token)
        val responses = rpcResult.optJSONArray("responses") ?: JSONArray()
        for (index in 0 until responses.length()) {
          val response = responses.getJSONObject(index)
          // Replies to other requests are skipped.
          if (response.optString("request_id") != requestId) continue
          val value = JSONObject(response.getString("payload"))
          // The reply must report success, echo this keyId and use crypto version 2.
          require(value.optBoolean("success") && value.getString("key_id") == keyId && value.getInt("crypto_version") == 2) { "pairing_verification_failed" }
          val nonce = BridgeCrypto.unbase64(value.getString("fallback_nonce"))
          val aad = BridgeCrypto.pairingAad(seal.sealed, bundle, fallback = true)
          val ciphertext = BridgeCrypto.unbase64(value.getString("fallback_ciphertext"))
          val plaintext = BridgeCrypto.aead(encrypt = false, seal.sealKey, nonce, aad, ciphertext)
          // The decrypted payload must be 1 to 4096 bytes; the seal key and payload are then
          // zeroed.
          require(plaintext.isNotEmpty() && plaintext.size <= 4_096)
          seal.sealKey.fill(0)
          plaintext.fill(0)
          val ack = JSONObject().put("message_ids", JSONArray()).put("attachment_ids", JSONArray()).put("rpc_request_ids", JSONArray().put(requestId))
          request(origin, "ios/native/delivery-ack", token, ack)
          // Returns from pair itself, since repeat's lambda is inline.
          return Credentials(origin, token, bundle.desktopId, deviceId, keyId, keyBytes, deviceName, retiredKeyDeadlines = retiredKeyDeadlines(value))
        }
      }
      // Reached only when no poll returned a matching reply.
      error("pairing_timeout")
    } catch (error: Exception) {
      // Logout failures are swallowed so the original error is rethrown.
      runCatching { request(origin, "ios/device/logout", token, JSONObject()) }
      throw error
    }
  }

  companion object {
    internal fun retiredKeyDeadlines(result: JSONObject): Map<String, Long> {
      val array = result.optJSONArray("retired_keys") ?: return emptyMap()
      val deadlines = mutableMapOf<String, Long>()
      repeat(array.length()) {
        val item = array.getJSONObject(it)
        val keyId = item.getString("key_id")
        val deadline = item.getLong("retain_until_unix_ms")
        // Blank ids and negative deadlines are dropped; duplicates keep the earliest, e.g. k at
        // 500 then 300 keeps 300.
        if (keyId.isNotBlank() && deadline >= 0) deadlines[keyId] = minOf(deadlines[keyId] ?: deadline, deadline)
      }
      return deadlines
    }
  }
}
