/*
 * Holds a TextView and an optional TextClassifier override, and works out which classifier applies
 * to that view.
 */
package unnamed;

import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

import androidx.core.util.Preconditions;

public final class TextClassifierHelper {

    public TextClassifier textClassifier;
    public TextView textView;

    /**
     * Throws NullPointerException if textView is null.
     */
    public TextClassifierHelper(TextView textView) {
        this.textView = Preconditions.checkNotNull(textView);
    }

    /**
     * Returns the set classifier, else the system one, else TextClassifier.NO_OP; the system one
     * isn't stored, so each call asks the service again.
     */
    public TextClassifier getTextClassifier() {
        TextClassifier textClassifier =
                this.textClassifier;
        if (textClassifier == null) {
            final TextClassificationManager tcm =
                    textView.getContext().getSystemService(
                            TextClassificationManager.class);
            if (tcm != null) {
                return tcm.getTextClassifier();
            }
            return TextClassifier.NO_OP;
        }
        return textClassifier;
    }

    /**
     * Passing null reverts to the system lookup.
     */
    public void setTextClassifier(TextClassifier textClassifier) {
        this.textClassifier = textClassifier;
    }
}
