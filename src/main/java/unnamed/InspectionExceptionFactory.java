/*
 * Creates the exception that InspectionCompanion throws when properties are read before
 * mapProperties has run; requires API 29.
 */
package unnamed;

import android.view.inspector.InspectionCompanion;

public abstract class InspectionExceptionFactory {
    public static InspectionCompanion.UninitializedPropertyMapException newUninitializedPropertyMapException() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }
}
