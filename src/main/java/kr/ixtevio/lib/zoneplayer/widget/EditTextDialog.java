/*
 * Shows a number-only text field in an alert dialog. The caller's id travels in the arguments and
 * comes back to the listener with the typed text when OK is pressed.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;

/**
 * Asks for a number (the skip time in seconds).
 */
public class EditTextDialog extends DialogFragment {

    private EditTextDialogListener listener;

    /**
     * The id sits in the arguments Bundle so it can be read back in the click handler. The
     * listener is only a field and is not part of the arguments.
     */
    public static EditTextDialog getInstance(int id, EditTextDialogListener listener) {
        EditTextDialog dialog = new EditTextDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(requireContext());
        input.setId(android.R.id.edit);
        // A plain number input type has no sign or decimal flag, so only digits can be typed. The
        // field can still be left empty.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(R.string.seconds);
        return new AlertDialog.Builder(requireContext())
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (listener != null) {
                            // The raw text is passed on, possibly empty; the listener must parse
                            // it and handle "".
                            listener.onDialog(requireArguments().getInt("id"), input.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
