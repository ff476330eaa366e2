package com.CybeNix.common;

/** Reads back the lines the native engine stand-in (stubs/engine) kept of each call. */
public final class EngineLog {
	/** The kept lines since the last call, one call a line; they are forgotten. */
	public static native String drain();
}
