// Plain stand-in for the third-party analytics SDK (its obfuscated class com.a.a.b): it does
// nothing but let the app's call run.
package com.a.a;

import android.content.Context;

public class b {

    public static void c(Context context) {
    }
}
