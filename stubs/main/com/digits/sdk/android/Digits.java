package com.digits.sdk.android;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Digits phone sign-in kit: only handed to Fabric.with. */
public class Digits extends Kit {
}
