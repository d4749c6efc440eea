package com.zenvira.whitenoise.library.helpers;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;
import com.zenvira.library.Log;

import java.lang.reflect.Field;

/**
 * Helpers for the shared Picasso instance.
 */
public class PicassoHelper {

    public static final String TAG = "PicassoHelper";

    /**
     * Empties the memory cache of the Picasso singleton. Picasso keeps its cache in a package
     * field with no public clear, so it is reached by reflection.
     */
    public static void clearMemoryCache() {
        try {
            Field cacheField = Picasso.class.getDeclaredField("cache");
            cacheField.setAccessible(true);
            Cache cache = (Cache) cacheField.get(Picasso.get());
            cache.clear();
        } catch (Exception e) {
            Log.e(TAG, "Failed to clear Picasso memory cache: " + e.getMessage());
        }
    }
}
