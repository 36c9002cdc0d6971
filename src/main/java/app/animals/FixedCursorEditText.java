/*
 * The search field. A plain EditText puts the cursor before text that is set in code, so after a
 * rebuild the restored query would be typed into at its start; this one keeps the cursor at the
 * end, where the next letter goes.
 */
package app.animals;

import android.content.Context;
import android.widget.EditText;

public class FixedCursorEditText extends EditText {

    public FixedCursorEditText(Context context) { super(context); }

    @Override public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        setSelection(length());
    }
}
