package com.CybeNix.RichmanOffline;

public final class BuildConfig {
     public final static boolean DEBUG = true;
}
