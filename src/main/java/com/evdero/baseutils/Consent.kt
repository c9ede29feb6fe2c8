package com.evdero.baseutils

import org.json.JSONObject

/**
 * A message of the consent page: whether its command succeeded, the command ("tc-event" for a
 * change of the TC data) and the TC data.
 */
class Consent(val success: Boolean, val cmd: String, val tcData: TCData)

/** The TCF consent data, as the page gave it. */
class TCData(private val json: JSONObject) {
    /** "tcloaded", "cmpuishown" or "useractioncomplete"; null when the page gave none. */
    val eventStatus: String? = if (json.has("eventStatus")) json.getString("eventStatus") else null

    fun toJSON(): JSONObject = json
}
