package com.samsung.android.sdk.imagefilter;

import android.content.Context;

import com.samsung.android.sdk.SamsungSdkManager;
import com.samsung.android.sdk.interfaces.ISamsungSdk;

/**
 * ImageFilter SDK
 * 
 */
public class Sif implements ISamsungSdk {
	private static final String VERSION = "1.0";
	private static final String CODENAME = "Trieste";
	private static final int VERSION_LEVEL = 1;
	/**
	 * Static, so the native library loads once per process however many Sif instances exist.
	 */
	private static boolean mIsInitialized = false;
	private SamsungSdkManager mSPenSdk = new SamsungSdkManager();

	@Override
	public void initialize(Context context) {
		if (context == null)
			throw new IllegalArgumentException("context is null");
		// The flag is set only after loadLibrary returns, so an Exception from it leaves the flag
		// false and the next call tries again.
		if (mIsInitialized == false) {
			try {
				System.loadLibrary("SPenImageFilterLibs");
				mIsInitialized = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets the SDK version.
	 * 
	 * @return The SDK version.
	 */
	@Override
	public String getVersion() {
		return VERSION;

	}

	/**
	 * Gets the SDK version code name.
	 * 
	 * @return The SDK version code name.
	 */
	public String getVersionCodename() {
		return CODENAME;
	}

	/**
	 * Gets the SDK version level.
	 * 
	 * @return The SDK version level.
	 */
	@Override
	public int getVersionLevel() {
		return VERSION_LEVEL;
	}

	/**
	 * Requests an update through the SDK manager once the library is loaded.
	 */
	@Override
	public void requestUpdate() {
		// Does nothing until the native library has loaded.
		if (mIsInitialized == true) {
			mSPenSdk.requestUpdate();
		}
	}

}
