package com.ValviRio.SaifNabil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Records the app's local broadcasts of the given actions, and runs the services that the app starts. */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new CopyOnWriteArrayList<>();

	Broadcasts(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** Waits, running the main looper, until the app's background threads make the condition true. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("Timed out");
	}

	/** The first broadcast of the action, waiting for it. */
	Intent await(String action) throws InterruptedException {
		until(() -> count(action) > 0);
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		throw new AssertionError("No broadcast " + action);
	}

	int count(String action) {
		shadowOf(Looper.getMainLooper()).idle();
		int count = 0;
		for (Intent intent : received) {
			count += action.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	/** Runs the next service that the app started, as Android would, checking its class. */
	static <T extends Service> ServiceController<T> runNext(Class<T> serviceClass) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null || !serviceClass.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("Not started: " + serviceClass.getSimpleName() + ", but " + intent);
		}
		return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
	}
}
