/* Stand-in for the OAID SDK's loader (the real SDK cannot be had here). */
package com.bun.miitmdid.core;

import android.content.Context;

public final class JLibrary {
    static boolean loaded;

    private JLibrary() {
    }

    public static void InitEntry(Context context) {
        loaded = true;
    }
}
