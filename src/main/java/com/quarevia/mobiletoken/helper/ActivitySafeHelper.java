/*
 * Holds a deprecated static entry point that accepts a Context and returns without acting.
 */
package com.quarevia.mobiletoken.helper;

import android.content.Context;

@Deprecated
public class ActivitySafeHelper {

    public static void checkActivitySafe(Context context){
    }

}
