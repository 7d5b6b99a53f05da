// Stand-in for Fabric (vendor service not to be had here): keeps the kits it was started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static List<Kit> kits;

    /**
     * Unlike Fabric's with(), which returns its instance, this starts no kit and returns nothing.
     */
    public static void with(Context context, Kit... started) {
        kits = Arrays.asList(started);
    }
}
