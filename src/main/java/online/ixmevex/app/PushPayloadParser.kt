/*
 * Normalizes a push's data map into a ParsedPushPayload, or null when no recognised type is
 * present. Each field is looked up under several alternative keys in priority order, with blank
 * values treated as missing. The message, incoming-call and call-end types fill different slots of
 * the payload, and the raw map is kept alongside.
 */
package online.ixmevex.app

object PushPayloadParser {
    private const val TYPE_MESSAGE = "message"
    private const val TYPE_INCOMING_CALL = "incoming_call"
    private const val TYPE_CALL_END = "call_end"

    /**
     * Title and body come from the data first and then from the notification fallbacks; the call
     * types add fixed English text when both are absent.
     */
    fun parse(
        data: Map<String, String>,
        fallbackTitle: String?,
        fallbackBody: String?,
    ): ParsedPushPayload? {
        val type = normalizeType(
            firstNonBlank(data, "type", "notificationType", "notification_type", "pushType", "push_type"),
        ) ?: return null

        val chatId = firstNonBlank(data, "chatId", "chat_id")
        val title = firstNonBlank(data, "title") ?: fallbackTitle
        val body = firstNonBlank(data, "body", "message") ?: fallbackBody

        // normalizeType yields only the three constants, so the else branch handles exactly
        // incoming_call.
        return when (type) {
            // Message payloads leave the call fields null but still set the call type to "voice".
            TYPE_MESSAGE -> ParsedPushPayload(
                TYPE_MESSAGE,
                chatId,
                title,
                body,
                firstNonBlank(data, "messageId", "message_id"),
                firstNonBlank(data, "senderId", "sender_id", "fromUserId", "from_user_id"),
                null,
                null,
                null,
                "voice",
                null,
                data,
            )

            // callType becomes "video" only on an exact, case-sensitive match after trimming, so
            // "VIDEO" or a missing value yields "voice"; only call_end keeps the reason field.
            TYPE_CALL_END -> ParsedPushPayload(
                TYPE_CALL_END,
                chatId,
                title ?: "Call ended",
                body ?: "Call ended",
                null,
                null,
                firstNonBlank(data, "callId", "call_id"),
                firstNonBlank(data, "callerId", "caller_id", "fromUserId", "from_user_id"),
                firstNonBlank(data, "callerName", "caller_name", "fromUserName", "from_user_name"),
                if (firstNonBlank(data, "callType", "call_type") == "video") "video" else "voice",
                firstNonBlank(data, "reason"),
                data,
            )

            else -> ParsedPushPayload(
                TYPE_INCOMING_CALL,
                chatId,
                title ?: "Incoming call",
                body ?: "Incoming call",
                null,
                null,
                firstNonBlank(data, "callId", "call_id"),
                firstNonBlank(data, "callerId", "caller_id", "fromUserId", "from_user_id"),
                firstNonBlank(data, "callerName", "caller_name", "fromUserName", "from_user_name"),
                if (firstNonBlank(data, "callType", "call_type") == "video") "video" else "voice",
                null,
                data,
            )
        }
    }

    /**
     * Returns the value of the first key that is non-empty after trimming, already trimmed; for
     * example {"chatId": "  ", "chat_id": " 42 "} gives "42".
     */
    private fun firstNonBlank(data: Map<String, String>, vararg keys: String): String? {
        for (key in keys) {
            val value = data[key]?.trim()
            if (!value.isNullOrEmpty()) {
                return value
            }
        }
        return null
    }

    /**
     * Trims and lowercases, then accepts underscore or hyphen spellings, so " Incoming-Call "
     * becomes "incoming_call"; any other value, blank input included, returns null.
     */
    private fun normalizeType(type: String?): String? {
        if (type.isNullOrBlank()) {
            return null
        }
        return when (type.trim().lowercase()) {
            "message" -> TYPE_MESSAGE
            "incoming_call", "incoming-call" -> TYPE_INCOMING_CALL
            "call_end", "call-end" -> TYPE_CALL_END
            else -> null
        }
    }
}
