/*
 * Receives the text entered in a dialog, with its id.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

public interface EditTextDialogListener {
    void onDialog(int dialogId, String text);
}
