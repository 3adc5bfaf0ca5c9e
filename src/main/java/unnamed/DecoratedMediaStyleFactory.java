/*
 * Creates a new Notification.DecoratedMediaCustomViewStyle, a style available from API level 24.
 */
package unnamed;

import android.app.Notification;

public abstract class DecoratedMediaStyleFactory {
    public static Notification.DecoratedMediaCustomViewStyle newDecoratedMediaCustomViewStyle() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }
}
