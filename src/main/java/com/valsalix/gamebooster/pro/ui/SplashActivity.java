package com.valsalix.gamebooster.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.valsalix.gamebooster.pro.R;

import unnamed.AppSetupHelper;
import unnamed.BackgroundSchedulers;
import unnamed.BaseActivity;
import unnamed.DisposableHandle;
import unnamed.DisposableHelper;
import unnamed.MainScheduler;
import unnamed.PrefsHelper;
import unnamed.ResultEmitter;
import unnamed.SingleCreator;

/**
 * Launch screen. After 500 ms it runs preparation on the io scheduler, and HomeNavigationObserver
 * moves on to HomeActivity.
 */
public class SplashActivity extends BaseActivity {

	public static void navigateToHome(SplashActivity activity) {
		activity.startHomeActivity();
	}

	// Runs off the main thread: initialises preferences and app setup, then signals completion.
	public final void prepareApp(ResultEmitter emitter) {
		if (!emitter.isDisposed()) {
			PrefsHelper.of(SplashActivity.this);
			AppSetupHelper.prepare(SplashActivity.this);
		}
		// Each emit is skipped once the subscription is disposed, so nothing is delivered after it
		// is dropped.
		if (!emitter.isDisposed()) emitter.onNext(Boolean.TRUE);
		if (!emitter.isDisposed()) emitter.onComplete();
	}

	public final void loadInitialData() {
		DisposableHelper.track(
				(DisposableHandle) SingleCreator.create(this::prepareApp)
						.subscribeOn(BackgroundSchedulers.io())
						.observeOn(MainScheduler.main())
						.subscribe(new HomeNavigationObserver(SplashActivity.this)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		scheduleStart();
	}

	public final void scheduleStart() {
		// Handler() uses the calling thread's looper. Since this is called from onCreate,
		// loadInitialData runs on the main thread.
		new Handler().postDelayed(this::loadInitialData, 500L);
	}

	public final void startHomeActivity() {
		Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

}
