/*
 * Stand-in for Google Play games (see gms/common/GoogleApiAvailability.kt): each leaderboard keeps
 * its best submitted score, and its intent names the leaderboard.
 */
package com.google.android.gms.games

import android.content.Intent
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope

object Games {
    @JvmField
    val SCOPE_GAMES = Scope("https://www.googleapis.com/auth/games")

    @JvmField
    val Leaderboards = LeaderboardsClient()
}

class LeaderboardsClient {
    @JvmField
    val scores = HashMap<String, Long>()

    fun submitScore(client: GoogleApiClient?, leaderboardId: String, score: Long) {
        scores[leaderboardId] = maxOf(score, scores[leaderboardId] ?: Long.MIN_VALUE)
    }

    fun getLeaderboardIntent(client: GoogleApiClient?, leaderboardId: String): Intent =
        Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboardId", leaderboardId)
}
