package com.squareup.picasso;

/**
 * The project's own helper, placed in Picasso's package to reach its package-private memory cache.
 */
public final class PicassoTools {

    private PicassoTools() {
    }

    /**
     * Empties Picasso's memory cache, so the next load of any URL goes to the network or disk.
     */
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
