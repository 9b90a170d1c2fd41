package com.veldetix.sdk.push;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.packet.AFHttpMethodType;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFHttpUrlConnectionPacket;
import com.veldetix.sdk.packet.QueryString;
import com.veldetix.sdk.util.converter.DefaultToUtf8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the device's push registration id and sends it to the server
 * (POST /push_notifications/register). AFGlobal decides when to send.
 */
public class AFPushManager {
	private static final AFPushManager instance = new AFPushManager();

	/**
	 * Volatile so a value set on one thread is seen by the request built on another.
	 */
	private static volatile String pushRegistrationId = null;
	private static volatile String pushToken = null;

	/** The registration request under way, null when none. */
	private AFHttpUrlConnectionPacket registrationPacket = null;

	private AFPushManager() { }

	public static AFPushManager getInstance() {
		return instance;
	}

	public static String getPushRegistrationId() {
		return pushRegistrationId;
	}

	public static void setPushRegistrationId(String registrationId) {
		pushRegistrationId = registrationId;
	}

	/**
	 * Sent once with the next impression request, which clears it.
	 */
	public static String getPushToken() {
		return pushToken;
	}

	public static void setPushToken(String token) {
		pushToken = token;
	}

	/**
	 * Sends the current registration id, replacing a request still under way. A server error is
	 * reported through AFGlobal.onExceptionCaught.
	 */
	public synchronized void requestRegistration() {
		// Cancels the old request first, so at most one registration request is kept.
		cancelRegistrationRequest();

		// Read once here, so a later setPushRegistrationId does not change this request's body.
		final String registrationId = pushRegistrationId;
		AFHttpUrlConnectionPacket packet = new AFHttpUrlConnectionPacket(AFHttpMethodType.POST, AFUrl.PUSH_REGISTRATION.toString()) {

			@Override
			public void onSetBody(OutputStream output) throws IOException {
				QueryString eQuery = deviceQuery();
				eQuery.put("push_id", DefaultToUtf8.encode(registrationId));

				writeQuery(output, eQuery);
			}

			@Override
			public void onResponse(InputStream inputStream) throws Exception {
				AFException exception = errorReply(inputStream, AFExceptionCode.INVALID_PUSH_REGISTRATION_REQUEST);
				if (exception != null) {
					throw exception;
				}
			}
		};
		packet.setHttpPacketHandler(new AFHttpPacketHandler<AFHttpUrlConnectionPacket>() {
			@Override
			public void onFinish(AFHttpUrlConnectionPacket finished) {
				// Same monitor as the synchronized methods.
				synchronized (AFPushManager.this) {
					// A canceled packet that finishes late must not clear the newer request that
					// replaced it.
					if (registrationPacket == finished) {
						registrationPacket = null;
					}
				}
			}
		});

		// Assigned under the lock, so an onFinish that fires at once waits and still finds this
		// packet.
		registrationPacket = packet;
		AFHttpPacketProcessor.getInstance().addPacket(packet);
	}

	/**
	 * Cancels the registration request under way, if any.
	 */
	public synchronized void cancelRegistrationRequest() {
		if (registrationPacket != null) {
			registrationPacket.cancel();
			registrationPacket = null;
		}
	}
}
