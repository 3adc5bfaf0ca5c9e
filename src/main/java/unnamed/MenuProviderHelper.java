/*
 * Supplies empty onCreateMenu and onPrepareMenu handlers that leave the menu unchanged.
 */
package unnamed;

import android.view.Menu;

import androidx.core.view.MenuProvider;

public abstract class MenuProviderHelper {
    public static void onCreateMenu(MenuProvider instance, Menu menu) {
    }

    public static void onPrepareMenu(MenuProvider instance, Menu menu) {
    }
}
