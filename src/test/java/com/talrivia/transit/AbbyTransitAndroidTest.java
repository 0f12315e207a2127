/*
 * Robolectric tests for the AbbyTransitAndroid activity, which shows a bundled page in a WebView.
 * Each test starts from a freshly launched activity built in launch, then drives the WebView's
 * client and chrome client, key events or the activity lifecycle directly and checks the intents,
 * dialogs, page loads, preferences, log lines or emailed report that result. Several tests also
 * need the main looper idled or a local HTTP server running, so that delayed or network work
 * finishes before the checks.
 */
package com.talrivia.transit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import stubs.EmailServer;

@RunWith(RobolectricTestRunner.class)
public class AbbyTransitAndroidTest
{
	private static final String URL = "http://transit.example/Transit3";

	private ActivityController<AbbyTransitAndroid> controller;
	private AbbyTransitAndroid activity;
	private WebView webView;

	@Before
	public void launch()
	{
		// setup() takes the activity through create, start, resume and visible. JUnit makes a new
		// test instance per test, so these fields never carry state from one test to the next.
		this.controller = Robolectric.buildActivity(AbbyTransitAndroid.class).setup();
		this.activity = this.controller.get();
		this.webView = this.activity.findViewById(R.id.webview);
	}

	@Test
	public void launchShowsTheBundledPageOverThePlaceholder() throws Exception
	{
		final ShadowWebView.LoadDataWithBaseURL page = shadowOf(this.webView).getLastLoadDataWithBaseURL();
		assertEquals(URL, page.baseUrl);
		// The raw resource's lines are joined with no separator, so the page the activity loads
		// must equal the resource text with its line breaks removed.
		assertEquals(String.join("", Files.readAllLines(Paths.get("src/main/res/raw/abbytransitgwt.html"))), page.data);
		final RoboWebSettings settings = (RoboWebSettings)this.webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getGeolocationEnabled());
		assertTrue(CookieManager.getInstance().acceptCookie());
		assertEquals(R.drawable.defaultimage, shadowOf(this.webView.getBackground()).getCreatedFromResId());
	}

	@Test
	public void pageLoadedSwapsThePlaceholderForWhite()
	{
		// Calling onPageFinished by hand plays the end of a page load, after which the placeholder
		// drawable is cleared.
		shadowOf(this.webView).getWebViewClient().onPageFinished(this.webView, URL);
		assertEquals(Color.WHITE, shadowOf(this.webView).getBackgroundColor());
		assertNull(this.webView.getBackground());
	}

	@Test
	public void telAndMailtoLinksGoToOtherAppsAndOthersStayInThePage()
	{
		final WebViewClient client = shadowOf(this.webView).getWebViewClient();
		final ShadowActivity shadowActivity = shadowOf(this.activity);
		assertTrue(client.shouldOverrideUrlLoading(this.webView, "tel:5551234"));
		final Intent dial = shadowActivity.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(this.webView, "mailto: rider@transit.example"));
		final Intent email = shadowActivity.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "rider@transit.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertFalse(client.shouldOverrideUrlLoading(this.webView, "http://transit.example/routes"));
		assertNull(shadowActivity.getNextStartedActivity());
	}

	@Test
	public void pageCommandsRunAtOnceAndAlertsWaitForOk()
	{
		final WebChromeClient client = shadowOf(this.webView).getWebChromeClient();
		// A one-slot array lets the lambda count confirmations; each JsResult confirm adds one.
		final int[] confirmed = new int[1];
		final JsResult.ResultReceiver receiver = result -> confirmed[0]++;

		// A "###" prefix marks a command. "Dial" starts a dial intent and confirms at once, giving
		// a count of 1.
		assertTrue(client.onJsAlert(this.webView, URL, "###Dial 5551234", new JsResult(receiver)));
		assertEquals(1, confirmed[0]);
		assertEquals("tel:5551234", shadowOf(this.activity).getNextStartedActivity().getDataString());

		client.onJsAlert(this.webView, URL, "###Sync Cookies", new JsResult(receiver));
		assertEquals(2, confirmed[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// An unrecognised command is shown as a dialog with the prefix stripped, and it is not
		// confirmed before OK, as the count of 2 after the next alert shows.
		client.onJsAlert(this.webView, URL, "###Next bus 7:40", new JsResult(receiver));
		assertEquals("Next bus 7:40", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		client.onJsAlert(this.webView, URL, "Bus is late", new JsResult(receiver));
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ride Transit", shadowOf(dialog).getTitle());
		assertEquals("Bus is late", shadowOf(dialog).getMessage());
		assertEquals(2, confirmed[0]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click handling is posted to the main looper, so the count only reaches 3
		// once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, confirmed[0]);

		// A plain alert has nothing to release when OK is pressed.
		this.activity.alert("Saved");
		final AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(plain).getMessage());
		plain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, confirmed[0]);
	}

	@Test
	public void backStepsThroughHistoryReloadingTheStartPageThenLeaves()
	{
		final ShadowWebView shadowWebView = shadowOf(this.webView);
		// With history URL, routes, times, the first back press is a plain goBack to routes,
		// leaving the last bundled load untouched. The second press lands on the start URL, and
		// the bundled data is loaded again as a new load object instead of going to that URL.
		shadowWebView.pushEntryToHistory(URL);
		shadowWebView.pushEntryToHistory("http://transit.example/routes");
		shadowWebView.pushEntryToHistory("http://transit.example/times");
		final ShadowWebView.LoadDataWithBaseURL launched = shadowWebView.getLastLoadDataWithBaseURL();

		assertTrue(this.pressBack());
		assertEquals("http://transit.example/routes", this.webView.getOriginalUrl());
		assertSame(launched, shadowWebView.getLastLoadDataWithBaseURL());

		assertTrue(this.pressBack());
		final ShadowWebView.LoadDataWithBaseURL reloaded = shadowWebView.getLastLoadDataWithBaseURL();
		assertNotSame(launched, reloaded);
		assertEquals(URL, reloaded.baseUrl);
		assertEquals(launched.data, reloaded.data);
		assertFalse(this.activity.isFinishing());

		// With no history left, back finishes the activity. The return value is ignored because
		// only isFinishing is checked.
		this.pressBack();
		assertTrue(this.activity.isFinishing());

		// A real WebView leaves the page only after goBack returns; the entry returned to decides.
		shadowWebView.pushEntryToHistory("http://transit.example/routes");
		shadowWebView.setCanGoBack(true);
		assertTrue(this.pressBack());
		// Going back again triggers a fresh bundled load, distinct from the previous reload.
		assertNotSame(reloaded, shadowWebView.getLastLoadDataWithBaseURL());
	}

	@Test
	public void cookieIsKeptAcrossPauseAndResume()
	{
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(URL, "stop=42");
		this.controller.pause();
		// Pausing saves the cookie string under "webviewCookies" in the default shared
		// preferences. Resuming writes it back after all cookies were removed.
		assertEquals("stop=42", PreferenceManager.getDefaultSharedPreferences(this.activity).getString("webviewCookies", null));
		cookieManager.removeAllCookies(null);
		this.controller.resume();
		assertEquals("stop=42", cookieManager.getCookie(URL));
	}

	@Test
	public void consoleMessagesGoToTheLog()
	{
		shadowOf(this.webView).getWebChromeClient().onConsoleMessage("route loaded", 12, "app.js");
		// Console messages are logged under the tag "MyApplication" in the form message, " -- From
		// line ", line number, " of ", source.
		assertEquals("route loaded -- From line 12 of app.js", ShadowLog.getLogsForTag("MyApplication").get(0).msg);
	}

	@Test
	public void handlerErrorIsReportedByEmail() throws Exception
	{
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		final HttpServer server = EmailServer.start(new PrintStream(received, true, StandardCharsets.UTF_8));
		try
		{
			// A null URL makes the handler throw a NullPointerException. The call returns
			// normally, so the client catches it and emails a report to the EmailServer, which
			// prints it to received.
			shadowOf(this.webView).getWebViewClient().shouldOverrideUrlLoading(this.webView, (String)null);
		}
		finally
		{
			// Stopping the server in finally frees port 80 for later tests even if the call
			// throws.
			server.stop(0);
		}
		final String email = received.toString(StandardCharsets.UTF_8);
		assertTrue(email, email.startsWith("Subject: Android Error\n"));
		assertTrue(email, email.contains("java.lang.NullPointerException"));
		// EmailServer turns each <br> of the body into a newline, so "SDK_INT=35\n" shows that
		// value ending its own line.
		assertTrue(email, email.contains("SDK_INT=35\n"));
	}

	private boolean pressBack()
	{
		// Only the ACTION_DOWN result is returned, as whether back was consumed. ACTION_UP is
		// still sent to complete the key press.
		final boolean consumed = this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		this.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return consumed;
	}
}
