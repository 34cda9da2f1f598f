// Plain stand-in for a third-party SDK's obfuscated class com.a.a.b, called when the app clears its
// caches: it does nothing but let the app's call run.
package com.a.a;

import android.content.Context;

public class b {

    public static void c(Context context) {
    }
}
