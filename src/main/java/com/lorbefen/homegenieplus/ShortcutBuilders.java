/*
 * Holds one static factory for launcher ShortcutInfo builders; being abstract, the class itself
 * cannot be instantiated.
 */
package com.lorbefen.homegenieplus;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutBuilders {
    /**
     * Returns a new builder for a shortcut with the given id; call build() to obtain the
     * ShortcutInfo.
     */
    public static ShortcutInfo.Builder create(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
