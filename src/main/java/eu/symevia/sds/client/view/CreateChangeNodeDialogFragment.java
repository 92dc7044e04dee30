/*
 * Base for dialogs that ask for a node name in a text field and pass the entered name to a
 * subclass. A subclass implements onCreateDialog, and createNameDialog supplies the views and the
 * positive button action the rest of the class relies on. In onStart the field gets a filter that
 * rejects surrogate characters and a length limit, and the fragment registers itself as text
 * watcher. After that, each edit re-runs the name checks that enable or disable the positive
 * button and refreshes the remaining-characters counter. mNameView and mRemainingCharsView must be
 * set before onStart runs, because onStart uses them directly.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.util.ValidationUtils;

public abstract class CreateChangeNodeDialogFragment extends DialogFragment implements TextWatcher {

    /**
     * Limit for both the length filter and the counter: with 40 characters entered, the counter
     * shows 110.
     */
    private static final int MAXIMUM_LENGTH = 150;

    protected EditText mNameView;
    protected TextView mRemainingCharsView;
    protected Button mPositiveButton;

    public CreateChangeNodeDialogFragment() {}

    @Override
    @NonNull
    public abstract Dialog onCreateDialog(Bundle savedInstanceState);

    /**
     * Builds the dialog of a subclass: its title, the name field prefilled with name (may be null)
     * and a positive button that hands the entered name to onNameEntered.
     */
    protected Dialog createNameDialog(int titleResId, int positiveTextResId, String name) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_node_name, null);
        mNameView = (EditText) view.findViewById(R.id.view_node_name);
        mRemainingCharsView = (TextView) view.findViewById(R.id.view_remaining_chars);
        mNameView.setText(name);

        return new AlertDialog.Builder(getContext())
                .setTitle(titleResId)
                .setView(view)
                .setPositiveButton(positiveTextResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed as typed, without trimming; the checks only gate the
                        // button and do not alter the text.
                        onNameEntered(mNameView.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getDialog().cancel();
                    }
                })
                .create();
    }

    protected abstract void onNameEntered(String name);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        mNameView.setFilters(new InputFilter[]{new SmileyFilter(), new InputFilter.LengthFilter(MAXIMUM_LENGTH)});

        mNameView.addTextChangedListener(this);
        updateRemainingChars(mNameView.getText());
        // Looked up after super.onStart, which shows the dialog; the button may be null before
        // that, hence the null checks here and in checkName.
        mPositiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        if (mPositiveButton != null) {
            // Only emptiness is checked here. The full rules in checkName first run on the next
            // edit, so a prefilled name starting with a dot leaves the button enabled until then.
            mPositiveButton.setEnabled(true && mNameView.getText().length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Intentionally empty!!!
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Intentionally empty!!!
    }

    @Override
    public void afterTextChanged(Editable editable) {
        checkName(editable.toString());
        updateRemainingChars(editable.toString());
    }

    /**
     * The rules are tried in order and the first failing one decides. An empty name only disables
     * the button and sets no error text.
     */
    private void checkName(String newName) {
        if (mPositiveButton != null) {
            // Name cannot be empty
            if (newName.length() == 0) {
                mPositiveButton.setEnabled(false);
            }

            // Name cannot start with "."
            else if (newName.startsWith(".")) {
                mPositiveButton.setEnabled(false);
                mNameView.setError(getResources().getString(R.string.message_e_reserved_name));
            }

            // Name cannot be a reserved name.
            else if (ValidationUtils.checkIsNameReserved(newName)) {
                mPositiveButton.setEnabled(false);
                mNameView.setError(getResources().getString(R.string.message_e_reserved_name));
            }

            // Name cannot have forbidden characters
            else if (ValidationUtils.checkHasNameForbiddenSymbol(newName)) {
                mPositiveButton.setEnabled(false);
                mNameView.setError(getResources().
                        getString(R.string.message_e_special_character, "\\\\<>:\"|?*/"));
            }

            // Valid name
            else {
                mPositiveButton.setEnabled(true);
            }
        }
    }

    private void updateRemainingChars(CharSequence text) {
        mRemainingCharsView.setText(getResources().getString(R.string.message_i_remaining_characters,
                String.valueOf(MAXIMUM_LENGTH - text.length())));
    }

    /**
     * Returning an empty string discards the whole insertion, and returning null keeps it
     * unchanged. Characters outside the Basic Multilingual Plane, such as most emoji, arrive as
     * surrogate pairs, so pasting ab followed by one emoji drops all of it, not just the emoji.
     */
    private static class SmileyFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int index = start; index < end; index++ ) {
                int type = Character.getType(source.charAt(index));
                if (type == Character.SURROGATE) {
                    return "";
                }
            }
            return null;
        }

    }

}
