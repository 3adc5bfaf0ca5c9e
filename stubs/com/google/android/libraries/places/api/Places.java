// Stand-in for the Google Places SDK (com.google.android.libraries.places); the versions a
// registry serves lack initialize(Context, String). It only keeps the application context and
// the API key it is given.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places
{
    private static Context applicationContext;
    private static String apiKey;

    private Places()
    {
    }

    public static synchronized void initialize(Context context, String key)
    {
        applicationContext = context.getApplicationContext();
        apiKey = key;
    }
}
