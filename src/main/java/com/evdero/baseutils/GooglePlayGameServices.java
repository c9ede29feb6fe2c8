/*
 * Submits leaderboard scores and opens the leaderboard screen through Play Games, doing nothing
 * unless GooglePlay reports a connected client.
 */
package com.evdero.baseutils;

import com.evdero.shared.JSCall;
import android.app.Activity;

import com.google.android.gms.games.Games;

public class GooglePlayGameServices {
    /**
     * Starts at zero and goes up by one for each leaderboard launch, serving as its request code.
     */
    private static int requestCtr;
	
    public static void submitScore( JSCall call ) {
        if ( GooglePlay.avaliable() ) {
            String leaderboardId = call.getString( "leaderboardid", "" );
            int score = call.getInt( "score", 0 );
            // Missing arguments fall back to an empty leaderboard id and a score of 0.
            Games.Leaderboards.submitScore( GooglePlay.getClient(), leaderboardId, score );
        }
    }
	
    public static void showLeaderboard( JSCall call, Activity activity ) {
        if ( GooglePlay.avaliable() ) {
            String leaderboardId = call.getString( "leaderboardid", "" );
            activity.startActivityForResult( Games.Leaderboards.getLeaderboardIntent( GooglePlay.getClient(), leaderboardId ), requestCtr++ );
        }
    }
}
