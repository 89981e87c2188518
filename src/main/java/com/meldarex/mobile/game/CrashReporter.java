package com.meldarex.mobile.game;

import android.util.Log;

/** Reports errors that stop a launch. */
public final class CrashReporter {
	private static final String TAG = "RebornCrash";

	private CrashReporter() {
	}

	public static void reportError(String where, Throwable error) {
		Log.e(TAG, where, error);
	}
}
