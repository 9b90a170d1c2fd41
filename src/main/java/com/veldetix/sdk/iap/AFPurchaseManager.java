package com.veldetix.sdk.iap;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.packet.AFHttpMethodType;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFHttpUrlConnectionPacket;
import com.veldetix.sdk.packet.AFImpressionPacket;
import com.veldetix.sdk.packet.QueryString;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Sends logged purchases to the server (POST /purchases), one at a time and in order. Purchases
 * wait in the queue until the device market app id exists; AFGlobal.onFinishSession starts them
 * after a session. Also keeps the purchase of the promotion the user last tapped.
 */
public class AFPurchaseManager {
	/** Connection failures tolerated before the queue waits for the next resetRetry. */
	private static final int MAX_RETRY = 3;

	private static final AFPurchaseManager instance = new AFPurchaseManager();

	/**
	 * The head is the purchase in flight. It leaves only after a reply that is not a connection
	 * failure.
	 */
	private final LinkedList<QueuedPurchase> queue = new LinkedList<QueuedPurchase>();
	/**
	 * Counts connection failures in a row. Sending stops once this passes MAX_RETRY: attempts run
	 * at 0, 1, 2 and 3, so four tries in all before resetRetry.
	 */
	private int retryCount = 0;
	/**
	 * Keeps only one request under way at a time, so the server receives purchases in queue order.
	 */
	private boolean isRequesting = false;

	/** The promotion purchase the user tapped and has not bought or cancelled yet. */
	private AFPurchase promotionPurchase = null;

	private AFPurchaseManager() { }

	public static AFPurchaseManager getInstance() {
		return instance;
	}

	/**
	 * True when no purchase waits to be sent.
	 */
	public synchronized boolean isEmpty() {
		return queue.isEmpty();
	}

	public synchronized void resetRetry() {
		retryCount = 0;
	}

	/**
	 * Queues the purchase. The tokens of a pending promotion with the same item id are copied
	 * onto it, which ends that promotion; otherwise it takes the item's unexpired control-group
	 * test token. It is sent at once when the device market app id
	 * exists. A purchase without type or item id is rejected through the listener.
	 */
	public synchronized void logPurchase(AFPurchase purchase, AFPurchaseExceptionListener listener) {
		// Checked before queuing because PurchasePacket.onSetBody dereferences the currency type.
		if (purchase.getCurrencyType() == null || purchase.getItemId() == null) {
			String field = (purchase.getCurrencyType() == null) ? "type" : "itemId";
			notifyException(purchase, listener, new AFException(AFExceptionCode.INVALID_AFPURCHASE.getType(),
					AFExceptionCode.INVALID_AFPURCHASE.getMessage(field)));
			return;
		}

		// Matching is by item id only. The first purchase of that item consumes the promotion.
		if (promotionPurchase != null && purchase.getItemId().equals(promotionPurchase.getItemId())) {
			purchase.setActionToken(promotionPurchase.getActionToken());
			purchase.setTestToken(promotionPurchase.getTestToken());
			promotionPurchase = null;
		} else {
			// A control-group impression of this item left its test token in the queue; used once.
			Map<String, String> test = AFTestPurchaseQueue.getInstance().get(purchase.getItemId(), 1);
			if (test != null) {
				// Removed even when expired, so a stale entry is never offered to a later
				// purchase.
				AFTestPurchaseQueue.getInstance().remove(purchase.getItemId(), 1);
				if (!isExpired(test.get("expireDate"))) {
					purchase.setTestToken(test.get("testToken"));
				}
			}
		}

		queue.add(new QueuedPurchase(purchase, listener));

		if (AFUserProfile.getInstance().getDeviceMarketAppId() != null) {
			// Gives a queue stalled by connection failures a fresh set of attempts.
			resetRetry();
			startRequest();
		}
	}

	/** An expiry as AFTestPurchaseQueue writes it, in the device's zone; null never expires. */
	private static boolean isExpired(String expireDate) {
		if (expireDate == null) {
			return false;
		}
		try {
			// A new SimpleDateFormat on each call, because instances are not thread-safe and this
			// method is static.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expireDate).before(new Date());
		} catch (ParseException e) {
			// An unparsable expiry counts as expired, so its test token is dropped.
			return true;
		}
	}

	/**
	 * Sends the head of the queue unless a request is under way or the retries are used up; each
	 * finished request starts the next.
	 */
	public synchronized void startRequest() {
		if (isRequesting || queue.isEmpty() || retryCount > MAX_RETRY) {
			return;
		}
		isRequesting = true;

		// Peeked, not removed: after a connection failure the same purchase stays at the head for
		// the retry.
		final QueuedPurchase queued = queue.getFirst();
		PurchasePacket packet = new PurchasePacket(queued.purchase);
		packet.setHttpPacketHandler(new AFHttpPacketHandler<PurchasePacket>() {
			@Override
			public void onFinish(PurchasePacket finished) {
				// Runs on the main looper through the handler.
				onPurchaseFinished(queued, finished);
			}
		});
		AFHttpPacketProcessor.getInstance().addPacket(packet);
	}

	/**
	 * Clears isRequesting. It keeps the purchase on a connection failure and drops it otherwise,
	 * reporting any error, then starts the next request.
	 */
	private void onPurchaseFinished(QueuedPurchase queued, PurchasePacket packet) {
		AFException exception = null;

		synchronized (this) {
			isRequesting = false;

			// Only connection failures are retried. A server error reply ends the purchase and
			// goes to its listener.
			if (packet.isError() && packet.isConnectionError()) {
				// Kept for a retry.
				retryCount++;
				AFLogger.d("purchase request failed to connect, retry = " + retryCount);
			} else {
				queue.remove(queued);
				if (packet.isError()) {
					// A failure without a parsed error reply, such as a thrown parse exception, is
					// reported as INVALID_PURCHASE_REQUEST.
					exception = (packet.exception != null)
							? packet.exception
							: new AFException(AFExceptionCode.INVALID_PURCHASE_REQUEST);
				}
			}
		}

		// The listener is called after the lock is released, so user code never runs while this
		// monitor is held.
		if (exception != null) {
			notifyException(queued.purchase, queued.listener, exception);
		}

		// Also runs after a connection failure, so the same head is retried at once until
		// retryCount passes MAX_RETRY.
		startRequest();
	}

	private void notifyException(AFPurchase purchase, AFPurchaseExceptionListener listener, AFException exception) {
		if (listener != null) {
			listener.onException(purchase, exception);
		} else {
			// Without a listener the error goes to the global handler.
			AFGlobal.onExceptionCaught(exception);
		}
	}

	/**
	 * Keeps the promotion purchase of a tapped item-promotion ad.
	 */
	public synchronized void setPromotionPurchase(AFPurchase purchase) {
		this.promotionPurchase = purchase;
	}

	/**
	 * Drops the pending promotion purchase (the user did not buy).
	 */
	public synchronized void cancelPromotionPurchase() {
		this.promotionPurchase = null;
	}

	/**
	 * Builds the purchase offered by an item-promotion impression; null when the impression has
	 * no target purchase or an unknown action or discount type.
	 */
	public AFPurchase generatePromotionPurchase(AFImpressionPacket.ImpressionJson.Impression json) {
		if (json.action_data == null || json.action_data.action_target_purchase == null) {
			return null;
		}

		AFPurchase.Type type;
		if ("actual_item_promotion".equals(json.action_data.action_type)) {
			type = AFPurchase.Type.HARD_ITEM;
		} else if ("virtual_item_promotion".equals(json.action_data.action_type)) {
			type = AFPurchase.Type.SOFT_ITEM;
		} else {
			return null;
		}

		AFImpressionPacket.PurchaseJson target = json.action_data.action_target_purchase;
		AFPurchase.DiscountType discountType = AFPurchase.DiscountType.fromInteger(target.discount_type_id);
		if (discountType == null) {
			return null;
		}

		// The item id comes from unique_value. logPurchase matches the bought item against it.
		AFPurchase purchase = new AFPurchase.Builder(type)
				.setItemId(target.unique_value)
				.setItemName(target.name)
				.setCurrencyCode(target.currency_code)
				.build();
		purchase.setDiscountType(discountType);
		purchase.setDiscountRate(target.discount_value);
		purchase.setActionToken(json.action_data.action_token);
		// Without test_data the test token is null.
		purchase.setTestToken(json.test_data != null ? json.test_data.test_token : null);

		return purchase;
	}

	/**
	 * Keeps the listener with its purchase, so a later failure reaches the caller that logged it.
	 */
	private static class QueuedPurchase {
		final AFPurchase purchase;
		final AFPurchaseExceptionListener listener;

		QueuedPurchase(AFPurchase purchase, AFPurchaseExceptionListener listener) {
			this.purchase = purchase;
			this.listener = listener;
		}
	}

	/**
	 * POST /purchases for one purchase. A server error reply is kept in exception (and the packet
	 * marked failed) so that the purchase's own listener gets it.
	 */
	static class PurchasePacket extends AFHttpUrlConnectionPacket {
		private final AFPurchase purchase;
		AFException exception = null;

		PurchasePacket(AFPurchase purchase) {
			super(AFHttpMethodType.POST, AFUrl.PURCHASE.toString());
			this.purchase = purchase;
		}

		@Override
		public void onSetBody(OutputStream output) throws IOException {
			// Includes device_market_app_id, which is why logPurchase sends only once that id
			// exists.
			QueryString eQuery = deviceQuery();
			eQuery.put("type", purchase.getCurrencyType().getType());
			eQuery.put("item_id", DefaultToUtf8.encode(purchase.getItemId()));
			eQuery.put("item_name", DefaultToUtf8.encode(purchase.getItemName()));
			eQuery.put("currency_code", DefaultToUtf8.encode(purchase.getCurrencyCode()));
			eQuery.put("price", purchase.getPrice());
			// Milliseconds since the epoch.
			eQuery.put("purchase_date", purchase.getPurchaseDate().getTime());
			eQuery.put("receipt", DefaultToUtf8.encode(purchase.getReceipt()));
			eQuery.put("action_token", DefaultToUtf8.encode(purchase.getActionToken()));
			eQuery.put("test_token", DefaultToUtf8.encode(purchase.getTestToken()));

			writeQuery(output, eQuery);
		}

		@Override
		public void onResponse(InputStream inputStream) throws Exception {
			// An empty body gives INVALID_PURCHASE_REQUEST. A body without an error object means
			// success and gives null.
			exception = errorReply(inputStream, AFExceptionCode.INVALID_PURCHASE_REQUEST);
			if (exception != null) {
				// The packet is failed but not a connection error, so onPurchaseFinished drops the
				// purchase and reports exception instead of retrying.
				error();
			}
		}
	}
}
