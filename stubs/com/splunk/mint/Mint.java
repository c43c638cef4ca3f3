// Stand-in for the Mint crash-reporting library, which no package registry serves: only the members
// this app calls. It keeps the key and reports nothing anywhere.
package com.splunk.mint;

import android.content.Context;

public final class Mint {

    private static String apiKey;

    private Mint() {
    }

    public static void initAndStartSession(Context context, String key) {
        apiKey = key;
    }
}
