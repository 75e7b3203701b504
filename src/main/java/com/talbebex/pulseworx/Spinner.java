/*
 * Shows a busy overlay over an activity until stop() or a timeout. start() cancels any earlier
 * timer, adds the overlay once and posts a timer on the main looper. The timer hides the overlay
 * and calls the callback; stop() removes a pending timer and hides the overlay on the main thread.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * A busy overlay on its activity: the countdownspinner layout with a message and a turning image.
 * When the time runs out before stop() the overlay goes and the callback is told. stop() may be
 * called from any thread.
 */
public class Spinner {

	public interface SpinnerTimeoutCallback {
		void SpinnerTimeout(PWXBase obj);
	}

	private final Activity activity;
	private final SpinnerTimeoutCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private View overlay;
	private Runnable timeout;

	public Spinner(Activity activity, SpinnerTimeoutCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Shows the overlay with message and calls the callback with obj after timeoutMs milliseconds,
	 * unless stop() comes first. Called on the UI thread.
	 */
	public void start(String message, int timeoutMs, final PWXBase obj) {
		// Calling stop() first makes a second start() replace the earlier timer rather than leave
		// two running.
		stop();
		if (overlay == null) {
			overlay = LayoutInflater.from(activity).inflate(R.layout.countdownspinner, null);
		}
		// The overlay is inflated and added once, then reused; without the parent check each start
		// would add another copy.
		if (overlay.getParent() == null) {
			activity.addContentView(overlay, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		((TextView) overlay.findViewById(R.id.timeouttext)).setText(message);
		overlay.findViewById(R.id.timeoutview).startAnimation(
				AnimationUtils.loadAnimation(activity, R.anim.timeoutspinner));
		overlay.setVisibility(View.VISIBLE);

		final Runnable expired = new Runnable() {
			public void run() {
				hide();
				callback.SpinnerTimeout(obj);
			}
		};
		timeout = expired;
		handler.postDelayed(expired, timeoutMs);
	}

	public void stop() {
		Runnable pending = timeout;
		timeout = null;
		if (pending != null) {
			handler.removeCallbacks(pending);
		}
		// Views may only be changed on the main thread, so a call from another thread posts the
		// hiding to the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			hide();
		} else {
			handler.post(new Runnable() {
				public void run() {
					hide();
				}
			});
		}
	}

	private void hide() {
		if (overlay != null) {
			overlay.findViewById(R.id.timeoutview).clearAnimation();
			overlay.setVisibility(View.GONE);
		}
	}
}
