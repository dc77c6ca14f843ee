package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * A dialog's answer: its type, the value it was shown with, and the result (1 = OK).
 */
public interface BaseDialogListener {
    void onDialog(int type, int value, int result);
}
