package com.evdero.baseutils

/** What changed the consent: stored consent found at load, or the user's choice. */
enum class ConsentTrigger {
    LOAD,
    USER
}
