package com.talbebex.pulseworx;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Busy indicator laid over an activity while the app waits for the gateway. When the timeout
 * passes before stop() is called, the callback gets the object that was being waited for.
 */
public class Spinner {

	public interface SpinnerTimeoutCallback {
		void SpinnerTimeout(PWXBase object);
	}

	private Activity _activity;
	private SpinnerTimeoutCallback _callback;
	private Handler _handler = new Handler(Looper.getMainLooper());
	private View _spinnerView;
	private PWXBase _object;

	private Runnable _timeout = new Runnable() {
		public void run() {
			hide();
			_callback.SpinnerTimeout(_object);
		}
	};

	private Runnable _hide = new Runnable() {
		public void run() {
			hide();
		}
	};

	public Spinner(Activity activity, SpinnerTimeoutCallback callback) {
		_activity = activity;
		_callback = callback;
	}

	// Shows the indicator with message and calls back on the main thread after timeoutMs.
	public void start(String message, int timeoutMs, PWXBase object) {
		_handler.removeCallbacks(_timeout);
		hide();
		_object = object;
		ViewGroup content = (ViewGroup) _activity.findViewById(android.R.id.content);
		if (content != null) {
			_spinnerView = _activity.getLayoutInflater().inflate(R.layout.countdownspinner, content, false);
			((TextView) _spinnerView.findViewById(R.id.timeouttext)).setText(message);
			ImageView wheel = (ImageView) _spinnerView.findViewById(R.id.timeoutview);
			// Looked up by name: aapt keeps type 1 for attr, so anim cannot hold R.java's 0x7f01.
			wheel.startAnimation(AnimationUtils.loadAnimation(_activity, ResourceHelper.resourceId(_activity, "timeoutspinner", "anim")));
			content.addView(_spinnerView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		_handler.postDelayed(_timeout, timeoutMs);
	}

	// Cancels the timeout and hides the indicator; may be called from any thread.
	public void stop() {
		_handler.removeCallbacks(_timeout);
		if (Looper.myLooper() == Looper.getMainLooper()) hide();
		else _handler.post(_hide);
	}

	private void hide() {
		if (_spinnerView != null) {
			_spinnerView.clearAnimation();
			ViewGroup parent = (ViewGroup) _spinnerView.getParent();
			if (parent != null) parent.removeView(_spinnerView);
			_spinnerView = null;
		}
	}
}
