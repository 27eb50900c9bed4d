/*
 * Observes the splash setup stream for SplashActivity. Opening the home screen is timed from
 * subscription, not from anything the stream emits, and errors and completion are ignored.
 */
package com.valsalix.gamebooster.pro.ui;

import android.os.Handler;

import io.reactivex.observers.DisposableObserver;

public class HomeNavigationObserver extends DisposableObserver<Boolean> {

	private final SplashActivity activity;

	public HomeNavigationObserver(SplashActivity activity) {
		this.activity = activity;
	}

	public void onResult(Boolean result) {
	}

	public final void navigateHome() {
		SplashActivity.navigateToHome(activity);
	}

	@Override
	public void onStart() {
		try {
			// Handler() binds to the subscribing thread's looper, which is the main thread here.
			// Home opens 1200 ms after subscription even if no onNext ever arrives.
			new Handler().postDelayed(this::navigateHome, 1200L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNext(Boolean result) {
		onResult(result);
	}

	@Override
	public void onError(Throwable throwable) {

	}

	@Override
	public void onComplete() {
	}

}
