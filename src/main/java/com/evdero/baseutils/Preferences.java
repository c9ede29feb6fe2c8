/*
 * Stores and reads typed values in the activity's private SharedPreferences, keyed by each
 * JSCall's "key" argument. Setters commit each write at once and send no reply; getters reply with
 * the value as "result" plus "keyFound". init rewrites stored Integer values as longs so getLong
 * can read them, which matters before any long reads.
 */
package com.evdero.baseutils;

import com.evdero.shared.JSCall;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Preferences {
    private static final String name = "preferences";
    
    public static void setBool( final JSCall call, final Activity activity ) {
        String key = call.getString( "key", "");
        // commit writes synchronously; a call with no "key" argument uses the empty string as its
        // key.
        activity.getPreferences( Context.MODE_PRIVATE).edit().putBoolean( key, call.getBool( "value", false ) ).commit();
    }

    /**
     * Whole numbers are kept as longs; any still stored as ints are rewritten as longs, so that
     * getLong reads them.
     */
    public static void init( final Activity activity ) {
        // All rewrites share one editor and are committed together once the loop ends.
        SharedPreferences preferences = activity.getPreferences( Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = preferences.edit();
        for ( Map.Entry<String, ?> entry : preferences.getAll().entrySet() ) {
            if ( entry.getValue() instanceof Integer ) {
                editor.putLong( entry.getKey(), (Integer)entry.getValue() );
            }
        }
        editor.commit();
    }

    public static void setLong( final JSCall call, final Activity activity ) {
    String key = call.getString( "key", "");
    // JSCall.getLong accepts Integer or Long arguments; anything else stores 0.
    activity.getPreferences( Context.MODE_PRIVATE).edit().putLong( key, call.getLong( "value", 0 ) ).commit();
    }

    public static void setFloat( final JSCall call, final Activity activity ) {
    String key = call.getString( "key", "");
    activity.getPreferences( Context.MODE_PRIVATE).edit().putFloat( key, call.getFloat( "value", 0f ) ).commit();
    }

    public static void setString( final JSCall call, final Activity activity ) {
    String key = call.getString( "key", "");
    activity.getPreferences( Context.MODE_PRIVATE).edit().putString( key, call.getString( "value", "") ).commit();
    }

    public static void getBool( final JSCall call, final Activity activity ) {
        HashMap <String , Object > values = new HashMap<String, Object>();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String key = call.getString("key", "");
        // An absent key yields false here, so keyFound is what tells an absent key from a stored
        // false.
        values.put( "result", preferences.getBoolean( key, false ) );
        values.put( "keyFound", preferences.contains( key ) );
        call.done( values );
        
    }

    public static void getLong( final JSCall call, final Activity activity ) {
    HashMap <String , Object > values = new HashMap<String, Object>();
    SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
    String key = call.getString("key", "");
    // For an absent key the reply is result 0 with keyFound false.
    values.put( "result", preferences.getLong( key, 0 ) );
    values.put( "keyFound", preferences.contains( key ) );
    call.done( values );
    }

    public static void getFloat( final JSCall call, final Activity activity ) {
        HashMap <String , Object > values = new HashMap<String, Object>();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String key = call.getString("key", "");
        values.put( "result", preferences.getFloat( key, 0f ) );
        values.put( "keyFound", preferences.contains( key ) );
        call.done( values );
    }

    public static void getString( final JSCall call, final Activity activity ) {
        HashMap <String , Object > values = new HashMap<String, Object>();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String key = call.getString("key", "");
        // getStringSafe is used instead of preferences.getString, so a value stored as another
        // type, say the long 5, comes back as "5" rather than failing.
        values.put( "result", getStringSafe( key, preferences ) );
        values.put( "keyFound", preferences.contains( key ) );
        call.done( values );
    }

    public static void remove( final JSCall call, final Activity activity ) {
        String key = call.getString( "key", "");
        activity.getPreferences( Context.MODE_PRIVATE).edit().remove( key ).commit();
    }
    
    /**
     * Scans every stored entry for the key and returns the empty string when none matches.
     */
    private static String getStringSafe( String key, SharedPreferences preferences ) {
        try {
            Map<String, ?> all = preferences.getAll();
            Iterator<?> keys = all.entrySet().iterator();
            
            while ( keys.hasNext() ) {
                Map.Entry<String, ?> elem = (Map.Entry<String, ?>)keys.next();

                if ( elem.getKey().equals( key ) ) {
                    final Object value = elem.getValue();
                    if ( value instanceof String ) {
                        return ((String)value);
                    } else {
                        Log.w( "Preferences", "Asking for String, but stored was: " + value.getClass() );
                        // Non-string values are returned as their toString text, with a warning
                        // naming their class.
                        return value.toString();
                    }
                }
            }
        } catch ( Exception e ) {
            // Any exception during the scan is printed and the method falls through to the empty
            // string.
            e.printStackTrace();
        }
        return "";
    }
}
