package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult: the status code the game compares against. */
public class ConnectionResult {
	/** Google Play services is present and usable. */
	public static final int SUCCESS = 0;
}
