/*
 * Shows the bundled license page in a WebView with JavaScript, form and password saving and zoom
 * turned off. Links starting with the app_url_pupil_labs string are handed to an external
 * ACTION_VIEW activity instead of loading in place.
 */
package com.zaldedor.pupilmobile;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.databinding.DataBindingUtil;

import com.zaldedor.pupilmobile.databinding.FragmentLisenceBinding;

/**
 * ライセンスを表示
 */
public class LicenseFragment extends BaseFragment {

    private static final String TAG = LicenseFragment.class.getSimpleName();

    /**
     * インスタンス生成
     * @return LicenseFragment
     */
    public static LicenseFragment newInstance() {
        final LicenseFragment fragment = new LicenseFragment();
        return fragment;
    }

    /**
     * Returns true only when the URL has that prefix and startActivity succeeds; other URLs return
     * false and load inside the WebView. Loading is stopped before the launch, so a missing
     * handler (ActivityNotFoundException) leaves the page where it was. A null URL raises
     * NullPointerException in startsWith, which is logged and gives false.
     */
    private boolean shouldOpenExternal(final WebView view, final String url) {
        boolean result = false;
        try {
            if (url.startsWith(getString(R.string.app_url_pupil_labs))) {
                view.stopLoading(); // 読み込み停止
                // 外部ブラウザで開く
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                result = true;
            }
        } catch (final NullPointerException e) {
            Log.w(TAG, e);
        } catch (final ActivityNotFoundException e) {
            // 外部ブラウザで開くのに失敗しても何もしない
            Log.w(TAG, e);
        }
        return result;
    }

    /**
     * Both overloads delegate to shouldOpenExternal: the WebResourceRequest one exists from API 21
     * (hence the NewApi suppression), the String one covers older platforms.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        @SuppressLint("NewApi")
        public boolean shouldOverrideUrlLoading(
            final WebView view, final WebResourceRequest request) {
            return shouldOpenExternal(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(
            final WebView view, final String url) {
            return shouldOpenExternal(view, url);
        }
    };

    @Override
    public View onCreateView(
        final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {

        final LayoutInflater themedInflater = createThemedInflater(inflater, R.style.AppTheme_General);
        final FragmentLisenceBinding binding = DataBindingUtil.inflate(
            themedInflater, R.layout.fragment_lisence, container, false);
        // JavaScriptを無効にする
        final WebSettings settings = binding.webView.getSettings();
        settings.setJavaScriptEnabled(false);
        // パスワード設定保存のダイアログ禁止
        settings.setSavePassword(false);
        settings.setSaveFormData(false); // データ保存しない
        settings.setSupportZoom(false);  // ズーム禁止

        settings.setDefaultTextEncodingName("utf-8");         // 文字コード utf-8
        binding.webView.setWebViewClient(webViewClient);
        // Loads the page from the app's assets folder.
        binding.webView.loadUrl("file:///android_asset/license.html");
        return binding.getRoot();
    }


}
