/*
 * Shows a bundled HTML page in a WebView and connects it to the phone. onCreate reads the raw page
 * into abbyTransitHtml and loads it with URL as its base. Cookies for URL are saved to shared
 * preferences in onPause and set again in onResume. The page sends commands as JavaScript alerts:
 * MyWebChromeClient runs "###"-prefixed ones and shows the rest as dialogs, while MyWebViewClient
 * hands mailto: and tel: links to other apps. Exceptions caught in these callbacks go to
 * sendErrorReport, which sends device details and the stack trace as an HTTP GET.
 */
package com.talrivia.transit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AbbyTransitAndroid extends Activity
{
	/**
	 * Alias of this activity, used by MyWebViewClient to start the email activity.
	 */
	final Context myApp = this;

	private WebView webView;

	/**
	 * Request code passed to startActivityForResult with every dial intent.
	 */
	private static final int DIAL = 2;

	/**
	 * Command words matched after the "###" prefix in onJsAlert.
	 */
	private static final String ACTION_DIAL = "Dial";
	private static final String ACTION_SYNC_COOKIES = "Sync Cookies";
	/**
	 * Serves as the base URL of the loaded page, the cookie key in onPause and onResume, and the
	 * history URL that onKeyDown compares against.
	 */
	private static final String URL = "http://transit.example/Transit3";
	/**
	 * Kept in memory so onKeyDown can load the page again without rereading the resource.
	 */
	private String abbyTransitHtml;

	private static final String WEBVIEW_COOKIES_PREF_KEY = "webviewCookies";
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);

			CookieSyncManager.createInstance(this);
			// Removes these WebView databases before the WebView is used, so saved state comes
			// only from what onResume restores.
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");

			final Context applicationContext = getApplicationContext();

			final MyWebViewClient myWebViewClient = new MyWebViewClient();
			final MyWebChromeClient myWebChromeClient = new MyWebChromeClient();

			this.abbyTransitHtml = AbbyTransitAndroid.readResourceFileToString(applicationContext, R.raw.abbytransitgwt);

			this.webView = this.findViewById(R.id.webview);
			this.webView.setWebViewClient(myWebViewClient);
			this.webView.setWebChromeClient(myWebChromeClient);
			this.webView.setBackgroundColor(Color.TRANSPARENT);
			// This image stays visible until onPageFinished clears it.
			this.webView.setBackgroundResource(R.drawable.defaultimage); // Default background

			// Passing URL as both base and history URL lets onKeyDown recognise this page's
			// history entry by its original URL.
			this.webView.loadDataWithBaseURL(URL, this.abbyTransitHtml, "text/html", "UTF-8", URL);

			final WebSettings webSettings = this.webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setGeolocationEnabled(true);

			this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			this.preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);

			CookieSyncManager.createInstance(applicationContext);
			final CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
		}
		catch(Exception e)
		{
			// Setup failures are reported, not rethrown, so the activity stays open with whatever
			// setup finished; a failing report is ignored.
			try
			{
				this.sendErrorReport(e);
			}
			catch(Exception e2)
			{
			}
		}
	}

	@Override
	public void onResume()
	{
		CookieSyncManager.getInstance().startSync();
		final CookieManager cookieManager = CookieManager.getInstance();
		// Null when nothing has been saved yet, and then no cookie is set.
		final String cookieString = this.preferences.getString(AbbyTransitAndroid.WEBVIEW_COOKIES_PREF_KEY, null);
		if(cookieString != null)
		{
			cookieManager.setCookie(AbbyTransitAndroid.URL, cookieString);
		}
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// sync runs before stopSync so the cookies still in memory are written before syncing
		// stops.
		CookieSyncManager.getInstance().sync();
		CookieSyncManager.getInstance().stopSync();
		final CookieManager cookieManager = CookieManager.getInstance();
		String cookieString = cookieManager.getCookie(URL);
		// getCookie returns null when no cookie exists, and putString with null removes the key,
		// so onResume then sets nothing.
		this.preferences.edit().putString(AbbyTransitAndroid.WEBVIEW_COOKIES_PREF_KEY, cookieString).commit();
		super.onPause();
	}

	/**
	 * readLine strips line endings and the lines are joined with nothing between them, so "a\nb"
	 * becomes "ab". InputStreamReader uses the platform default charset.
	 */
	private static String readResourceFileToString(Context context, int id) throws IOException
	{
		final Resources resources = context.getResources();
		final InputStream rawInputStream = resources.openRawResource(id);
		final BufferedReader br = new BufferedReader(new InputStreamReader(rawInputStream));
		final StringBuilder retVal = new StringBuilder();
		String line;
		try
		{
			while((line = br.readLine()) != null)
			{
				retVal.append(line);
			}
		}
		finally
		{
			// Closing the reader also closes the raw stream, including when reading throws.
			br.close();
		}
		return retVal.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retVal = false;
		try
		{
			if((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack())
			{
				// goBack only starts the navigation, so the entry being returned to is read first.
				final WebBackForwardList history = this.webView.copyBackForwardList();
				// For a history of [URL, page2] at index 1, this reads entry 0, whose original URL
				// equals URL.
				final String backUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getOriginalUrl();
				this.webView.goBack();
				if(backUrl.equals(URL))
				{
					// Going back to the start page loads the bundled HTML again from the in-memory
					// string.
					this.webView.loadDataWithBaseURL(URL, this.abbyTransitHtml, "text/html", "UTF-8", URL);
				}
				// Returning true consumes Back; with no history, super handles the key.
				retVal = true;
			}
			else
			{
				retVal = super.onKeyDown(keyCode, event);
			}
		}
		catch(Exception e)
		{
			try
			{
				this.sendErrorReport(e);
			}
			catch(Exception e2)
			{
			}
		}
		return retVal;
	}

	public void alert(String message)
	{
		this.alert(message, null);
	}

	/**
	 * The JavaScript alert stays pending until result.confirm runs on OK. The one-argument
	 * overload passes null, and then there is nothing to confirm.
	 */
	public void alert(String message, final JsResult result)
	{
		try
		{
			new AlertDialog.Builder(this).setTitle("Ride Transit").setMessage(message).setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if(result != null)
							{
								result.confirm();
							}
						}
					}).create().show();
		}
		catch(Exception e)
		{
			try
			{
				this.sendErrorReport(e);
			}
			catch(Exception e2)
			{
			}
		}
	}

	private void sendErrorReport(Throwable t)
	{
		try
		{
			// The body is HTML joined by "<br>": a "Transit" header, the stack trace, then one
			// NAME=value line for each Build field.
			String stackTraceString = "Transit<br>" + this.getStackTraceAsString(t) + "<br>";
			stackTraceString += "BOARD=" + Build.BOARD + "<br>";
			stackTraceString += "BRAND=" + Build.BRAND + "<br>";
			stackTraceString += "DEVICE=" + Build.DEVICE + "<br>";
			stackTraceString += "DISPLAY=" + Build.DISPLAY + "<br>";
			stackTraceString += "MANUFACTURER=" + Build.MANUFACTURER + "<br>";
			stackTraceString += "MODEL=" + Build.MODEL + "<br>";
			stackTraceString += "PRODUCT=" + Build.PRODUCT + "<br>";
			stackTraceString += "TAGS=" + Build.TAGS + "<br>";
			stackTraceString += "TYPE=" + Build.TYPE + "<br>";
			stackTraceString += "RELEASE=" + Build.VERSION.RELEASE + "<br>";
			stackTraceString += "SDK_INT=" + Build.VERSION.SDK_INT + "<br>";
			stackTraceString += "CODENAME=" + Build.VERSION.CODENAME + "<br>";
			this.sendEmail("Android Error", stackTraceString);
		}
		catch(Exception e)
		{
			System.err.println(e);
		}
	}

	/**
	 * Body and subject are URL-encoded as UTF-8, so "Android Error" becomes "Android+Error". The
	 * connection manager is shut down after the request completes.
	 */
	private void sendEmail(String subject, String body) throws ClientProtocolException, IOException
	{
		String parms = "action=usedefaultemailsettings";
		parms += "&et_id=1322";
		parms += "&c_id=0";
		parms += "&cmn_id=68";
		parms += "&body=" + URLEncoder.encode(body, "UTF-8");
		parms += "&subject=" + URLEncoder.encode(subject, "UTF-8");

		String emailUrl = "http://www.transit.example/Email";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGetRequest = new HttpGet(emailUrl + "?" + parms);
		httpClient.execute(httpGetRequest);
		httpClient.getConnectionManager().shutdown();
	}

	private String getStackTraceAsString(Throwable t)
	{
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		// printStackTrace writes the full cause chain into the StringWriter.
		t.printStackTrace(printWriter);
		return result.toString();
	}


	final class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean retVal = false;
			try
			{
				if(url.startsWith("mailto:"))
				{
					String emailAddress = url.replaceFirst("mailto:", "").trim();
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
					AbbyTransitAndroid.this.myApp.startActivity(sendIntent);
					retVal = true;
				}
				else if(url.startsWith("tel:"))
				{
					// The tel: URL is passed to the dialer unchanged.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					AbbyTransitAndroid.this.startActivityForResult(intent, AbbyTransitAndroid.DIAL);
					retVal = true;
				}
				else
				{
					retVal = super.shouldOverrideUrlLoading(view, url);
				}
			}
			catch(Exception e)
			{
				try
				{
					AbbyTransitAndroid.this.sendErrorReport(e);
				}
				catch(Exception e2)
				{
				}
			}
			return retVal;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			try
			{
				// Saves cookies the page set while loading.
				CookieSyncManager.getInstance().sync();
				super.onPageFinished(view, url);
				// Replaces the startup image with a plain white background once a page has loaded.
				view.setBackgroundColor(Color.WHITE);
				view.setBackgroundResource(0);// No background
			}
			catch(Exception e)
			{
				try
				{
					AbbyTransitAndroid.this.sendErrorReport(e);
				}
				catch(Exception e2)
				{
				}
			}
		}
	}


	final class MyWebChromeClient extends WebChromeClient
	{
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			try
			{
				// Alerts prefixed with "###" carry commands from the page
				if(message.startsWith("###"))
				{
					String command = message.substring("###".length()).trim();
					if(command.startsWith(AbbyTransitAndroid.ACTION_DIAL))
					{
						// No dialog is shown here, so the alert is confirmed right away to release
						// the page's script.
						result.confirm();
						// replace removes every occurrence of "Dial" in the command, not only the
						// leading one.
						final String phoneNumber = command.replace(AbbyTransitAndroid.ACTION_DIAL, "").trim();
						AbbyTransitAndroid.this.startActivityForResult(
								new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)),
								AbbyTransitAndroid.DIAL);
					}
					else if(command.startsWith(AbbyTransitAndroid.ACTION_SYNC_COOKIES))
					{
						result.confirm();
						CookieSyncManager.getInstance().sync();
					}
					else
					{
						// Unknown commands are shown as dialogs with the prefix removed.
						AbbyTransitAndroid.this.alert(command, result);
					}
				}
				else
				{
					AbbyTransitAndroid.this.alert(message, result);
				}
			}
			catch(Exception e)
			{
				try
				{
					AbbyTransitAndroid.this.sendErrorReport(e);
				}
				catch(Exception e2)
				{
				}
			}
			// True on every path, so the WebView never shows its own alert dialog.
			return true;
		}

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID)
		{
			try
			{
				// Sends page console output to logcat with its line number and source.
				Log.d("MyApplication", message + " -- From line " + lineNumber + " of " + sourceID);
			}
			catch(Exception e)
			{
				try
				{
					AbbyTransitAndroid.this.sendErrorReport(e);
				}
				catch(Exception e2)
				{
				}
			}
		}
	}
}
