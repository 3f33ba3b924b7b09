/*
 * Shows a url passed in the intent extras inside an in-app web view, with an optional tiled header
 * image, an optional image back button and an optional navigation bar. onCreate reads the extras
 * and ends the activity early if the url is invalid. After recreation it reads them from the
 * bundle that onSaveInstanceState fills with the original extras. Page callbacks show and hide the
 * progress bar, and the lifecycle, activity-result and back-press events are forwarded to the web
 * view. Downloads go to PDFDownloadListener, which opens PDFs through the Google Docs viewer and
 * hands other files to an external activity when one can handle them.
 */
package hr.lanlelin.n206870726.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import hr.lanlelin.n206870726.R;
import hr.lanlelin.n206870726.ShoutemApp;

import im.delight.android.webview.AdvancedWebView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Activity implements AdvancedWebView.Listener {
	private static final String TAG =
			WebActivity.class.getName();

	/**
	 * Key under which the original intent extras are saved, so a recreated activity reads the same
	 * url and options.
	 */
	private static final String INTENT_EXTRAS =
			"intent_extras";

	private ProgressBar progress;
	private AdvancedWebView mWebView;
	/**
	 * Read from the "showNavigation" extra; onResume shows the navigation bar only when this is
	 * true.
	 */
	private boolean showNavigationBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_activity);

		Bundle extras;
		// A fresh start reads the launching intent; a recreation reads the bundle written by
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
		} else {
			extras = savedInstanceState.getBundle(INTENT_EXTRAS);
		}
		final String url = extras.getString("url");

		// URLUtil.isValidUrl rejects null and unrecognised schemes, so a missing url also ends the
		// activity here.
		if (!URLUtil.isValidUrl(url)) {
			Log.e(TAG, "Not a valid url: " + url);
			finish();
		} else {
			showNavigationBar = extras.getBoolean("showNavigation", false);
			ImageLoader imageLoader = ImageLoader.getInstance();

			final String navigationBarBackground =
					resolveContent(extras.getString("navigationBarBackground"));
			if (!TextUtils.isEmpty(navigationBarBackground)) {
				imageLoader.loadImage(navigationBarBackground, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Scales to the fixed header height while keeping the aspect ratio, e.g. a
						// 300x100 image with a 50 px header gives factor 0.5 and a 150x50 bitmap,
						// which is then repeated horizontally across the header.
						int newHeight =
								getResources().getDimensionPixelSize(R.dimen.web_header_height);
						double scaleFactor = (double) newHeight / loadedImage.getHeight();
						int newWidth = (int) Math.round(loadedImage.getWidth() * scaleFactor);

						Bitmap scaledImage = Bitmap.createScaledBitmap(loadedImage, newWidth, newHeight, false);
						BitmapDrawable drawable = new BitmapDrawable(getResources(), scaledImage);
						drawable.setTileModeX(Shader.TileMode.REPEAT);

						View header = findViewById(R.id.header);
						// setBackground exists only from API 16, so older devices use the
						// deprecated setter.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							header.setBackgroundDrawable(drawable);
						} else {
							header.setBackground(drawable);
						}
					}
				});
			}

			final String backButton = resolveContent(extras.getString("backButton"));
			if (!TextUtils.isEmpty(backButton)) {
				// The back button closes the activity; it does not step back through the web
				// view's history.
				final ImageView backBtn = findViewById(R.id.back_btn);
				backBtn.bringToFront();
				backBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				imageLoader.loadImage(backButton, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Same aspect-preserving scaling as the header, e.g. an 80x40 image scaled
						// to a 20 px height becomes 40x20.
						int newHeight = getResources().getDimensionPixelSize(R.dimen.web_navigation_back_btn_height);
						double scaleFactor = (double) newHeight / loadedImage.getHeight();
						int newWidth = (int) Math.round(loadedImage.getWidth() * scaleFactor);
						Bitmap scaledImage = Bitmap.createScaledBitmap(loadedImage, newWidth, newHeight, false);
						backBtn.setImageBitmap(scaledImage);
					}
				});
			}

			progress = findViewById(R.id.progress_bar);
			mWebView = findViewById(R.id.web_view);
			// Page start, finish and error events from the web view arrive at this activity's
			// callbacks below.
			mWebView.setListener(this, this);
			mWebView.setVerticalScrollBarEnabled(true);
			mWebView.setHorizontalScrollBarEnabled(true);
			mWebView.setDownloadListener(new PDFDownloadListener());
			WebSettings webSettings = mWebView.getSettings();
			// Wide viewport plus overview mode fit the page to the screen width; pinch zoom stays
			// enabled while the on-screen zoom buttons are hidden where the API allows.
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webSettings.setDisplayZoomControls(false);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			}

			mWebView.loadUrl(url);
		}
	}

	private String resolveContent(String uri) {
		boolean loadLocalResources = Boolean.valueOf(ShoutemApp.config.getProperty("loadLocalResources"));

		return loadLocalResources && !TextUtils.isEmpty(uri) && !uri.startsWith("http") && !uri.startsWith("content://hr.lanlelin.n206870726.provider") ?
				"content://hr.lanlelin.n206870726.provider/assets/www/" + uri : uri;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		mWebView.onResume();

		// The bar is only ever made visible here; nothing in this class hides it again.
		if (showNavigationBar)
			findViewById(R.id.nav_bar).setVisibility(View.VISIBLE);
	}

	@Override
	@SuppressLint("NewApi")
	protected void onPause() {
		// The web view is paused before the activity's own pause runs.
		mWebView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The web view is never set up when onCreate finishes early on an invalid url
		if (mWebView != null) {
			mWebView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Lets the web view handle results of activities it started.
		mWebView.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// The web view returns false when it handled the press itself (by going back in its
		// history); only a true result lets the activity close.
		if (mWebView.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
		progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(String url) {
		// INVISIBLE rather than GONE keeps the bar's layout space, so the page does not shift.
		progress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
		progress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype,
			long contentLength) {
		// Do nothing
	}

	@Override
	public void onExternalPageRequest(String url) {
		// Do nothing
	}

	/**
	 * Takes a View so it can be bound as a click handler; does nothing when there is no history in
	 * that direction.
	 */
	public void navigateBack(View v) {
		if (mWebView.canGoBack())
			mWebView.goBack();
	}

	public void navigateForward(View v) {
		if (mWebView.canGoForward())
			mWebView.goForward();
	}

	public void reload(View v) {
		mWebView.reload();
	}

	public void openInBrowser(View v) {
		// Opens the current page, not the starting url, in an external viewer; nothing happens
		// before any page has a url.
		final String url = mWebView.getUrl();
		if (!TextUtils.isEmpty(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the launch extras are stored, so a recreated activity reloads the starting url
		// rather than the page last shown.
		outState.putBundle(INTENT_EXTRAS, getIntent().getExtras());
	}

	class PDFDownloadListener implements DownloadListener {
		private static final String GOOGLE_DOCS_EMBEDD_PDF_URL = "http://docs.google.com/gview?embedded=true&url=";
		private static final String PDF_EXTENSION = ".pdf";
		private static final String PDF_MIME_TYPE = "application/pdf";

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Log.d(TAG, "Download requested: url - " + url + ", contentDisposition - " + contentDisposition + ", mimetype - " + mimetype);
			// PDFs stay inside this web view; other downloads leave the app.
			if (isPdf(url, contentDisposition, mimetype)) {
				// The PDF url is encoded as the viewer's url parameter and shown through the
				// Google Docs viewer.
				final String urlToLoad = GOOGLE_DOCS_EMBEDD_PDF_URL + Uri.encode(url);
				Log.i(TAG, "Opening PDF: " + urlToLoad);
				mWebView.loadUrl(urlToLoad);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				// When no installed activity resolves the intent, the download is silently
				// ignored.
				if (isIntentAvailable(WebActivity.this, intent)) {
					startActivity(intent);
				}
			}
		}

		/**
		 * Because && binds tighter than ||, a PDF is detected by a non-empty url ending in ".pdf"
		 * or by the exact mime type. Failing both, the quoted filename in Content-Disposition is
		 * checked. Matching is case-sensitive, so ".PDF" does not count. For 'attachment;
		 * filename="report.pdf"' the regex captures report.pdf; an unquoted filename is not
		 * matched.
		 */
		private boolean isPdf(String url, String contentDisposition, String mimetype) {
			boolean isPdf = false;

			if (!TextUtils.isEmpty(url) && url.endsWith(PDF_EXTENSION) || PDF_MIME_TYPE.equals(mimetype)) {
				isPdf = true;
			} else if (!TextUtils.isEmpty(contentDisposition)) {
				Pattern regex = Pattern.compile("(?<=filename=\").*?(?=\")");
				Matcher regexMatcher = regex.matcher(contentDisposition);
				if (regexMatcher.find()) {
					final String fileName = regexMatcher.group();

					if (!TextUtils.isEmpty(fileName) && fileName.endsWith(PDF_EXTENSION)) {
						isPdf = true;
					}
				}
			} 

			return isPdf;
		}
	}

	/**
	 * True when at least one activity accepting the default category resolves the intent.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;
	}
}
