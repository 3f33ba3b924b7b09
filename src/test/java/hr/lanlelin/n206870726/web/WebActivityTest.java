/*
 * Drives WebActivity through its intent extras and checks what it does through the shadows of its
 * WebView and of the activity itself. The tests cover the page load and progress bar, the
 * navigation buttons, download routing, back handling, recreation, the file chooser round trip and
 * images read from assets. Most tests go through start, which always sets URL as the url extra and
 * runs the lifecycle through resume. Tests needing another url or a partial lifecycle build the
 * activity themselves.
 */
package hr.lanlelin.n206870726.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import hr.lanlelin.n206870726.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	private static final String URL = "https://example.org/";
	/**
	 * The screen loads this prefix for PDF downloads, with the download url appended after uri
	 * encoding.
	 */
	private static final String VIEWER = "http://docs.google.com/gview?embedded=true&url=";

	private static WebActivity start(Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so the WebView has loaded
		// and its clients are set before any check.
		return Robolectric.buildActivity(WebActivity.class, intent.putExtra("url", URL)).setup().get();
	}

	private static ShadowWebView webView(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.web_view));
	}

	@Test
	public void loadsTheUrlAndShowsProgressWhileAPageLoads() {
		WebActivity activity = start(new Intent());
		ShadowWebView web = webView(activity);
		assertEquals(URL, web.getLastLoadedUrl());

		View progress = activity.findViewById(R.id.progress_bar);
		// Calling the client the screen set stands in for real page events. The view may be null
		// because the client passes on only the url and error details.
		WebViewClient client = web.getWebViewClient();
		client.onPageStarted(null, URL, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(null, URL);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		client.onPageStarted(null, URL, null);
		// An error after a start also hides the bar, so a failed page does not leave it showing.
		client.onReceivedError(null, -2, "offline", URL);
		assertEquals(View.INVISIBLE, progress.getVisibility());
	}

	@Test
	public void anInvalidUrlFinishes() {
		Intent intent = new Intent().putExtra("url", "not a url");
		// create() is enough, since the url is rejected while the screen is created.
		assertTrue(Robolectric.buildActivity(WebActivity.class, intent).create().get().isFinishing());
	}

	@Test
	public void navigationBarShowsOnlyWhenAskedAndActsOnTheWebView() {
		assertEquals(View.GONE, start(new Intent()).findViewById(R.id.nav_bar).getVisibility());

		WebActivity activity = start(new Intent().putExtra("showNavigation", true));
		ViewGroup navBar = activity.findViewById(R.id.nav_bar);
		assertEquals(View.VISIBLE, navBar.getVisibility());

		ShadowWebView web = webView(activity);
		// Two history entries make back and forward possible. The buttons are found by position
		// (back, forward, reload, open elsewhere), so reordering the bar's children breaks this
		// test.
		web.pushEntryToHistory(URL);
		web.pushEntryToHistory(URL + "next");
		navBar.getChildAt(0).performClick();
		assertEquals(1, web.getGoBackInvocations());
		navBar.getChildAt(1).performClick();
		assertEquals(1, web.getGoForwardInvocations());
		navBar.getChildAt(2).performClick();
		assertEquals(1, web.getReloadInvocations());
		navBar.getChildAt(3).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse(URL + "next"), started.getData());
	}

	@Test
	public void pdfDownloadsOpenInTheViewerAndOthersGoToAnApp() {
		WebActivity activity = start(new Intent());
		ShadowWebView web = webView(activity);
		DownloadListener downloads = web.getDownloadListener();

		downloads.onDownloadStart(URL + "a.pdf", "", "", "", 0);
		assertEquals(VIEWER + "https%3A%2F%2Fexample.org%2Fa.pdf", web.getLastLoadedUrl());
		downloads.onDownloadStart("", "", "", "application/pdf", 0);
		assertEquals(VIEWER, web.getLastLoadedUrl());
		downloads.onDownloadStart(URL + "get?id=1&a=b", "", "attachment; filename=\"b.pdf\"", "", 0);
		assertEquals(VIEWER + Uri.encode(URL + "get?id=1&a=b"), web.getLastLoadedUrl());

		ShadowActivity shadow = shadowOf(activity);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(URL + "c.zip"));
		// With an application/zip mime type, a .pdf name in the disposition still starts nothing
		// while no app resolves the view intent.
		downloads.onDownloadStart(URL + "c.zip", "", "attachment; filename=c.pdf", "application/zip", 0);
		assertNull(shadow.getNextStartedActivity());
		// Once an app resolves the view intent, the same zip url is handed to it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
		downloads.onDownloadStart(URL + "c.zip", "", "", "application/zip", 0);
		assertEquals(view.getData(), shadow.getNextStartedActivity().getData());
	}

	@Test
	public void backGoesBackThroughHistoryThenFinishes() {
		WebActivity activity = start(new Intent());
		ShadowWebView web = webView(activity);
		web.pushEntryToHistory(URL);
		web.pushEntryToHistory(URL + "next");
		// The first press goes back in history and keeps the screen open. With no history left,
		// the second press finishes it.
		activity.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreatingLoadsTheSameUrl() {
		Intent intent = new Intent().putExtra("url", URL);
		// recreate() rebuilds the activity from the same intent, so the new WebView must load the
		// url again.
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().recreate().get();
		assertEquals(URL, webView(activity).getLastLoadedUrl());
	}

	@Test
	public void aChosenFileReachesThePage() {
		WebActivity activity = start(new Intent());
		// The array holder lets the anonymous callback store the value that the test reads
		// afterwards.
		final Uri[][] chosen = new Uri[1][];
		// The chrome client keeps this callback and starts createIntent() for a result, so the
		// params supply only what that path reads.
		webView(activity).getWebChromeClient().onShowFileChooser(null, new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				chosen[0] = value;
			}
		}, new WebChromeClient.FileChooserParams() {
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return null; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
		});

		ShadowActivity shadow = shadowOf(activity);
		Intent started = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
		Uri file = Uri.parse("content://files/1");
		// The result must reach the WebView's onActivityResult, which wraps the data uri in a
		// one-element array. A cancel or missing data would give null instead.
		shadow.receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[] {file}, chosen[0]);
	}

	// Waits up to five seconds for the loader to set the view's image.
	private static Bitmap image(View view) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// An ImageView is checked for its image and any other view for its background.
			Object drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable) drawable).getBitmap();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No image arrived");
	}

	@Test
	public void localImagesComeFromAssetsThroughTheProvider() throws InterruptedException {
		// A relative name gets the provider's prefix, and a provider uri is used as it is.
		String backButton = "content://hr.lanlelin.n206870726.provider/assets/www/back.png";
		WebActivity activity = start(new Intent().putExtra("navigationBarBackground", "header.png").putExtra("backButton", backButton));

		// header.png is 20x10 and back.png 16x8
		View header = activity.findViewById(R.id.header);
		// Each image is scaled to the height of its slot and keeps its aspect ratio. For example,
		// header.png at 20x10 in a 100 px header becomes 200x100, and it is tiled horizontally.
		int height = activity.getResources().getDimensionPixelSize(R.dimen.web_header_height);
		Bitmap headerImage = image(header);
		assertEquals(height, headerImage.getHeight());
		assertEquals(height * 2, headerImage.getWidth());
		assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) header.getBackground()).getTileModeX());

		View backBtn = activity.findViewById(R.id.back_btn);
		height = activity.getResources().getDimensionPixelSize(R.dimen.web_navigation_back_btn_height);
		Bitmap backBtnImage = image(backBtn);
		assertEquals(height, backBtnImage.getHeight());
		assertEquals(height * 2, backBtnImage.getWidth());
		// Clicking the back button image finishes the screen.
		backBtn.performClick();
		assertTrue(activity.isFinishing());
	}
}
