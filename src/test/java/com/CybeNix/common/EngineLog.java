package com.CybeNix.common;

import com.CybeNix.RichmanOffline.Device;

/** Reads back the lines the native engine stand-in (stubs/engine) kept of each call. */
public final class EngineLog {
	/** The kept lines since the last call, one call a line; they are forgotten. */
	public static native String drain();

	/** Drains until the expected text is among the lines, and returns them. */
	public static String await(String expected) throws InterruptedException {
		StringBuilder seen = new StringBuilder();
		Device.await(() -> seen.append(drain()).indexOf(expected) >= 0);
		return seen.toString();
	}
}
