/*
 * Builds a settings screen of switches. Each switch starts from its stored value and writes back
 * on change. The bind helper sets the state first and attaches the listener after, so filling the
 * screen writes nothing. Push is kept in the app's own preferences, and the other switches go
 * through ConfigurationManager. The storage and window-player switches also act on other
 * components at once.
 */
package kr.ac.obrovik.player.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kr.ac.obrovik.player.AppInterface.PreferenceKey;
import kr.ac.obrovik.player.BuildConfig;
import kr.ac.obrovik.player.MainActivity;
import kr.ac.obrovik.player.R;
import kr.ac.obrovik.player.interfaces.IBackPressedListener;
import kr.ac.obrovik.player.utils.PreferenceUtil;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

/**
 * The user's settings: push, the download notification, SD-card storage (offered only when a card
 * is there), the window player, streaming on mobile data, headset detection and the play-end
 * alert.
 */
public class SettingsFragment extends Fragment implements IBackPressedListener {

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        final PreferenceUtil preferences = PreferenceUtil.getInstance(getContext());
        bind(view, R.id.sw_push, preferences.getBoolean(PreferenceKey.USE_PUSH, false),
                (b, on) -> preferences.putBoolean(PreferenceKey.USE_PUSH, on));
        bind(view, R.id.sw_download_notification, ConfigurationManager.getUseDownloadNotification(getContext()),
                (b, on) -> ConfigurationManager.setUseDownloadNotification(getContext(), on));
        // The choice is stored and also applied to the running file manager, so new files use it
        // at once.
        bind(view, R.id.sw_ext_sdcard, ConfigurationManager.getUseExtSDCard(getContext()), (b, on) -> {
            ConfigurationManager.setUseExtSDCard(getContext(), on);
            ContentFileManager.getInstance(getContext()).setUseExtSDCard(on);
        });
        // Only hides the switch when no card is available; its stored value stays as it was.
        view.findViewById(R.id.sw_ext_sdcard).setVisibility(
                ContentFileManager.getInstance(getContext()).availExtSDCard() ? View.VISIBLE : View.GONE);
        bind(view, R.id.sw_window_player, ConfigurationManager.getWindowPlayer(getContext()), (b, on) -> {
            ConfigurationManager.setWindowPlayer(getContext(), on);
            // Turning it on starts the overlay service at once; turning it off only saves the
            // value.
            if (on) {
                ((MainActivity) requireActivity()).startOverlayWindowService(getContext());
            }
        });
        bind(view, R.id.sw_data_network, ConfigurationManager.getAllowDataNetwork(getContext()),
                (b, on) -> ConfigurationManager.setAllowDataNetwork(getContext(), on));
        bind(view, R.id.sw_headset, ConfigurationManager.getHeadsetDetect(getContext()),
                (b, on) -> ConfigurationManager.setHeadsetDetect(getContext(), on));
        bind(view, R.id.sw_play_end_alert, ConfigurationManager.getPlayEndAlert(getContext()),
                (b, on) -> ConfigurationManager.setPlayEndAlert(getContext(), on));
        ((TextView) view.findViewById(R.id.tv_version)).setText(getString(R.string.settings_version, BuildConfig.VERSION_NAME));
        return view;
    }

    private static void bind(View view, int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CompoundButton button = view.findViewById(id);
        // Checked before the listener is attached, so the initial value does not trigger a save.
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }

    @Override
    public void onBackPressed() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).switchFragment(MainActivity.ID_BOX_COURSE, null);
        }
    }
}
