/*
 * Stand-in for the app's remote web page, which can't be had here: a shadow of the WebView that
 * keeps each JavaScript call the app evaluates in it, and plays the page's side, its load and its
 * api-dranetec:// navigations, through the app's WebView client.
 */
package jp.co.dranetec.dranetec_android;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class StandInPage extends ShadowWebView {

	@RealObject
	private WebView mView;
	private final List<String> mScripts = new ArrayList<>();

	public static StandInPage of(WebView view) {
		return Shadow.extract(view);
	}

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
		// Unlike Android's WebView, no script runs here; each is only kept.
		mScripts.add(script);
		super.evaluateJavascript(script, resultCallback);
	}

	/**
	 * Each JavaScript call the page has received, in order.
	 */
	public List<String> scripts() {
		return mScripts;
	}

	/**
	 * The drawable of the image the app shows over the page, or 0 with none.
	 */
	public int imageShown() {
		for (int i = 0; i < mView.getChildCount(); i++) {
			if (mView.getChildAt(i) instanceof ImageView) {
				return shadowOf(((ImageView) mView.getChildAt(i)).getDrawable()).getCreatedFromResId();
			}
		}
		return 0;
	}

	/**
	 * The page loads: page started, then page finished.
	 */
	public void load() {
		getWebViewClient().onPageStarted(mView, getLastLoadedUrl(), null);
		getWebViewClient().onPageFinished(mView, getLastLoadedUrl());
	}

	/**
	 * The page navigates to url, as its api-dranetec:// calls do.
	 */
	public boolean navigate(String url) {
		return getWebViewClient().shouldOverrideUrlLoading(mView, url);
	}
}
