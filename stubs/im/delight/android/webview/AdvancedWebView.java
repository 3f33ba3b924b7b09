/*
 * Forwards page events and file picks to a Listener and an Activity. Unlike the library, it never
 * sets a download listener or calls onDownloadRequested or onExternalPageRequest.
 */
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for the AdvancedWebView library, which no registry here serves: a WebView that passes
 * page events on to a Listener and lets the page pick a file through an Activity.
 */
public class AdvancedWebView extends WebView {
	private static final int REQUEST_CODE_FILE_PICKER = 51426;

	private ValueCallback<Uri[]> mFileCallback;

	public interface Listener {
		void onPageStarted(String url, Bitmap favicon);

		void onPageFinished(String url);

		void onPageError(int errorCode, String description, String failingUrl);

		void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

		void onExternalPageRequest(String url);
	}

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Activity activity, Listener listener) {
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				listener.onPageStarted(url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.onPageFinished(url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				listener.onPageError(errorCode, description, failingUrl);
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				mFileCallback = callback;
				activity.startActivityForResult(params.createIntent(), REQUEST_CODE_FILE_PICKER);
				return true;
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE_FILE_PICKER && mFileCallback != null) {
			final Uri file = resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
			mFileCallback.onReceiveValue(file == null ? null : new Uri[] {file});
			mFileCallback = null;
		}
	}

	public boolean onBackPressed() {
		if (canGoBack()) {
			goBack();
			return false;
		}
		return true;
	}

	public void onDestroy() {
		destroy();
	}
}
