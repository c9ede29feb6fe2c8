/*
 * Wraps one shared Google Play Games connection that script calls start and query. initialize
 * checks that Play services are present, builds the single GoogleClient, starts connecting and
 * replies "connecting"; the same JSCall later gets "connected" from onConnected. The host activity
 * must forward onActivityResult here so sign-in results reach the client, which reconnects on
 * success or shows an error dialog. avaliable and getClient expose the connection only once it is
 * connected, so other classes can gate their game calls on it. onStart and onStop do nothing.
 */
package com.evdero.baseutils;

import com.evdero.shared.JSCall;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GooglePlay {
    /**
     * Set at most once, by initialize, and never cleared, so every later initialize call replies
     * "alreadyinitialized".
     */
    private static GoogleClient client;
    /**
     * The same code is passed to startResolutionForResult and checked in both onActivityResult
     * methods, so sign-in results are only recognised if these stay equal.
     */
    private static int requestCodeSignIn = 2124;

    public static void initialize(final JSCall call, Activity activity) {
        if ( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS ) {
            if ( client == null ) {
                client = new GoogleClient( call, activity );
                // connect returns at once; the outcome arrives later through onConnected or
                // onConnectionFailed on the client.
                client.client.connect();
                call.done( "result", "connecting" );
            } else {
                call.done( "result", "alreadyinitialized" );
            }
        } else {
            call.done( "result", "notavaliable" );
        }
    }

    /**
     * Returns false before initialize (and logs it), and also while the connection is still
     * pending or has failed.
     */
    public static boolean avaliable() {
        if ( client == null ) {
            Log.e( "Wrapper", "Please ensure you call Host.GooglePlay.Initialize() before you call any Google Play related methods." );
            return false;
        }
        return client.client != null && client.client.isConnected();
    }
    
    /**
     * Gives null unless the connection is up, so callers must check avaliable first or handle
     * null.
     */
    public static GoogleApiClient getClient() {
        if ( client == null ) {
            return null;
        }
        if ( client.client != null && client.client.isConnected() ) {
            return client.client;
        }
        return null;
    }

    public static void onStart() {
    }

    public static void onStop() {
    }

    /**
     * Results with any other request code are ignored here.
     */
    public static void onActivityResult(int requestCode, int result, Intent intent) {
        if ( requestCode == requestCodeSignIn ) {
            if ( client != null ) {
                client.onActivityResult( requestCode, result, intent );
            }
            return;
        }
    }

    private static class GoogleClient implements GoogleApiClient.ConnectionCallbacks,
                                                 GoogleApiClient.OnConnectionFailedListener
    {
        /**
         * Keeps a second resolution from starting while one is in progress; it is cleared when the
         * sign-in result arrives or when no resolution screen is left open.
         */
        private boolean resolvingConnectionFailure = false;
        private GoogleApiClient client;
        private JSCall call;
        private Activity activity;

        public GoogleClient( JSCall call, Activity activity ) {
            this.call = call;
            this.activity = activity;
            // Registers this object for both connection callbacks and asks for the games scope;
            // connecting is left to the caller.
            client = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addScope(Games.SCOPE_GAMES)
                .build();
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            Log.i("Wrapper", "GPS onConnected" );
            // Goes to the JSCall given to initialize, so that caller gets a second callback after
            // "connecting".
            call.done( "result", "connected" );
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.i("Wrapper", "GPS onConnectionSuspended" );
        }

        public void onActivityResult(int requestCode, int result,
                                     Intent intent) {
            Log.i("Wrapper", "GPS onActivityResult(" + requestCode + ", " + result + ")" );
            if ( requestCode == requestCodeSignIn ) {
                // Cleared first so that any later connection failure can start a new resolution.
                resolvingConnectionFailure = false;
                Dialog dialog;
                if ( result == Activity.RESULT_OK ) {
                    // client was shown and user signed in (or was already signed in) without error. try again to connect.
                    client.connect();
                } else if ( result == 10002 ) { // sign in failed
                    dialog = makeSimpleDialog( activity, activity.getString( R.string.sign_in_failed ) );
                    dialog.show();
                } else if ( result == 10004 ) { // app misconfigured
                    dialog = makeSimpleDialog( activity, activity.getString( R.string.app_misconfigured ) );
                    dialog.show();
                } else if ( result == 10003 ) { // license check failed
                    dialog = makeSimpleDialog( activity, activity.getString( R.string.license_failed ) );
                    dialog.show();
                } else {
                    // For other results, the current Play services status picks the library's
                    // standard dialog; requestCode is passed so that dialog's own result also
                    // comes back as a sign-in result.
                    final int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( activity );
                    dialog = GoogleApiAvailability.getInstance().getErrorDialog( activity, googlePlayServicesAvailable, requestCode, null );
                    // getErrorDialog gives null for statuses it has no dialog for.
                    if ( dialog == null ) {
                        Log.e( "Wrapper", "No standard error dialog available. Making fallback dialog." );
                        dialog = makeSimpleDialog( activity, activity.getString( R.string.sign_in_failed ) );
                    }
                    dialog.show();
                }
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.i("Wrapper","GPS Failed: Result: " + result.hasResolution() + " - ..." );
            // Failures reported while a resolution is already running are dropped.
            if ( !resolvingConnectionFailure ) {
                resolvingConnectionFailure = true;
                if ( result.hasResolution() ) {
                    try {
                        // Opens the resolution screen; its result returns through
                        // GooglePlay.onActivityResult with requestCodeSignIn.
                        result.startResolutionForResult( activity, requestCodeSignIn );
                    } catch (IntentSender.SendIntentException e) {
                        // If the resolution intent cannot be sent, connect is tried again at once
                        // and the flag is cleared so the next failure is handled.
                        client.connect();
                        resolvingConnectionFailure = false;
                    }
                } else {
                    int errorCode = result.getErrorCode();

                    Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog( activity, errorCode, requestCodeSignIn );
                    if ( errorDialog != null ) {
                        errorDialog.show();
                    } else {
                        Dialog simpleDialog = makeSimpleDialog( activity, "Could not initialize google play game services" );
                        simpleDialog.show();
                    }
                    // Nothing is pending once the dialog is shown, so the flag is cleared straight
                    // away.
                    resolvingConnectionFailure = false;
                }
            }
        }

        /**
         * Builds a message dialog with one OK button that only dismisses it.
         */
        public static Dialog makeSimpleDialog( Activity activity, String text ) {
            return (new AlertDialog.Builder(activity)).setMessage( text )
                .setNeutralButton( android.R.string.ok, null).create();
        }
    }
}
