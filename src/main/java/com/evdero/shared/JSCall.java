/*
 * Carries a named method and its argument map from the script side, with typed getters, and sends
 * results back through an optional Callback. Each getter returns its default when the key is
 * absent or holds another type, while getFloat and getLong also convert some numeric types. done
 * either forwards a ready map or builds one from alternating keys and values; with no handler,
 * both do nothing.
 */
package com.evdero.shared;

import java.util.HashMap;

public class JSCall {
    private final HashMap<String, Object> args;
    private final Callback callbackHandler;
    public final String method;

    public JSCall( final String method, final HashMap<String, Object> args,  Callback callbackHandler ) {
        this.method  = method;
        this.args = args;
        this.callbackHandler = callbackHandler;
    }

    public String getString(final String key, final String defaultvalue) {
        Object get = args.get( key );
        if ( get != null && get instanceof String ) {
            return (String)get;
        }
        return defaultvalue;
    }

    public boolean getBool( final String key, final boolean defaultvalue ) {
        Object get = args.get( key );
        if ( get != null && get instanceof Boolean ) {
            return (Boolean)get;
        }
        return defaultvalue;
    }

    /**
     * Float, Integer and Double are all accepted: Integer 3 gives 3.0f and Double 2.5 gives 2.5f.
     */
    public float getFloat( final String key, final float defaultvalue ) {
        Object get = args.get( key );
        if ( get != null && get instanceof Float ) {
            return (Float)get;
        } else if ( get != null && get instanceof Integer ) {
            return (Integer)get;
        } else if ( get != null && get instanceof Double ) {
            return (float)((Double)get).doubleValue();
        }
        return defaultvalue;
    }

    /**
     * Only an exact Integer is read; a Long or Double gives the default.
     */
    public int getInt( final String key, final int defaultvalue ) {
        Object get = args.get( key );
        if ( get != null && get instanceof Integer ) {
            return (Integer)get;
        }
        return defaultvalue;
    }

    public long getLong( final String key, final long defaultvalue ) {
        Object get = args.get( key );
        // instanceof is false for null, so no separate null check is needed; a Double such as 4.0
        // still gives the default.
        if ( get instanceof Integer || get instanceof Long ) {
            return ((Number)get).longValue();
        }
        return defaultvalue;
    }

    public void done( HashMap<String, Object> returndata ) {
        // this should be a javascript callback.
        if ( this.callbackHandler != null ) {
            this.callbackHandler.Callback( returndata );
        }
    }

    public void done( Object ... keyandvalue ) {
        // this should be a javascript callback.
        final Callback callbackHandler = this.callbackHandler;
        if ( callbackHandler != null ) {
            HashMap<String, Object> values = new HashMap<String, Object>();
            // keyandvalue must have even length with a String at each even index; done("result",
            // "connected") sends {result=connected}, and a repeated key keeps its last value.
            for ( int i= 0; i < keyandvalue.length; i += 2 ) {
                values.put( (String)keyandvalue[i], keyandvalue[i + 1] );
            }
            callbackHandler.Callback( values );
        }
    }

    @Override
    public String toString() {
        return this.args.toString();
    }
    
    public static interface Callback {
        void Callback( HashMap<String, Object> results  );
    }
}
