/*
 * Builds the player's alert dialogs from a type code, with an optional detail number and an
 * optional message override stored in the arguments. messageOf picks the default text,
 * onCreateDialog picks the buttons for the type, and answer wraps each button so the listener gets
 * the same type and which plus a fixed result.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;

/**
 * The player's dialogs, by type. The answer goes to onDialog(type, which, result): 1 for OK; the
 * end dialog (3) gives -1 replay, 0 next and 2 close; the resume dialog (5) -1 from the start,
 * 1 continue and 0 close.
 */
public class PlayerDialog extends DialogFragment {

    private BaseDialogListener listener;

    public static PlayerDialog getInstance(int type, BaseDialogListener listener) {
        // When which is not given it is -1; it matters only for type 3 buttons and type 4 text.
        return getInstance(type, -1, null, listener);
    }

    public static PlayerDialog getInstance(int type, int which, BaseDialogListener listener) {
        return getInstance(type, which, null, listener);
    }

    public static PlayerDialog getInstance(int type, int which, String message, BaseDialogListener listener) {
        PlayerDialog dialog = new PlayerDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("which", which);
        args.putString("message", message);
        dialog.setArguments(args);
        dialog.listener = listener;
        // Not cancelable, so back or an outside tap cannot close the dialog without an answer.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Any type not listed, including 4 and 5, gets the generic error text unless a message is
     * passed in.
     */
    private static int messageOf(int type) {
        switch (type) {
            case 1: return R.string.dialog_message_network;
            case 2: return R.string.dialog_message_finish;
            case 3: return R.string.dialog_message_end_reached;
            case 7: return R.string.dialog_message_network_change;
            case 8: return R.string.dialog_message_update;
            case 12: return R.string.dialog_message_miracast_detect;
            case 21: return R.string.dialog_message_drm_error;
            case 26: return R.string.dialog_message_detect_capture;
            case 42: return R.string.dialog_message_overlay;
            case 43: return R.string.dialog_use_time_limit;
            case 9: return R.string.dialog_message_error_finish;
            default: return R.string.dialog_message_error;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int type = requireArguments().getInt("type");
        final int which = requireArguments().getInt("which");
        String message = requireArguments().getString("message");
        if (message == null) {
            // Type 4 appends the which number: which 404 gives the error text followed by "
            // (404)".
            message = getString(messageOf(type)) + (type == 4 ? " (" + which + ")" : "");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setMessage(message);
        switch (type) {
            case 3:
                builder.setNeutralButton(R.string.replay, answer(type, which, -1));
                // "Next" is offered only when which is 1.
                if (which == 1) {
                    builder.setPositiveButton(R.string.next, answer(type, which, 0));
                }
                builder.setNegativeButton(R.string.close, answer(type, which, 2));
                break;
            case 5:
                builder.setPositiveButton(R.string.play_continue, answer(type, which, 1));
                builder.setNeutralButton(R.string.play_from_start, answer(type, which, -1));
                builder.setNegativeButton(R.string.close, answer(type, which, 0));
                break;
            // These types ask a yes/no question. Type 8 labels its buttons update and later, and
            // the others use ok and cancel; the results are 1 and 0.
            case 1: case 2: case 7: case 8: case 42:
                builder.setPositiveButton(type == 8 ? R.string.update : R.string.ok, answer(type, which, 1));
                builder.setNegativeButton(type == 8 ? R.string.later : R.string.cancel, answer(type, which, 0));
                break;
            default:
                // Any other type gets a single OK button that reports 1.
                builder.setPositiveButton(R.string.ok, answer(type, which, 1));
        }
        return builder.create();
    }

    /**
     * The result is fixed per button when the dialog is built; the button index the framework
     * passes is ignored.
     */
    private DialogInterface.OnClickListener answer(final int type, final int which, final int result) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) {
                    listener.onDialog(type, which, result);
                }
            }
        };
    }
}
