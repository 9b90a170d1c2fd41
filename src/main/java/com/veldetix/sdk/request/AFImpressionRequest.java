/*
 * Runs one impression request from start to finish. start() builds an impression packet and queues
 * it on the shared HTTP processor. When the packet finishes, the inner handler takes one of two
 * paths. On error, it queues the query string for a connection error on a non-cache request and
 * then finishes. On success, it registers reward campaigns and passes the ads to requestContents
 * on the processor's executor. requestContents sets each ad's content status and notifies the
 * content listener. cancel() marks every content CANCELED, which stops any later notification.
 */
package com.veldetix.sdk.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFImageCacheTable;
import com.veldetix.sdk.packet.AFImageDownloadPacket;
import com.veldetix.sdk.packet.AFImpressionPacket;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Impression请求
 */
public class AFImpressionRequest extends AFRequest {
	
	/**
	 * Stays null until start(), and the getters below treat null as having no impressions.
	 */
	private AFImpressionPacket impressionPacket = null;				/**< 当前Impression分组 */
	
	/**
	 * Passed to the packet in start() and used again when a failed request is queued.
	 */
	private int eventIndex = AFGlobal.INVALID_EVENT_INDEX;			/**< 事件索引 */
	/**
	 * When true, requestContents finishes the request itself, and reward registration and error
	 * queueing are skipped.
	 */
	private boolean isCache = false;								/**< 是否仅取得缓存 */
	
	private boolean isLogicUsed = false;								/**< 是否分段显示 */
	private boolean disableCache = false;
	
	/**
	 * Defaults to 0, so getAdInfo and the accessors built on it read the first impression until
	 * this is set.
	 */
	private int currentViewIndex;									/**< 分段显示时，当前广告索引 */
	private boolean contentTimedout;								/**< 分段显示时，内容下载是否超时 */

	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.IMPRESSION;
	}
	
	/**
	 * 获取Impression分组
	 * @return Impression分组
	 */
	public AFImpressionPacket getImpressionPacket() {
		return impressionPacket;
	}
	
	/**
	 * 获取Impression广告
	 * @return Impression广告数组，无分组时为空数组
	 */
	public ArrayList<AdInfo> getImpressions() {
		// Returns a new empty list when there is no packet, so callers can loop over it without a
		// null check.
		return (impressionPacket == null) ? new ArrayList<AdInfo>() : impressionPacket.getImpressions();
	}

	/**
	 * 分段显示中时true
	 * @return 是否分段显示
	 */
	public boolean isLogicUsed() {
		return isLogicUsed;
	}

	public void setLogicUsed(boolean isPhasedDisplaying) {
		this.isLogicUsed = isPhasedDisplaying;
	}

	public boolean isDisableCache() {
		return disableCache;
	}

	public void setDisableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}

	/**
	 * 分段显示中，当前广告的索引
	 * @return 当前广告的索引
	 */
	public int getCurrentViewIndex() {
		return currentViewIndex;
	}

	/**
	 * 设置分段显示中当前广告的索引
	 * @param currentViewIndex 索引
	 */
	public void setCurrentViewIndex(int currentViewIndex) {
		this.currentViewIndex = currentViewIndex;
	}

	/**
	 * 分段显示中，内容下载是否超时
	 * @return true/false
	 */
	public boolean isContentTimedout() {
		return contentTimedout;
	}

	/**
	 * 分段显示中，内容下载超时时，设置为true
	 * @param contentTimedout
	 */
	public void setContentTimedout(boolean contentTimedout) {
		this.contentTimedout = contentTimedout;
	}

	/**
	 * 构造函数
	 * @param eventIndex 事件索引
	 * @param isCache 是否仅取得缓存
	 */
	public AFImpressionRequest(int eventIndex, boolean isCache) {
		this.eventIndex = eventIndex;
		this.isCache = isCache;
	}
	
	/**
	 * 设置是否仅取得缓存，并同步到当前分组
	 * @param isCache 是否仅取得缓存
	 */
	public void setCache(boolean isCache) {
		// Also pushes the flag into a packet that already exists, so the request and the packet
		// stay consistent after start().
		this.isCache = isCache;
		if (impressionPacket != null) {
			impressionPacket.setCache(isCache);
		}
	}
	
	/**
	 * 内容下载处理
	 * @param request: Impression请求
	 * @param impressions: 表示广告数组
	 * @param isCache: 是否仅取得缓存
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void requestContents(final AFRequest request, final List<AdInfo> impressions, final boolean isCache) {
		// NATIVE ads are handled on the calling thread and block during the download. WEB ads are
		// posted to the UI thread. Other view types get no status change and no notification.
		for (final AdInfo adInfo : impressions) {
			switch (adInfo.viewData.viewType) {
			case NATIVE: {
				// 检查缓存
				AFImageCacheTable imageCache = AFImageCacheTable.getInstance();
				// The cache is keyed by the image path, so ads that share a path reuse one bitmap.
				Bitmap cache = imageCache.getCache(adInfo.impression.adImagePath);
				if (cache == null) {
					// 创建图像下载分组
					AFImageDownloadPacket packet = new AFImageDownloadPacket(adInfo.impression.adImagePath, isCache);
					packet.setTimeout(AFConfig.getContentTimeoutInterval());
					
					// 在当前线程中处理分组
					AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
					// processPacket completes before the next line runs, so getBitmap reads the
					// finished result. A null bitmap is not cached and leads to ERROR below.
					httpPacketProcessor.processPacket(packet);
					
					// 缓存设置位图
					adInfo.impression.adImage = packet.getBitmap();
					if (adInfo.impression.adImage != null) {
						imageCache.setCache(adInfo.impression.adImagePath, adInfo.impression.adImage);
					}
				} else {
					// 设置缓存保存的位图
					adInfo.impression.adImage = cache;
				}
				
				// 未取消时
				if (adInfo.content.status != AdInfo.CONTENT_STATUS.CANCELED) {
					// 设置成功或错误
					if (adInfo.impression.adImage != null) {
						// Skipped when the ad is CANCELED, so a canceled ad gets no status change
						// and the listener is not notified.
						adInfo.content.status = AdInfo.CONTENT_STATUS.DONE;
					} else {
						adInfo.content.status = AdInfo.CONTENT_STATUS.ERROR;
					}
					
					// 通知内容加载结果
					AFGlobal.getContentRequestListener().onLoadContent(request, adInfo);
				}
				break;
			}
			case WEB: {
				// 在UI线程中運行

				AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs inside runOnUiThread because Android requires WebView to be created
						// and used on the UI thread.
						adInfo.content.webView = new WebView(AFActivityManager.getInstance().getApplicationContext());
						
						// 设置WebView
				        final WebView webView = adInfo.content.webView;
				        
						// 设置透明背景
				        webView.setBackgroundColor(0);
						
						// 获取WebView设置并添加各种设置
						final WebSettings webViewSettings = webView.getSettings();
						webViewSettings.setSupportZoom(true);
						webViewSettings.setBlockNetworkImage(false);
						webViewSettings.setBlockNetworkLoads(false);
						webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
						webViewSettings.setJavaScriptEnabled(true);
						webViewSettings.setDefaultTextEncodingName("UTF-8");
						
						// Each setting is applied only on API levels that have it. File access is
						// turned off, while database, app cache, plugins and content access are
						// turned on.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
							webViewSettings.setAllowFileAccess(false);
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
							webViewSettings.setDatabaseEnabled(true);
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
							webViewSettings.setAppCacheEnabled(true);
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
							webViewSettings.setPluginState(WebSettings.PluginState.ON);
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							webViewSettings.setAllowContentAccess(true);
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							webViewSettings.setAllowUniversalAccessFromFileURLs(false);
							webViewSettings.setAllowFileAccessFromFileURLs(false);
						}
						
						webView.setWebViewClient(new WebViewClient() {
							
							// 画像・HTMLがロードされたらロード完了したとみなします．
							@Override
							public void onLoadResource(WebView view, String url) {
								super.onLoadResource(view, url);
								// Reports DONE on the first resource load. The guard limits
								// notification to once per ad and skips it after cancel. This
								// client never sets ERROR, so a page that loads nothing never
								// notifies.
								if (adInfo.content.status != AdInfo.CONTENT_STATUS.CANCELED && adInfo.content.status != AdInfo.CONTENT_STATUS.DONE) {
									adInfo.content.status = AdInfo.CONTENT_STATUS.DONE;
									AFGlobal.getContentRequestListener().onLoadContent(request, adInfo);
								}
							}
							
							// ページのロードが終了した時
							@Override
							public void onPageFinished(WebView view, String url) {
								super.onPageFinished(view, url);
							}
						});
						
						// 加载HTML
						webView.loadDataWithBaseURL("http://adsdk.example", adInfo.impression.htmlCode, "text/html", "UTF-8", null);
						
					}
				});
				
				break;
			}
			default: {
				break;
			}
			}
		}

		// 如果只是获取缓存，则完成Impression请求
		if (isCache) {
			// A cache-only request finishes as soon as the loop ends, even though WEB loads may
			// still be pending on the UI thread.
			request.finish();
		}
	}
	
	/**
	 * 创建Impression分组并交给HTTP处理
	 */
	@Override
	public void start() {
		// The packet takes the current eventIndex, isCache and timeout, so setters called before
		// start() affect what is sent.
		super.start();
		// 准备配送
		impressionPacket = new AFImpressionPacket(getEventIndex(), isCache());
		impressionPacket.setHttpPacketHandler(new ImpressionPacketHandler());
		impressionPacket.setTimeout(getTimeout());
		
		// 发送请求HTTP处理
		AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
		// addPacket queues the packet and returns. The result arrives later through
		// ImpressionPacketHandler.onFinish.
		httpPacketProcessor.addPacket(impressionPacket);
	}
	
	/**
	 * 停止配送
	 */
	@Override
	public void cancel() {
		super.cancel();
		// Contents are marked CANCELED only if the packet has already been initiated.
		if (impressionPacket != null && impressionPacket.isInitiated()) {
			impressionPacket.cancel();
			
			// 将获取的内容设置为已取消
			cancelContents();
		}
	}

	public void cancelContents() {
		if(impressionPacket == null) {
			return;
		}
		for (AdInfo adInfo : impressionPacket.getImpressions()) {
			adInfo.content.status = AdInfo.CONTENT_STATUS.CANCELED;
		}
	}

	/**
	 * 获取Impression数据
	 */
	@SuppressLint("HandlerLeak")
	class ImpressionPacketHandler extends AFHttpPacketHandler<AFImpressionPacket> {
		@Override
		@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
		public void onFinish(final AFImpressionPacket packet) {
			// Both error branches call error() and then finish(), so the request always ends here.
			if (packet.isError()) {
				// 网络错误登录队列
				if (packet.isConnectionError() && !packet.isCache()) {
					AFRequestManager manager = AFRequestManager.getInstance();
					// Only connection errors on non-cache packets are queued. The packet's query
					// string is passed with eventIndex.
					manager.queueImpressionRequest(eventIndex, packet.getQueryString());
				}
				
				// 设置为错误
				AFImpressionRequest.this.error();
				
				// 完成请求
				AFImpressionRequest.this.finish();
			}
			else {
				// 保存是否分段显示
				AFImpressionRequest.this.setLogicUsed(packet.isLogicUsed());
				AFImpressionRequest.this.setDisableCache(packet.isDisableCache());
				
				// 如果是奖励广告，则将其添加到奖励管理中
				if (!AFImpressionRequest.this.isCache()) {
					// Rewards are registered before the cancel check below, so they are recorded
					// even for a request canceled in the meantime.
					for (AdInfo each : packet.getImpressions()) {
						if (each != null && each.isRewardCampaign()) {
							Context context = AFActivityManager.getInstance().getApplicationContext();
							AFRewardManager.RewardImpression rewardImpression = AFRewardManager.addRewardImpressionAdInfo(context, each);
							// LOGIC_NO_CHECK rewards are checked at once, right after they are
							// registered.
							if (each.reward.logicType == AdInfo.REWARD_LOGIC_TYPE.LOGIC_NO_CHECK) {
								// 执行奖励检查
								AFRewardManager.checkRewardImpression(context, rewardImpression);
							}
						}
					}
				}

				// 如果已取消
				if (AFImpressionRequest.this.isCanceled()) {
					// A canceled request skips the content download and finishes immediately.
					AFLogger.d(this, "[Load AD Content Skipped]");
					AFImpressionRequest.this.finish();
					return;
				}

				// 请求内容下载处理
				AFHttpPacketProcessor.getInstance().getExecutorService().execute(new Runnable() {
					@Override
					public void run() {
						// Runs on the executor so that the blocking NATIVE image downloads do not
						// hold up the handler.
						requestContents(AFImpressionRequest.this, packet.getImpressions(), AFImpressionRequest.this.isCache());
					}
				});
			}
		}
	}
	
	/**
	 * 取得的位图数据
	 */
	public Bitmap getAdImage() {
		// Reads the ad at currentViewIndex, so at least one impression must exist.
		return getAdInfo().impression.adImage;
	}
	
	/**
	 * 用WebView取得数据
	 */
	public WebView.WebViewTransport getWebViewTransport() {
		WebView webView = getAdInfo().content.webView;
		// WebViewTransport is an inner class of WebView, so it is created from the WebView
		// instance itself.
		WebView.WebViewTransport transport = webView.new WebViewTransport();
		transport.setWebView(webView);
		return transport;
	}
	
	/**
	 * 获取尺寸索引
	 * @return 尺寸索引
	 */
	public int getImageSizeIndex() {
		return getAdInfo().viewData.contentSizeTypeIndex;
	}
	
	/**
	 * 获取Impression请求中的事件索引
	 */
	public int getEventIndex() {
		return eventIndex;
	}
	
	/**
	 * 如果是缓存，则为真，在其他情况下则为假
	 * @return 如果是缓存，则为真，在其他情况下则为假
	 */
	public boolean isCache() {
		return isCache;
	}
	
	/**
	 * 只返回要显示的AdInfo
	 * @return 获取的Impression，无广告时为null
	 */
	public AdInfo getAdInfo() {
		// currentViewIndex must be below the number of impressions, because it is not
		// range-checked here.
		return (getImpressions().size() > 0) ? getImpressions().get(currentViewIndex) : null;
	}
	
	/**
	 * 分段显示时，获取指定索引的AdInfo
	 */
	public AdInfo getAdInfoAtIndex(int index) {
		return getImpressions().get(index);
	}
	
	public long getImpressionRequestTime() {
		// Returns 0 before start(), because no packet exists yet.
		return (impressionPacket == null) ? 0 : impressionPacket.getProcessTime();
	}
	
	public long getImageDownloadTime() {
		return 0;
	}

	public boolean isCacheValid() {
		boolean allValid = true;
		for (AdInfo ai : getImpressions()) {
			// A single ad that is null, invalid, expired, in test mode or not DONE makes the
			// result false. For example, two ads where one is ERROR give false, while an empty
			// list gives true.
			if (ai == null || !ai.isValid() || ai.isExpired() || ai.isTestModeEnabled() || ai.content.status != AdInfo.CONTENT_STATUS.DONE) {
				allValid = false;
				break;
			}
		}
		return allValid;
	}
}
