/*
 * Holds the fields taken from one push message. Only type and callType are non-null, and rawData
 * keeps the string key-value pairs.
 */
package online.ixmevex.app

data class ParsedPushPayload(
    val type: String,
    val chatId: String?,
    val title: String?,
    val body: String?,
    val messageId: String?,
    val senderId: String?,
    val callId: String?,
    val callerId: String?,
    val callerName: String?,
    val callType: String,
    val reason: String?,
    val rawData: Map<String, String>
)
