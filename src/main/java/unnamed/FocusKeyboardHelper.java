/*
 * Shares one focus listener across several text fields so the keyboard hides only once focus has
 * left all of them, then focuses the first field and shows the keyboard.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.internal.ViewUtils;

import java.util.Arrays;

public abstract class FocusKeyboardHelper {
    public static void hideKeyboardOnFocusLoss(final EditText... etList) {
        // An empty argument list leaves all listeners untouched and avoids reading etList[0].
        if (etList.length == 0) {
            return;
        }

        // Hide the keyboard once none of the fields has focus
        View.OnFocusChangeListener focusChangeListener = (view, hasFocus) -> {
            if (Arrays.stream(etList).noneMatch(EditText::hasFocus)) {
                ViewUtils.hideKeyboard(view, false);
            }
        };

        for (EditText editText : etList) {
            editText.setOnFocusChangeListener(focusChangeListener);
        }

        View anchor = etList[0];

        // Deferred by 100 ms on the first field's message queue.
        anchor.postDelayed(() -> ViewUtils.requestFocusAndShowKeyboard(anchor, false), 100L);
    }
}
