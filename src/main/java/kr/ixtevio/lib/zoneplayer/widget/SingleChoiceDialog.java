/*
 * Shows a single-choice list and reports the tapped index with the caller's id, then closes. The
 * items are either the titles of the sources passed to getInstance or a resource array chosen by
 * id.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.MrlData;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;

/**
 * A list with one choice: 0 the decoder, 1 the video quality (the given sources' titles),
 * 2 the rotation.
 */
public class SingleChoiceDialog extends DialogFragment {

    private SingleChoiceDialogListener listener;
    /**
     * Source titles built in getInstance are held here; they are not in the arguments Bundle.
     */
    private CharSequence[] items;

    public static SingleChoiceDialog getInstance(int id, int checked, SingleChoiceDialogListener listener) {
        return getInstance(id, checked, null, listener);
    }

    public static SingleChoiceDialog getInstance(int id, int checked, ArrayList<MrlData> mrls, SingleChoiceDialogListener listener) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("checked", checked);
        dialog.setArguments(args);
        dialog.listener = listener;
        if (mrls != null) {
            dialog.items = new CharSequence[mrls.size()];
            for (int i = 0; i < mrls.size(); i++) {
                // Titles keep the source order, so the index the listener receives is also an
                // index into that source list.
                dialog.items[i] = mrls.get(i).title;
            }
        }
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int id = requireArguments().getInt("id");
        if (items == null) {
            // Without sources, id 2 loads the rotation options and any other id loads the decoder
            // options.
            items = getResources().getTextArray(id == 2 ? R.array.rotation_option : R.array.decoder_option);
        }
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(items, requireArguments().getInt("checked"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (listener != null) {
                            listener.onDialog(id, which);
                        }
                        // A tap both reports the choice and closes the dialog, so no OK button is
                        // needed; Cancel closes it without a callback.
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
