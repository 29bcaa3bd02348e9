package com.bridarel.supervault;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
