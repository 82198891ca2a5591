/*
 * WebView client that logs failed main-frame loads, shows a loading indicator when a non-blank
 * page starts loading, and steps back in history when asked to load a blank URL. On API 23 and
 * later the request-based onReceivedError filters to the main frame and forwards to the legacy
 * overload, which does the logging, so both API paths log through the same code.
 */
package jp.co.taldefen.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util2.DeviceUtils;
import app.util2.FileLogger;

public class CustomWebViewClient extends WebViewClient {
    protected Context context;
    private View loadingView = null;

    /**
     * 通信エラー時のイベント.
     * API 22 以下対応
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // API 22 以下は呼び出し
        if (Build.VERSION.SDK_INT < 23) {
            // Runs the base behaviour only on API 22 and below; from API 23 the request-based
            // overload drives this method instead.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        // Logs three warnings, the description, the numeric error code and the failing URL, each
        // with no throwable.
        FileLogger.warn(description, null);
        FileLogger.warn("errorCode:" + errorCode, null);
        FileLogger.warn(failingUrl, null);
    }

    /**
     * 初期化.
     *
     * @param context コンテキスト
     * @param loadingView ローディング中インジケータ (GONE 状態を初期状態とする)
     */
    public CustomWebViewClient(Context context, View loadingView) {
        this.context = context;
        this.loadingView = loadingView;
    }

    /**
     * ページロード完了時のイベント.
     */
    @Override
    public void onPageFinished(WebView view, String url)  {
        super.onPageFinished(view, url);
    }

    /**
     * ページロード開始時のイベント.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Only a GONE indicator is switched to VISIBLE, so a blank URL, or an indicator already
        // shown or INVISIBLE, is left as it is.
        if (this.loadingView != null && View.GONE == this.loadingView.getVisibility()) {
            if (!DeviceUtils.isBlank(url)) {
                this.loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 通信エラー時のイベント.
     * API 23 以上対応
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The base class would forward main-frame errors to the legacy overload as well, so it is
        // not called here.
        // メインデータを取得した際のエラーのみに絞る
        if (request.isForMainFrame()) {
            onReceivedError(view,
                    error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }

    /**
     * URL変更時のイベント.
     * URL が空の場合は前のページに戻る
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A blank URL goes back one page when history exists; either way the base result decides
        // whether the WebView loads the URL itself.
        if (DeviceUtils.isBlank(url)) {
            if (view.canGoBack()) {
                view.goBack();
            }
        }
        return super.shouldOverrideUrlLoading(view, url);
    }


}
