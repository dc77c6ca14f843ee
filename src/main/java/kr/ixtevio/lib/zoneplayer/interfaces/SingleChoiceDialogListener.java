/*
 * Callback for a single-choice dialog: the button, and the selected item.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

public interface SingleChoiceDialogListener {
    void onDialog(int which, int selectedItem);
}
