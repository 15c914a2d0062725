/*
 * Calls PushPayloadParser.parse directly, with a data map plus an optional notification title and
 * body. It checks how the push type is normalised and which of several alternative keys supplies
 * each field.
 */
package online.ixmevex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PushPayloadParserTest {
    private fun parse(vararg data: Pair<String, String>, title: String? = null, body: String? = null) =
        PushPayloadParser.parse(mapOf(*data), title, body)

    @Test
    fun typeSpellingsAndKeysAreTriedInOrderAndUnknownOrMissingTypesAreDropped() {
        // The type is trimmed, lowercased and has hyphens turned into underscores, so "
        // Incoming-Call " becomes incoming_call.
        assertEquals("incoming_call", parse("type" to " Incoming-Call ")!!.type)
        assertEquals("call_end", parse("push_type" to "CALL-END")!!.type)
        assertEquals("call_end", parse("type" to " ", "notificationType" to "call_end", "pushType" to "message")!!.type)
        // The first non-blank spelling decides, even when it names no known type.
        assertNull(parse("type" to "typing", "pushType" to "message"))
        // With no type key at all the result is null, even though a title and body are given.
        assertNull(parse("chatId" to "c1", title = "t", body = "b"))
    }

    @Test
    fun valuesAreTrimmedAndDataWinsOverNotificationFallbacks() {
        // The blank data title falls back to notification title T, data message wins over
        // notification body B, and chat_id " 42 " is trimmed to 42.
        val message = parse("type" to "message", "chat_id" to " 42 ", "title" to " ", "message" to "hi", "from_user_id" to "u1", title = "T", body = "B")!!
        assertEquals(listOf("42", "T", "hi", "u1"), listOf(message.chatId, message.title, message.body, message.senderId))

        val call = parse("type" to "incoming_call", "callId" to "k1", "call_id" to "k2", "caller_name" to "Ann", "call_type" to "video")!!
        // callId wins over call_id, and an incoming call with no body gets the text Incoming call.
        assertEquals(listOf("k1", "Ann", "video", "Incoming call"), listOf(call.callId, call.callerName, call.callType, call.body))
        assertEquals("voice", parse("type" to "call_end", "callType" to "audio", "reason" to "missed")!!.callType)
    }
}
