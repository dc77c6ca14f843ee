/*
 * Shows a non-cancelable waiting dialog with a spinner and a fixed message.
 */
package kr.ac.obrovik.player.widgets;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ac.obrovik.player.R;

/**
 * "Please wait" while work runs.
 */
public class ProgressDialog extends DialogFragment {

    public static ProgressDialog getInstance(int type) {
        ProgressDialog dialog = new ProgressDialog();
        // Back and outside taps do not close it; the caller must dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.dialog_message_waiting)
                .setView(new ProgressBar(requireContext()))
                .create();
    }
}
