package com.talrivia.transit;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric plays Android's part, launching the app's launcher activity through
 * create, start and resume, then this prints what its screen holds. Its name keeps it out of the
 * default test run; run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		final AbbyTransitAndroid activity = Robolectric.buildActivity(AbbyTransitAndroid.class).create().start().resume().visible().get();
		final WebView webView = activity.findViewById(R.id.webview);
		final ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Base URL: " + page.baseUrl);
		System.out.println("Page: " + page.data);
	}
}
