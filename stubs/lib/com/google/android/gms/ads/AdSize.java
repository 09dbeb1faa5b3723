// Stand-in for AdMob's AdSize: only the smart banner (full width, height chosen by the screen).
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
