/*
 * Adds nothing and behaves exactly as UnityPlayerNativeActivity under another name.
 */
package com.ixterio.eternalhero;

public class UnityPlayerActivity extends UnityPlayerNativeActivity 
{
	
}
