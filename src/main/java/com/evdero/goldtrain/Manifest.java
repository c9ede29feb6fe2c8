/*
 * Holds one permission name as a nested string constant.
 */
package com.evdero.goldtrain;

public final class Manifest
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE="com.evdero.goldtrain.permission.C2D_MESSAGE";
    }
}
