package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Fabric's entry point: it takes the app's kits and logs them under the tag "Fabric". */
public class Fabric {
	private final List<Kit> kits;

	private Fabric(List<Kit> kits) {
		this.kits = kits;
	}

	public static Fabric with(Context context, Kit... kits) {
		List<Kit> list = new ArrayList<Kit>();
		List<String> names = new ArrayList<String>();
		for (Kit kit : kits) {
			list.add(kit);
			names.add(kit.getClass().getSimpleName());
		}
		Log.i("Fabric", "with " + context.getPackageName() + " kits=" + names);
		// The kits are only kept and logged, never started, unlike Fabric, which initializes each
		// kit.
		return new Fabric(list);
	}
}
