// Stand-in for the Batch ad SDK (not served): only what the app calls.
package com.batch.android;

public enum AdMoment {
	DEFAULT
}
