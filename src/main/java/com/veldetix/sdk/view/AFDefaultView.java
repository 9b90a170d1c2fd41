package com.veldetix.sdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.util.AFLogger;

/**
 * The plainest view of an ad, laid over the whole activity: the ad's image (NATIVE) or WebView
 * (WEB) in the middle and, when the ad asks for it, a "Close" button. A tap on the ad either
 * hands an item promotion to the promotion listener or opens the ad's click URL; both close
 * the view. The dimmed background takes the touches so the game below gets none.
 */
@SuppressLint("ViewConstructor")
public class AFDefaultView extends FrameLayout {
	/** Tag of the ad's view (the ImageView or the WebView). */
	public static final String TAG_AD = "veldetix_ad";
	/** Tag of the close button. */
	public static final String TAG_CLOSE = "veldetix_close";

	private final Activity activity;
	private final AdInfo adInfo;

	public AFDefaultView(Activity activity, AdInfo adInfo) {
		super(activity);
		this.activity = activity;
		this.adInfo = adInfo;

		// Black at alpha 160 of 255 (about 63% opaque) dims the game behind the ad.
		setBackgroundColor(Color.argb(160, 0, 0, 0));
		// Being clickable, the background consumes touches outside the ad, so none fall through to
		// the game.
		setClickable(true);

		View adView;
		if (adInfo.viewData.viewType == AFGlobal.DEFAULT_VIEW_TYPE.WEB) {
			WebView webView = adInfo.content.webView;
			// A WebView can have only one parent, and addView throws if it still has one.
			if (webView.getParent() != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
			}
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Any URL containing action/back closes the view; every other link counts as a
					// tap on the ad.
					if (url.contains("action/back")) {
						close();
					} else {
						onAction(url);
					}
					// Returning true means the WebView never loads the link itself.
					return true;
				}
			});
			adView = webView;
			addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			ImageView imageView = new ImageView(activity);
			imageView.setImageBitmap(adInfo.impression.adImage);
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// NATIVE ads take their link from the impression; WEB ads use the URL the page
					// followed.
					onAction(AFDefaultView.this.adInfo.impression.clickUrl);
				}
			});
			adView = imageView;
			addView(adView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		adView.setTag(TAG_AD);

		if (adInfo.viewData.displayCloseButton) {
			Button closeButton = new Button(activity);
			closeButton.setText("Close");
			closeButton.setTag(TAG_CLOSE);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
			addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		}
	}

	/**
	 * Lays the view over the activity's content.
	 */
	public void show() {
		// addContentView adds the view on top of the existing content, so the game stays beneath
		// it.
		activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Hides the view and takes it off the activity.
	 */
	public void close() {
		// The view is hidden first, so it is gone even without a parent to remove it from; a
		// second close does nothing more.
		setVisibility(View.GONE);
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	/**
	 * A tap on the ad: an item promotion goes to the promotion listener (and is kept as the
	 * pending promotion purchase), anything else opens url through the activity.
	 */
	private void onAction(String url) {
		// A promotion needs both a target purchase and a listener; without a listener, the ad's
		// url opens instead.
		if (adInfo.action.targetPurchase != null && AFGlobal.getPromotionListener() != null) {
			AFPurchaseManager.getInstance().setPromotionPurchase(adInfo.action.targetPurchase);
			AFGlobal.getPromotionListener().onPromotion(adInfo.action.targetPurchase);
		} else if (url != null) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				// A URL no activity can open is only logged; the view still closes.
				AFLogger.e_ex("Cannot open " + url + ": " + e.getMessage());
			}
		}
		// Every tap closes the view, whichever branch ran.
		close();
	}
}
