/*
 * Callback for a subtitle language being picked, with its list position and name.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

public interface SubtitlesLangSelectListener {
    void onSelectSubtitlesLang(int position, String item);
}
