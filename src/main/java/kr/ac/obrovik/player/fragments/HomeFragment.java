/*
 * Hosts a web page in a WebView with JavaScript and DOM storage on. Static methods steer whichever
 * instance currently has a live view through the static field current. Each new view loads an
 * explicit URL from its arguments if one was given, otherwise the state saved in MainActivity,
 * otherwise the home URL. onDestroyView saves the state there again. Links that are not http(s)
 * are parsed as intents and started, and the WebView is told not to load them.
 */
package kr.ac.obrovik.player.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.net.URISyntaxException;

import kr.ac.obrovik.player.MainActivity;
import kr.ac.obrovik.player.R;
import kr.ac.obrovik.player.interfaces.IBackPressedListener;
import kr.ixtevio.lib.zoneplayer.util.Lib;

/**
 * The school portal in a WebView. Links that are not http(s) go to Android as intents: that is
 * how the portal starts downloads, the player, push registration and the badge. The page's state
 * is kept through MainActivity while the fragment is away.
 */
public class HomeFragment extends Fragment implements IBackPressedListener {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the static methods act only on a view
     * that still exists.
     */
    private static HomeFragment current;
    private WebView webView;

    public static HomeFragment getInstance() {
        return new HomeFragment();
    }

    public static HomeFragment getInstance(String url) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(MainActivity.KEY_ARG_WEB_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    private static WebView webView() {
        return current == null ? null : current.webView;
    }

    /**
     * Loads the home page; with no page shown, the next one starts from it instead of the saved state.
     */
    public static void goHome() {
        if (webView() != null) {
            webView().loadUrl(webView().getContext().getString(R.string.url_home));
        } else {
            // With no view alive, dropping the saved state makes the next onCreateView fall
            // through to the home URL.
            MainActivity.setWebViewState(null);
        }
    }

    public static void goBack() {
        if (webView() != null && webView().canGoBack()) {
            webView().goBack();
        }
    }

    public static void refresh() {
        if (webView() != null) {
            webView().reload();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Both overloads are kept because older WebView versions call only the String form.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openOutside(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openOutside(url);
            }
        });
        current = this;

        // An explicit URL argument wins over any saved state.
        String url = getArguments() == null ? null : getArguments().getString(MainActivity.KEY_ARG_WEB_URL);
        Bundle state = MainActivity.getWebViewState();
        if (url == null && state != null) {
            webView.restoreState(state);
        } else {
            webView.loadUrl(url != null ? url : getString(R.string.url_home));
        }
        return view;
    }

    /**
     * Hands a link that is not http(s) to Android; true when it was handed on.
     */
    private boolean openOutside(String url) {
        // Returning false lets the WebView load web links itself.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            // URI_INTENT_SCHEME parses "intent:" links as well as other schemes into an Intent.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // The BROWSABLE category limits matches to activities that accept links from a
            // browser, and clearing the component stops the link from naming one directly.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            Lib.log("link: " + url + " " + e);
        }
        // True even after a failure, so the WebView never tries to load the non-http URL as a
        // page.
        return true;
    }

    @Override
    public void onDestroyView() {
        Bundle state = new Bundle();
        // Saved before the view goes so that the next instance can restore history and position.
        webView.saveState(state);
        MainActivity.setWebViewState(state);
        // A newer instance may already have replaced current; only clear it if it is still this
        // one.
        if (current == this) {
            current = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        // Steps back through page history first; only at the first page does Back end the app.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (getActivity() != null) {
            ((MainActivity) getActivity()).finishApplicationProcess();
        }
    }
}
