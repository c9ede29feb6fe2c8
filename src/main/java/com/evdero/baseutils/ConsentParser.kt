package com.evdero.baseutils

import org.json.JSONObject

/** Reads the JSON that the consent page posts. */
object ConsentParser {
    /** Throws JSONException when the message is not a JSON object. */
    fun parse(json: String): Consent {
        val message = JSONObject(json)
        return Consent(
            message.optBoolean("success", false),
            message.optString("cmd", ""),
            TCData(message.optJSONObject("tcData") ?: JSONObject())
        )
    }
}
