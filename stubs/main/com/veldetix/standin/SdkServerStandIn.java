package com.veldetix.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * Stand-in for the SDK's ad server (the real service can't be had here): an HTTP server on
 * 127.0.0.1 that answers the endpoints the SDK's packets call, from the apps and campaigns a test
 * registers, and records every request it receives. start() points AFUrl at it through the
 * "veldetix.server" system property.
 */
public class SdkServerStandIn {
	public static final int NATIVE = 0;
	public static final int WEB = 1;

	/** Retry delay carried by the errors of failNextAdRequests. */
	private static final long RETRY_TIMER_MILLIS = 1000;

	/** One request as received: method, path and the decoded form (or query) fields. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> fields;
		/** HTTP status of the reply. */
		public int status;

		Request(String method, String path, Map<String, String> fields) {
			this.method = method;
			this.path = path;
			this.fields = fields;
		}

		public String get(String field) {
			return fields.get(field);
		}

		@Override
		public String toString() {
			return method + " " + path + " " + fields + " -> " + status;
		}
	}

	/** A campaign the server matches; setters return this so they chain. */
	public class Campaign {
		public final int id;
		final Integer eventIndex;
		final int viewType;
		final String clickUrl;
		boolean serveImage = true;
		String html;
		boolean displayCloseButton = true;
		long expireSeconds;
		JsonObject promotion;
		JsonObject reward;
		final JsonArray rewardItems = new JsonArray();
		Long controlGroupExpireSeconds;
		String testToken;

		Campaign(int id, Integer eventIndex, int viewType, String clickUrl) {
			this.id = id;
			this.eventIndex = eventIndex;
			this.viewType = viewType;
			this.clickUrl = clickUrl;
		}

		/** Whether GET /images/<id>.png answers with the PNG (true) or 404 (false). */
		public Campaign serveImage(boolean serve) {
			synchronized (SdkServerStandIn.this) {
				serveImage = serve;
			}
			return this;
		}

		/** html_code of a WEB campaign (the SDK keeps it only when it contains "action/back"). */
		public Campaign html(String htmlCode) {
			synchronized (SdkServerStandIn.this) {
				html = htmlCode;
			}
			return this;
		}

		public Campaign displayCloseButton(boolean display) {
			synchronized (SdkServerStandIn.this) {
				displayCloseButton = display;
			}
			return this;
		}

		public Campaign expireSeconds(long seconds) {
			synchronized (SdkServerStandIn.this) {
				expireSeconds = seconds;
			}
			return this;
		}

		/** An item promotion; served only to requests with promotion_flag=true. */
		public Campaign promotion(String actionType, String name, String uniqueValue, String currencyCode,
				int discountTypeId, double discountValue) {
			synchronized (SdkServerStandIn.this) {
				promotion = new JsonObject();
				promotion.addProperty("action_type", actionType);
				promotion.addProperty("discount_type_id", discountTypeId);
				promotion.addProperty("discount_value", discountValue);
				promotion.addProperty("name", name);
				promotion.addProperty("currency_code", currencyCode);
				promotion.addProperty("unique_value", uniqueValue);
			}
			return this;
		}

		/** Serves the campaign to the control group of an A/B test (test_group_type_id 1); 0 never expires. */
		public Campaign controlGroup(long testExpireSeconds) {
			synchronized (SdkServerStandIn.this) {
				controlGroupExpireSeconds = testExpireSeconds;
			}
			return this;
		}

		/** The test_token of the campaign's last served impression; null before one. */
		public String testToken() {
			synchronized (SdkServerStandIn.this) {
				return testToken;
			}
		}

		/** A reward (ordinals of AdInfo.REWARD_TYPE / REWARD_LOGIC_TYPE); add items with rewardItem. */
		public Campaign reward(int rewardType, int rewardLogicType, long rewardExpireSeconds) {
			synchronized (SdkServerStandIn.this) {
				reward = new JsonObject();
				reward.addProperty("reward_logic_type", rewardLogicType);
				reward.addProperty("reward_type", rewardType);
				reward.addProperty("expire_seconds", rewardExpireSeconds);
				reward.addProperty("reward_identifier", "campaign-" + id);
			}
			return this;
		}

		public Campaign rewardItem(String name, String uniqueValue, int quantity) {
			synchronized (SdkServerStandIn.this) {
				JsonObject item = new JsonObject();
				item.addProperty("name", name);
				item.addProperty("unique_value", uniqueValue);
				item.addProperty("quantity", quantity);
				item.addProperty("security_token", UUID.randomUUID().toString());
				rewardItems.add(item);
			}
			return this;
		}
	}

	/** A reward token this server issued. */
	private static class IssuedReward {
		final String deviceId;
		boolean rewarded;

		IssuedReward(String deviceId) {
			this.deviceId = deviceId;
		}
	}

	private final Gson gson = new Gson();
	private HttpServer server;
	private String baseUrl;

	private final Set<String> apiKeys = new HashSet<String>();
	/** "api_key device_id" -> device_market_app_id. */
	private final Map<String, String> deviceMarketAppIds = new HashMap<String, String>();
	/** device_market_app_id -> custom_parameters of its last profile update. */
	private final Map<String, JsonElement> customParameters = new HashMap<String, JsonElement>();
	private final List<Campaign> campaigns = new ArrayList<Campaign>();
	private final Map<String, IssuedReward> rewardTokens = new HashMap<String, IssuedReward>();
	private final Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();
	private final List<Request> requests = new ArrayList<Request>();
	private final Set<Request> awaited = new HashSet<Request>();

	private List<String> stickinessCustomParameters;
	private long customParamsTimerMillis = 10000;
	private int failingAdRequests;
	private int nextDeviceMarketAppId = 1001;
	private int nextCampaignId = 1;
	private int nextImpressionId = 1;

	/** Starts on a free port of 127.0.0.1, sets "veldetix.server" and returns the base URL. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("veldetix.server", baseUrl);
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("veldetix.server");
	}

	public synchronized void addApp(String apiKey) {
		apiKeys.add(apiKey);
	}

	/** Sent as config.stickiness_custom_parameters; null (the default) leaves it out. */
	public synchronized void setStickinessCustomParameters(List<String> keys) {
		stickinessCustomParameters = keys;
	}

	/** Sent as config.request_data.custom_params_timer_milliseconds. */
	public synchronized void setCustomParamsTimerMillis(long millis) {
		customParamsTimerMillis = millis;
	}

	/** A campaign for one event index, or for any when eventIndex is null; viewType NATIVE or WEB. */
	public synchronized Campaign addCampaign(Integer eventIndex, int viewType, String clickUrl) {
		Campaign campaign = new Campaign(nextCampaignId++, eventIndex, viewType, clickUrl);
		campaigns.add(campaign);
		return campaign;
	}

	/** The next n ad requests (plain or queued) get a server error with retry_timer_milliseconds. */
	public synchronized void failNextAdRequests(int n) {
		failingAdRequests = n;
	}

	/** The requests received so far for path (a path ending in "/" matches all paths under it). */
	public synchronized List<Request> requests(String path) {
		List<Request> list = new ArrayList<Request>();
		for (Request request : requests) {
			if (request.path.equals(path) || (path.endsWith("/") && request.path.startsWith(path))) {
				list.add(request);
			}
		}
		return list;
	}

	/**
	 * The oldest request for path that no earlier awaitRequest returned, waiting up to
	 * timeoutMillis for it; null when none came.
	 */
	public synchronized Request awaitRequest(String path, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			for (Request request : requests(path)) {
				if (awaited.add(request)) {
					return request;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	// --------------------------------------------------------------------------------------------

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> fields = parseForm(method.equals("GET") ? query : body);
		Request request = new Request(method, path, fields);

		String contentType = "application/json; charset=utf-8";
		byte[] reply;
		synchronized (this) {
			if (method.equals("GET") && path.matches("/images/\\d+\\.png")) {
				reply = image(Integer.parseInt(path.substring(8, path.length() - 4)));
				if (reply != null) {
					request.status = 200;
					contentType = "image/png";
				} else {
					request.status = 404;
					reply = error(7, "no image " + path).toString().getBytes(StandardCharsets.UTF_8);
				}
			} else {
				JsonObject json;
				try {
					json = route(method, path, fields, request);
				} catch (RuntimeException e) {
					json = fail(request, 500, -1, e.toString());
				}
				reply = json.toString().getBytes(StandardCharsets.UTF_8);
			}
			requests.add(request);
			notifyAll();
		}

		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(request.status, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** Answers a JSON endpoint and sets request.status. */
	private JsonObject route(String method, String path, Map<String, String> f, Request request) {
		request.status = 200;
		String apiKey = f.get("api_key");
		boolean knownApp = apiKey != null && apiKeys.contains(apiKey);
		String dmaId = f.get("device_market_app_id");
		boolean knownDevice = dmaId != null && deviceMarketAppIds.containsValue(dmaId);

		if (method.equals("POST") && path.equals("/app_sessions")) {
			if (!knownApp) {
				return fail(request, 401, 12, "unknown api_key");
			}
			return session(apiKey, f.get("device_id"));
		}
		if (method.equals("POST") && (path.equals("/ad_requests") || path.equals("/ad_requests/queued"))) {
			if (!knownApp) {
				return fail(request, 401, 6, "unknown api_key");
			}
			if (failingAdRequests > 0) {
				failingAdRequests--;
				JsonObject reply = fail(request, 500, 6, "server error");
				reply.getAsJsonObject("error").addProperty("retry_timer_milliseconds", RETRY_TIMER_MILLIS);
				return reply;
			}
			JsonObject reply = impressions(f);
			if (reply == null) {
				return fail(request, 404, 6, "no campaign matched");
			}
			return reply;
		}
		if (method.equals("PUT") && path.startsWith("/device_market_apps/")) {
			String id = path.substring("/device_market_apps/".length());
			if (!knownApp || !deviceMarketAppIds.containsValue(id)) {
				return fail(request, 404, 12, "unknown device_market_app " + id);
			}
			JsonElement params = parseJson(f.get("custom_parameters"));
			if (params != null && params.isJsonObject()) {
				customParameters.put(id, params);
			}
			return new JsonObject();
		}
		if (method.equals("POST") && path.equals("/push_notifications/register")) {
			if (!knownApp || !knownDevice) {
				return fail(request, 404, 22, "unknown device_market_app_id");
			}
			return new JsonObject();
		}
		if (method.equals("POST") && path.equals("/purchases")) {
			if (!knownApp || !knownDevice) {
				return fail(request, 404, 23, "unknown device_market_app_id");
			}
			if (f.get("item_id") == null || f.get("item_id").isEmpty()) {
				return fail(request, 400, 23, "missing item_id");
			}
			return new JsonObject();
		}
		if (method.equals("POST") && path.equals("/ad_impressions/rewarded")) {
			if (!knownApp) {
				return fail(request, 401, 19, "unknown api_key");
			}
			IssuedReward issued = rewardTokens.get(f.get("reward_token"));
			boolean valid = issued != null && !issued.rewarded && Objects.equals(issued.deviceId, f.get("device_id"));
			if (valid) {
				issued.rewarded = true;
			}
			JsonObject rewardData = new JsonObject();
			rewardData.addProperty("valid", valid);
			JsonObject reply = new JsonObject();
			reply.add("reward_data", rewardData);
			return reply;
		}
		return fail(request, 404, -1, "no such endpoint " + method + " " + path);
	}

	private JsonObject session(String apiKey, String deviceId) {
		String key = apiKey + " " + deviceId;
		String dmaId = deviceMarketAppIds.get(key);
		if (dmaId == null) {
			dmaId = Integer.toString(nextDeviceMarketAppId++);
			deviceMarketAppIds.put(key, dmaId);
		}

		JsonObject device = new JsonObject();
		device.addProperty("device_id", deviceId);
		device.addProperty("device_market_app_id", dmaId);

		JsonObject requestData = new JsonObject();
		requestData.addProperty("connection_timeout_milliseconds", 11000);
		requestData.addProperty("message_timeout_milliseconds", 10000);
		requestData.addProperty("content_timeout_milliseconds", 5000);
		requestData.addProperty("custom_params_timer_milliseconds", customParamsTimerMillis);
		JsonObject viewData = new JsonObject();
		viewData.addProperty("delay_animation_duration_milliseconds", 250);
		viewData.addProperty("show_animation_duration_milliseconds", 300);
		viewData.addProperty("close_animation_duration_milliseconds", 300);
		JsonObject config = new JsonObject();
		config.add("request_data", requestData);
		config.add("view_data", viewData);
		if (stickinessCustomParameters != null) {
			config.add("stickiness_custom_parameters", gson.toJsonTree(stickinessCustomParameters));
		}

		JsonObject reply = new JsonObject();
		reply.add("device", device);
		reply.add("config", config);
		JsonElement params = customParameters.get(dmaId);
		reply.add("custom_parameters", params != null ? params.deepCopy() : new JsonObject());
		return reply;
	}

	/** The ImpressionJson reply for the matched campaigns, or null when none matched. */
	private JsonObject impressions(Map<String, String> f) {
		int eventIndex = parseInt(f.get("event_index"), -1);
		boolean promotionFlag = "true".equals(f.get("promotion_flag"));
		Set<Integer> blocked = new HashSet<Integer>();
		JsonElement blockedJson = parseJson(f.get("blocked_ad_campaign_ids"));
		if (blockedJson != null && blockedJson.isJsonArray()) {
			for (JsonElement id : blockedJson.getAsJsonArray()) {
				blocked.add(id.getAsInt());
			}
		}

		JsonArray list = new JsonArray();
		for (Campaign c : campaigns) {
			if ((c.eventIndex != null && c.eventIndex != eventIndex) || blocked.contains(c.id)
					|| (c.promotion != null && !promotionFlag)) {
				continue;
			}
			list.add(impression(c, f.get("device_id")));
		}
		if (list.size() == 0) {
			return null;
		}

		JsonObject auth = new JsonObject();
		auth.addProperty("access_token", UUID.randomUUID().toString());
		JsonObject cache = new JsonObject();
		cache.addProperty("disable_cache_flag", false);
		cache.addProperty("logic_flag", false);
		JsonObject reply = new JsonObject();
		reply.add("auth", auth);
		reply.add("cache", cache);
		reply.add("impressions", list);
		return reply;
	}

	private JsonObject impression(Campaign c, String deviceId) {
		int impressionId = nextImpressionId++;

		JsonObject ad = new JsonObject();
		ad.addProperty("id", impressionId);
		ad.addProperty("ad_type", c.viewType == WEB ? "html" : "image");
		ad.addProperty("click_url", c.clickUrl);
		if (c.viewType == NATIVE) {
			ad.addProperty("image_url", baseUrl + "/images/" + c.id + ".png");
		}
		ad.addProperty("html_code", c.html);
		ad.addProperty("logic_flag", false);
		ad.addProperty("disable_cache_flag", false);
		ad.addProperty("expire_seconds", c.expireSeconds);

		JsonObject frame = new JsonObject();
		frame.addProperty("frame_color", "000000");
		frame.addProperty("bar_height", 0);
		frame.addProperty("bar_title_image_flag", false);

		JsonObject closeMode = new JsonObject();
		closeMode.addProperty("display_close_btn_flag", c.displayCloseButton);
		closeMode.addProperty("bg_flag", false);
		JsonObject view = new JsonObject();
		view.addProperty("view_type", c.viewType);
		view.addProperty("override_close_mode_flag", false);
		view.addProperty("auto_close_timer", 0);
		view.addProperty("content_size_type_index", 0);
		view.add("close_mode", closeMode);

		JsonObject impression = new JsonObject();
		impression.add("ad_impression", ad);
		impression.add("frame_data", frame);
		impression.add("view_data", view);

		if (c.promotion != null) {
			JsonObject purchase = c.promotion.deepCopy();
			JsonObject action = new JsonObject();
			action.add("action_type", purchase.remove("action_type"));
			action.addProperty("action_token", UUID.randomUUID().toString());
			purchase.addProperty("security_token", UUID.randomUUID().toString());
			action.add("action_target_purchase", purchase);
			impression.add("action_data", action);
		}

		if (c.controlGroupExpireSeconds != null) {
			c.testToken = UUID.randomUUID().toString();
			JsonObject test = new JsonObject();
			test.addProperty("test_group_type_id", 1);
			test.addProperty("test_token", c.testToken);
			test.addProperty("expire_seconds", c.controlGroupExpireSeconds);
			impression.add("test_data", test);
		}

		if (c.reward != null) {
			JsonObject token = new JsonObject();
			token.addProperty("ad_campaign_id", c.id);
			token.addProperty("ad_impression_id", impressionId);
			token.addProperty("nonce", UUID.randomUUID().toString());
			rewardTokens.put(token.toString(), new IssuedReward(deviceId));

			JsonObject reward = c.reward.deepCopy();
			reward.addProperty("token", token.toString());
			reward.add("in_app_items", c.rewardItems.deepCopy());
			impression.add("reward_data", reward);
		}
		return impression;
	}

	/** A PNG of one filled circle, colored by campaign id; null for an unknown or imageless campaign. */
	private byte[] image(int campaignId) throws IOException {
		Campaign campaign = null;
		for (Campaign c : campaigns) {
			if (c.id == campaignId && c.viewType == NATIVE && c.serveImage) {
				campaign = c;
			}
		}
		if (campaign == null) {
			return null;
		}
		byte[] png = images.get(campaignId);
		if (png == null) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 64, 64);
			g.setColor(Color.getHSBColor((campaignId * 0.15f) % 1f, 0.8f, 0.9f));
			g.fillOval(8, 8, 48, 48);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
			images.put(campaignId, png);
		}
		return png;
	}

	private static JsonObject fail(Request request, int status, int type, String message) {
		request.status = status;
		return error(type, message);
	}

	private static JsonObject error(int type, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("type", type);
		error.addProperty("message", message);
		JsonObject reply = new JsonObject();
		reply.add("error", error);
		return reply;
	}

	/** k=v&k2=v2 decoded as UTF-8; a value that is not valid URL encoding is kept as sent. */
	private static Map<String, String> parseForm(String form) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return fields;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(decode(key), decode(value));
		}
		return fields;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static JsonElement parseJson(String s) {
		try {
			return s == null ? null : JsonParser.parseString(s);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
