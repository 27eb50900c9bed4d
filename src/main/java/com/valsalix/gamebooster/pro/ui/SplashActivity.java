/*
 * Splash screen that waits 500 ms, then runs a preference and app-setup task on an IO thread and
 * observes it on the main thread with HomeNavigationObserver. That observer opens HomeActivity
 * 1200 ms after subscribing, roughly 1.7 s after onCreate, whether or not setup has finished. The
 * subscription is registered through DisposableHelper.track.
 */
package com.valsalix.gamebooster.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.valsalix.gamebooster.pro.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import unnamed.AppSetupHelper;
import unnamed.BaseActivity;
import unnamed.DisposableHelper;
import unnamed.PrefsHelper;

public class SplashActivity extends BaseActivity {

	public static void navigateToHome(SplashActivity activity) {
		activity.startHomeActivity();
	}

	// Runs off the main thread: initialises preferences and app setup, then signals completion.
	public final void prepareApp(ObservableEmitter<Boolean> emitter) {
		// Disposal is checked before the setup work and before each signal, so a disposed
		// subscription skips whatever steps remain without emitting.
		if (!emitter.isDisposed()) {
			PrefsHelper.of(SplashActivity.this);
			AppSetupHelper.prepare(SplashActivity.this);
		}
		if (!emitter.isDisposed()) emitter.onNext(Boolean.TRUE);
		if (!emitter.isDisposed()) emitter.onComplete();
	}

	public final void loadInitialData() {
		DisposableHelper.track(
				Observable.create(this::prepareApp)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribeWith(new HomeNavigationObserver(SplashActivity.this)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		scheduleStart();
	}

	public final void scheduleStart() {
		new Handler().postDelayed(this::loadInitialData, 500L);
	}

	public final void startHomeActivity() {
		Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
		startActivity(intent);
		// Finishing the splash removes it from the back stack, so Back from the home screen does
		// not return here.
		finish();
	}

}
