/*
 * Shows a non-cancelable alert chosen by an integer type. Each type maps to a message and to
 * either one button or two. The type, value and optional message travel in the arguments. The
 * listener is held in a field. Either button reports type, value and result (1 for the positive
 * button, 0 for the negative) through answer().
 */
package kr.ac.obrovik.player.widgets;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ac.obrovik.player.R;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;

/**
 * The app's dialogs, by type; the answer goes to onDialog(type, value, result), result 1 for OK.
 * A message given replaces the type's own text.
 */
public class CustomDialog extends DialogFragment {

    private BaseDialogListener listener;

    public static CustomDialog getInstance(int type, BaseDialogListener listener) {
        // -1 stands for "no value" in dialogs that carry none.
        return getInstance(type, -1, null, listener);
    }

    public static CustomDialog getInstance(int type, int value, BaseDialogListener listener) {
        return getInstance(type, value, null, listener);
    }

    public static CustomDialog getInstance(int type, int value, String message, BaseDialogListener listener) {
        CustomDialog dialog = new CustomDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("value", value);
        args.putString("message", message);
        dialog.setArguments(args);
        // Held only in the field, not in the arguments; answer() does nothing when it is null.
        dialog.listener = listener;
        // Not cancelable, so the dialog closes only through a button and always answers.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Types 13 and 28 share one text; any unlisted type shows the waiting text.
     */
    private static int messageOf(int type) {
        switch (type) {
            case 1: return R.string.dialog_message_network;
            case 13: case 28: return R.string.dialog_message_remove_all;
            case 14: return R.string.dialog_message_cancel_download;
            case 16: return R.string.dialog_message_delete_course;
            case 23: return R.string.dialog_message_no_download;
            case 25: return R.string.dialog_message_no_ext_sdcard;
            case 27: return R.string.dialog_message_stop_delete;
            case 29: return R.string.dialog_message_delete_download;
            case 31: return R.string.dialog_message_storage;
            case 32: return R.string.dialog_message_running;
            case 33: return R.string.dialog_message_no_network;
            case 34: return R.string.dialog_message_sdcard_removed;
            case 1001: return R.string.dialog_message_update;
            default: return R.string.dialog_message_waiting;
        }
    }

    /**
     * Types that only inform have one button.
     */
    private static boolean asks(int type) {
        // Listed types get a second, negative button. For example, 23 shows only OK, while 1001
        // shows Update and Close.
        switch (type) {
            case 1: case 13: case 14: case 16: case 27: case 28: case 29: case 33: case 1001:
                return true;
            default:
                return false;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int type = requireArguments().getInt("type");
        final int value = requireArguments().getInt("value");
        String message = requireArguments().getString("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(message != null ? message : getString(messageOf(type)))
                .setPositiveButton(type == 1001 ? R.string.update : R.string.ok, (dialog, which) -> answer(type, value, 1));
        if (asks(type)) {
            builder.setNegativeButton(type == 1001 ? R.string.close : R.string.cancel, (dialog, which) -> answer(type, value, 0));
        }
        return builder.create();
    }

    private void answer(int type, int value, int result) {
        if (listener != null) {
            listener.onDialog(type, value, result);
        }
    }
}
