/*
 * Stand-in for the Facebook sign-in SDK, which this build can't have: it holds only what
 * FacebookShareActivity calls. authorize() signs in at once, with no dialog and no network.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken = null;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Answers later on the main thread, as a finished login would, with a new access token.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode,
			final DialogListener listener) {
		accessToken = appId + "-" + UUID.randomUUID();
		final Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * The login above finishes without another activity, so there is no result to take.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void logout(Context context) throws IOException {
		accessToken = null;
	}
}
