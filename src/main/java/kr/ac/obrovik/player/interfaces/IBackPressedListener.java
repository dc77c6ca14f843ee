package kr.ac.obrovik.player.interfaces;

/**
 * A screen that handles the Back key itself.
 */
public interface IBackPressedListener {
    void onBackPressed();
}
