/*
 * Stand-in for the Facebook SDK's request runner: it posts nowhere. A request runs on its own
 * thread, writes the post to the log and answers with a new post id.
 */
package com.facebook.android;

import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unlike the SDK runner, which hands each request to its Facebook object to send, this stub never
 * uses that object and only logs httpMethod and graphPath.
 */
public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private static final AtomicLong POST_IDS = new AtomicLong(System.currentTimeMillis());

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token = params.getString("access_token");
				if (token == null || "".equals(token)) {
					listener.onFacebookError(new FacebookError("An active access token must be used."), state);
					return;
				}
				byte[] picture = params.getByteArray("picture");
				Log.i("Facebook", httpMethod + " " + graphPath + ", message: " + params.getString("message")
						+ ", picture: " + (picture == null ? 0 : picture.length) + " bytes");
				listener.onComplete("{\"id\":\"" + POST_IDS.incrementAndGet() + "\"}", state);
			}
		}).start();
	}
}
