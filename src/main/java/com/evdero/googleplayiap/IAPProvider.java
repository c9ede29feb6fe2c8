/*
 * Bridges game JSCalls to Google Play's in-app billing service over a bound AIDL connection,
 * passing version 3 of the billing interface on each call. The static methods forward to one
 * shared IAB instance and do nothing while it is null. initialize creates that instance, which
 * binds the service and answers the init call later from the connection callbacks. Those callbacks
 * and onDestroy set it back to null on failure or teardown. Product queries, purchase lists and
 * consumption run their billing calls on AsyncTask background threads and answer on the UI thread,
 * while buyProduct waits for onActivityResult, matched by request code. Owned products are also
 * recorded in SharedPreferences, so hasProduct can answer without the service.
 */
package com.evdero.googleplayiap;

import com.evdero.shared.JSCall;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPProvider {

    /**
     * Null until initialize runs, and null again after a failed bind check, a disconnect or
     * onDestroy; every forwarding method checks it, so a call made while it is null is dropped
     * without its JSCall being answered.
     */
    private static IAB iab;
    
    /**
     * Answers whether billing was initialized; the store is reached through initialize alone.
     */
    public static void configure(final JSCall call, final Activity activity) {
        // This is true as soon as initialize has run, even before the service has connected.
        call.done( "result", iab != null );
    }

    public static void initialize(final JSCall call, final Activity activity) {
        // A second initialize while an instance exists neither rebinds nor answers its call.
        if ( iab == null ) {
            iab = new IAB( call, activity );
        }
    }
    
    /**
     * Unbinds the service connection, then clears the instance so later forwards do nothing.
     */
    public static void onDestroy() {
        if ( iab != null ) {
            iab.onDestroy();
            iab = null;
        }
    }
    
    public static void requestProductData(final JSCall call) {
        if ( iab != null ) {
            iab.requestProductData( call );
        }
    }
    
    public static void getPurchases( final JSCall call ) {
        if ( iab != null ) {
            iab.getPurchases( call );
        }
    }
    
    public static void buyProduct( final JSCall call ) {
        if ( iab != null ) {
            iab.buyProduct( call );
        }
    }
    
    /**
     * The host activity must pass its results here, because a buy result reaches its waiting
     * JSCall only through this path.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( iab != null ) {
            iab.onActivityResult( requestCode, resultCode, data );
        }
    }
    
    public static void hasProduct( final JSCall call ) {
        if ( iab != null ) {
            iab.hasProduct( call );
        }
    }
    
    public static void consumeProduct( final JSCall call ) {
        if ( iab != null ) {
            iab.consumeProduct( call );
        }
    }

    /**
     * Owns the service binding, the billing calls and the preference store for one initialize;
     * buyRequests and buyRequestCode are static and so are shared by every instance.
     */
    private static class IAB {
    public static final int BILLING_RESPONSE_RESULT_OK = 0; // Success
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned

    /**
     * Every billing query in this class uses the in-app item type.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Next request code to hand out; each purchase takes the current value and advances it, so
     * each pending buy gets its own key in buyRequests.
     */
    private static int buyRequestCode = 12894;
    /**
     * Pending buy calls keyed by request code; onActivityResult looks up each result by its code.
     */
    private static HashMap <Integer, JSCall> buyRequests = new HashMap<Integer, JSCall>();

    /**
     * Set only once the service connects; the billing methods dereference it, so they rely on the
     * connection having completed.
     */
    private IInAppBillingService iab = null;
    private Activity activity;
    private ServiceConnection iabServiceConnection = null;
    /**
     * Set at the end of onServiceConnected on every path, success or failure.
     */
    private boolean firedInitializeCallback = false;

    /**
     * Holds one boolean owned flag per product id, in a preferences file named after the package.
     */
    private SharedPreferences preferences = null;

    public IAB( final JSCall call, Activity activity ) {
        this.activity = activity;
        
        iabServiceConnection = new ServiceConnection() {

        @Override
            public void onServiceDisconnected(ComponentName name) {
            if ( !firedInitializeCallback ) {
                call.done( "result", "disconnected" ); // only give the result of disconnected in case we never got the connected answer. (otherwise we'd possibly disconnect after having said the state was enabled
            }
            // Any disconnect drops the shared instance, so later calls are ignored until
            // initialize runs again.
            IAPProvider.iab = null;
        }

        @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy; from here on, the billing methods can call
            // through iab.
            iab = IInAppBillingService.Stub.asInterface( service );
            String packageName = IAB.this.activity.getPackageName();
            try {
                    // Only code 0 counts as enabled. Any other code answers not_enabled with the
                    // code and drops the instance; for example, a 3 answers with the message
                    // "result code: 3".
                    int result = iab.isBillingSupported( 3, packageName, ITEM_TYPE_INAPP );
                    if ( result == BILLING_RESPONSE_RESULT_OK ) {
                        call.done( "result", "enabled" );
                } else {
                        call.done( "result", "not_enabled", "message", "result code: " + result );
                        IAPProvider.iab = null;
                }
            } catch ( RemoteException e ) {  
                    call.done( "result", "failed", "message", e.getMessage() );
                    IAPProvider.iab = null;
            }
                firedInitializeCallback = true;
        }
        };
    
        // Binds the billing service by its action, limited to the com.android.vending package; the
        // init call is answered later from the connection callbacks, not here.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        activity.bindService( intent, iabServiceConnection, Context.BIND_AUTO_CREATE );
        
        // load preferences
        preferences = activity.getSharedPreferences(  activity.getPackageName(), 0);
    }

    // permanently stores the owned state in the preferences.
    private void setOwnership( String productid, boolean owned ) {
        // apply updates the in-memory value at once and writes to disk in the background, so
        // hasProduct sees the new flag right away.
        preferences.edit().putBoolean( productid, owned ).apply();
    }
    
    public void hasProduct( JSCall call ) {
        // Reads only the local flag, so it reflects ownership seen by an earlier buy,
        // ALREADY_OWNED reply or getPurchases; an unknown id gives false.
        String productid = call.getString( "productid", "");
        HashMap <String, Object> result = new HashMap<String, Object>();
        result.put( "result", preferences.getBoolean( productid, false ) );
        call.done( result );
    }
    
    public void requestProductData( final JSCall call ) {
        // Billing calls block, so the query runs on a background thread and every answer is posted
        // back to the UI thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                final ArrayList<String> productIds = new ArrayList<String>();

                // Collects ids from parameters product0 through product99 and skips any that are
                // absent. If only product0 and product2 are set, the list holds those two ids in
                // that order.
                for ( int i = 0 ; i != 100 ; ++i ) {
                    final String productStr = "product" + i;
                    String product = call.getString( productStr, "-missing-" );
                    // An absent parameter yields the sentinel default, and a value equal to the
                    // sentinel in any letter case is also treated as absent.
                    if ( product == null || "-missing-".equalsIgnoreCase( product ) ) {
                        continue;
                    }
                    
                    productIds.add( product );
                }

                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList( "ITEM_ID_LIST", productIds );
                
                final Bundle skuDetails;
                
                try {
                    // Requests details for the collected ids as in-app items; an empty list is
                    // still sent.
                    skuDetails = iab.getSkuDetails( 3, activity.getPackageName(), ITEM_TYPE_INAPP , querySkus );

                } catch ( final RemoteException e ) {
                    activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                call.done( "result", "exception: " + e.getMessage() );
                            }

                        });
                    return null;
                }
                
                activity.runOnUiThread( new Runnable() {

                        public void run() {
                            HashMap<String, Object> result = new HashMap<String, Object>();
                
                            // Only an OK code adds the items and count; any other code answers
                            // just result success.
                            if ( skuDetails.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK ) {
                                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                                int i = 0;

                                for ( String thisResponse : responseList) {
                                    // Each details JSON becomes flat keys item<i>.<field>; for
                                    // example, a first entry {"productId":"coins"} gives
                                    // item0.productId = coins.
                                    copyJsonProductInfo( result, thisResponse, i );
                                    ++i;

                                }

                                // count equals the number of entries that were copied.
                                result.put( "count", i );
                            }

                            result.put( "result", "success" );
                    
                            call.done( result );
                        }

                    });

                return null;
            }

        } .execute();
    }

    /**
     * Strings, booleans and integers keep their type, and any other value, such as a double or a
     * nested object, is stored as its toString text. JSON that fails to parse is logged and adds
     * no keys.
     */
    private void copyJsonProductInfo( HashMap <String, Object > store, String json, int i  ) {
            try {
                JSONObject object = new JSONObject( json );
                Iterator <?> keys = object.keys();

                while ( keys.hasNext()) {
                    String key = (String)keys.next();
                    Object value = object.get(key);
                    if ( value instanceof String || value instanceof Boolean || value instanceof Integer ) {
                        store.put( "item" + i + "." + key, value );
                    } else {
                        store.put( "item" + i + "." + key, value.toString() );
                    }
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
    }

    /**
     * Runs on the caller's thread and makes the billing call directly. It answers failure at once
     * for a null bundle, a remote error, a listed error code or a missing buy intent; otherwise it
     * answers later through onActivityResult.
     */
    public void buyProduct( final JSCall call ) {
        String productid = call.getString( "productid", "");

        final Bundle buyIntentBundle;
        try {
            // The last argument is an empty developer payload.
            buyIntentBundle = iab.getBuyIntent( 3, activity.getPackageName(), productid, ITEM_TYPE_INAPP, "");
            if ( buyIntentBundle == null ) {
                call.done( "result", "failure", "message", "could not create buy intent" );
                return;
            }
        } catch ( final RemoteException e ) {
            call.done( "result", "failure", "message", e.toString() );
            return;
        }

        Object response = buyIntentBundle.get("RESPONSE_CODE");
            
            // Codes that are not listed, such as 0, 1 or 8, fall through to the buy intent, and so
            // does a missing or non-integer code.
            if ( response != null && response instanceof Integer ) {
                int responseCode = (Integer)response;
                switch ( responseCode ) {
                case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                    call.done( "result", "failure", "message", "got BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE" );
                    return;
                case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                    call.done( "result", "failure", "message", "got BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE" );
                    return;
                case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                    call.done( "result", "failure", "message", "got BILLING_RESPONSE_RESULT_DEVELOPER_ERROR" );
                    return;
                case BILLING_RESPONSE_RESULT_ERROR:
                    call.done( "result", "failure", "message", "got BILLING_RESPONSE_RESULT_ERROR" );
                    return;
                case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                    setOwnership( productid, true ); // if we got this result it means we already own the item and should set the ownership.
                    call.done( "result", "failure", "message", "got BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNEDR");
                    return;
                }
            }

        PendingIntent pendingIntent = buyIntentBundle.getParcelable( "BUY_INTENT" );
        if ( pendingIntent != null ) {
                try {
                    // The call is stored under its code before the flow starts, so the result can
                    // find it; the next buy gets this code plus one.
                    int requestCode = buyRequestCode++;
                    buyRequests.put( requestCode, call );
                    // The purchase flow's result comes back to the activity's onActivityResult
                    // with this request code.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                } catch ( IntentSender.SendIntentException e ) {
                    call.done( "result", "failure", "message", e.toString() );
                }
            } else {
                call.done( "result", "failure", "message", "could not get BUY_INTENT from buyIntentBundle (null returned)." );
            }
        
    }

    /**
     * Request codes not found in buyRequests are ignored, and a missing RESPONSE_CODE extra reads
     * as 0.
     */
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        JSCall call = buyRequests.get( requestCode );
        if ( call != null ) {

            int purchaseResponseCode = data.getIntExtra( "RESPONSE_CODE", 0 );
            String purchaseJsonString = data.getStringExtra( "INAPP_PURCHASE_DATA"  );
            String purchaseDataSignature = data.getStringExtra( "INAPP_DATA_SIGNATURE" );
            // Success depends on the activity result code alone, where RESULT_OK is -1; the
            // purchase response code is passed through as responseCode. A cancelled flow returns 0
            // and answers "the result code was #0. expected #-1".
            if ( responseCode == Activity.RESULT_OK ) {
                HashMap <String, Object> result = new HashMap <String, Object>();

                copyJsonProductInfo( result, purchaseJsonString, 0 );
                result.put( "responseCode", purchaseResponseCode );
                result.put( "signature", purchaseDataSignature );
                result.put( "count", 1 );
                result.put( "result", "success" );
                result.put( "message", "" );

                // The product id is taken from the purchase JSON as copied under item0, so
                // ownership is stored under that id.
                String productId = (String)result.get( "item0.productId" );
                setOwnership( productId, true );
                
                call.done( result );
            } else {
                call.done( "result", "failure", "message", "the result code was #" + responseCode + ". expected #-1" ); // RESULT_OK
            }
        }
    }
    
    /**
     * Like requestProductData, this blocks off the UI thread and answers on it.
     */
    public void getPurchases( final JSCall call ) {
        new AsyncTask<Void, Void, Void>() {
                
                @Override
                protected Void doInBackground(Void... params) {
                    final Bundle ownedItems;
                    
                    // With a null continuation token, only the first page of owned items is
                    // requested.
                    final String nextPageToken = null;

                    try {
                        ownedItems = iab.getPurchases( 3, activity.getPackageName(), ITEM_TYPE_INAPP, nextPageToken );
                    } catch ( final RemoteException e ) {
                        activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    call.done( "result", "exception: " + e.getMessage() );
                                }

                            });
                        return null;
                    }
                    
                    activity.runOnUiThread( new Runnable() {

                            public void run() {
                                HashMap<String, Object> result = new HashMap<String, Object>();
                    
                                int responseCode = ownedItems.getInt("RESPONSE_CODE");
                                if ( responseCode == BILLING_RESPONSE_RESULT_OK ) {
                                    ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                    ArrayList<String> purchaseJsonList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                    ArrayList<String> signatureList  = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                                    // The three lists are read in parallel by index, and count is
                                    // the size of the purchase data list.
                                    result.put( "count", purchaseJsonList.size() );

                                    for ( int i = 0; i < purchaseJsonList.size(); ++i ) {

                                        String purchaseJson = purchaseJsonList.get( i );
                                        String purchaseDataSignature = signatureList.get( i );
                                        String purchaseItem = dataList.get( i );

                                        copyJsonProductInfo( result, purchaseJson, i );

                                        result.put( "item" + i + ".signature", purchaseDataSignature );
                                        // Overwrites any item<i>.productId copied from the JSON
                                        // with the id from INAPP_PURCHASE_ITEM_LIST.
                                        result.put( "item" + i + ".productId", purchaseItem );

                                        // Marks each listed product as owned; products that are no
                                        // longer listed keep any earlier true flag.
                                        setOwnership( purchaseItem, true );
                                    }
                                }

                                // A non-OK response still answers success, but with no count or
                                // items.
                                result.put( "result", "success" );
                            
                                call.done( result );
                            }
                        });
                    
                    return null;
                }
                
            } .execute();
    }

    public void consumeProduct( final JSCall call ) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                final int responseCode;
                try {
                    // Consumes by the purchasetoken parameter; the local owned flag is left as it
                    // is.
                    responseCode = iab.consumePurchase( 3, activity.getPackageName(), call.getString( "purchasetoken", "" ) );
                } catch (final RemoteException e) {
                    activity.runOnUiThread( new Runnable() {
                            public void run() {
                                call.done( "result", "failure", "message", e.getMessage() );
                            }
                        });
                    return null;
                }
                
                activity.runOnUiThread( new Runnable() {
                        public void run() {
                            // Code 0 answers success; for example, code 8 answers failure with
                            // "got error responsecode #8".
                            if ( responseCode == BILLING_RESPONSE_RESULT_OK ) {
                                call.done( "result", "success" );
                            } else {
                                call.done( "result", "failure", "message", "got error responsecode #" + responseCode );
                            }
                        }
                    });
                return null;
            }
            
        } .execute();
    }
    
    public void onDestroy() {
        // Unbinding does not trigger onServiceDisconnected, so no JSCall is answered here.
        activity.unbindService( iabServiceConnection );
        
    }

    }
}
