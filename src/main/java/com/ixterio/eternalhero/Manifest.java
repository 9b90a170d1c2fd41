package com.ixterio.eternalhero;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	/**
	 * Holds the permission name for receiving cloud-to-device messages, scoped to this app's
	 * package.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "com.ixterio.eternalhero.permission.C2D_MESSAGE";
	}
}
