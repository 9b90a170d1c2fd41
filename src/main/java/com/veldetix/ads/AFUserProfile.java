package com.veldetix.ads;

/**
 * The server's identity of this install: the device id and the device market app id from the
 * session reply. Both are null until a session has succeeded.
 */
public class AFUserProfile {
	/**
	 * Created eagerly, so getInstance needs no lock.
	 */
	private static final AFUserProfile instance = new AFUserProfile();

	/**
	 * volatile so a value set on one thread is seen by readers on others.
	 */
	private volatile String deviceId = null;
	private volatile String deviceMarketAppId = null;

	private AFUserProfile() { }

	public static AFUserProfile getInstance() {
		return instance;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceMarketAppId() {
		return deviceMarketAppId;
	}

	public void setDeviceMarketAppId(String deviceMarketAppId) {
		this.deviceMarketAppId = deviceMarketAppId;
	}
}
