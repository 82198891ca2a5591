/*
 * Passes a WebView's page events to a PageLoadCallback and decides which links stay inside the
 * WebView. Load errors are logged and reported as a network connection error. Page start and
 * finish are forwarded, and a non-blank page title is passed just before the finish event. Links
 * with http, https or bundled-asset URLs load in the WebView; market, mailto, tel and intent links
 * go to other apps; every other scheme is consumed without loading. A null listener is allowed,
 * and then events are only logged.
 */
package jp.co.taldefen.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import app.util2.DeviceUtils;
import app.util2.FileLogger;

import java.net.URISyntaxException;

import jp.co.taldefen.common.AppBean;
import jp.co.taldefen.callback.PageLoadCallback;
import jp.co.taldefen.dialog.ErrorType;
import jp.co.taldefen.web.CustomWebViewClient;

public class AppWebViewClient extends CustomWebViewClient {
	/**
	 * Receives load, title and error events. Every use is null-checked, so a null listener only
	 * turns notifications off.
	 */
	private PageLoadCallback pageListener = null;
	private Message pendingFormResubmit;

	public AppWebViewClient(Context context, View footer, PageLoadCallback pageListener, AppBean appBean) {
		super(context, footer);

		this.pageListener = pageListener;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		
		FileLogger.warn("errorCode:" + errorCode, null);
		FileLogger.warn("description:" + description, null);
		FileLogger.warn("failingUrl:" + failingUrl, null);
		
		// Every failure is reported as NW_CONNECT whatever the errorCode, and the raw code,
		// description and URL are passed through to the listener.
		if(null != pageListener){
			//通信エラー
			pageListener.onLoadError(ErrorType.NW_CONNECT, errorCode, description, failingUrl);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		super.shouldOverrideUrlLoading(view, url);
		FileLogger.info("shouldOverrideUrlLoading:" + url);
		
		// Returning false lets the WebView load the URL itself. Returning true means the app
		// handled the link or dropped it.
		boolean result = false;
		Intent intent = null;
		
		if (null != url) {
			if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:///android_asset/")) {
				result = false;

			} else if (url.startsWith("market:")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				result = true;
				
			} else if (url.startsWith("mailto:")) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				
				result = true;
				
			} else 
			if (url.startsWith("tel:")) {
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				
				result = true;
				
			}else if (url.startsWith("intent:")){
				try {
					Intent newIntent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
					if (null != newIntent){
						// ブラウザから起動可能なアクティビティのみを対象とする
						newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Clearing the component and selector leaves resolution to the intent's
						// action, data and categories. A class named inside the URL cannot pick
						// the target.
						newIntent.setComponent(null);
						newIntent.setSelector(null);
						// Stops the current load so the WebView does not also try to render the
						// intent: URL.
						view.stopLoading();
						// 渡されたURLを処理できるアプリが存在するか確認する
						PackageManager packageManager = context.getPackageManager();
						ResolveInfo info = packageManager.resolveActivity(newIntent, PackageManager.MATCH_DEFAULT_ONLY);
						
						// When no activity resolves, the link is dropped without notice, and
						// result is still true.
						if (null != info){
							// アプリを起動
							context.startActivity(newIntent);
						}
					}
					result=true;
				} catch (URISyntaxException e) {
					FileLogger.logError(null, e);
					result=true;
				}
				
			} else {
				// Any other scheme is consumed here, so nothing loads and no app opens.
				result = true;
			}
		} else {
			// A null URL is also reported as handled.
			result = true;
		}

		// market:, mailto: and tel: open their app; without one the link is only logged.
		if (null != intent) {
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				FileLogger.logError(null, e);
			}
		}
		
		return result;
	}

	/**
	 * フォーム再送信の処理
	 */
	@Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {

		// A message kept from an earlier call is sent in place of handling this one. This call's
		// own messages are then left unsent.
		if (null != pendingFormResubmit) {
			pendingFormResubmit.sendToTarget();
			return;
		}

		// dontResend is kept only when resend is null. A non-null resend is sent at once and the
		// stored message is cleared.
		pendingFormResubmit = dontResend;

		if (null != resend) {
			resend.sendToTarget();
			pendingFormResubmit = null;
		}

	}

	/**
	 * ページロード完了
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		FileLogger.info("onPageFinished:" + url);

		super.onPageFinished(view, url);

		//タイトルをセットする
		String title = view.getTitle();
		
		// The title is handed over before onPageFinished, so the listener already has the new
		// title when it handles completion.
		if(!DeviceUtils.isBlank(title) && null != pageListener) {
			pageListener.onTitleSet(title);
		}
		
		if(null != pageListener) {
			pageListener.onPageFinished(url);
		}
	}

	/**
	 * ページロード開始
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		FileLogger.info("onPageStarted:" + url);

		super.onPageStarted(view, url, favicon);
		
		//ページロード開始
		if(null != pageListener) {
			pageListener.onPageStarted(url);
		}
	}
}
