package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Fabric's Fabric (not rebuilt): with keeps the kits it was given in the public
 * static list kits, oldest first, so a test can read them back.
 */
public class Fabric {

    public static final List<Kit> kits = new CopyOnWriteArrayList<Kit>();

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    /**
     * Kits are only recorded here, not started as Fabric does.
     */
    public static Fabric with(Context context, Kit... kitsToStart) {
        kits.addAll(Arrays.asList(kitsToStart));
        return INSTANCE;
    }
}
