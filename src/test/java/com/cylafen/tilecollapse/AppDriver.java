package com.cylafen.tilecollapse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as Android would under Robolectric: a fresh Singleton for each test, the launch
 * from the launcher, and the activities that the app starts.
 */
class AppDriver {

	/** Singleton is static app state; each test starts the app anew, as a new process would. */
	static void newProcess() throws Exception {
		java.lang.reflect.Field instance = Singleton.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		waitForServer();
	}

	static void waitForServer() throws Exception {
		int port = Integer.getInteger("https.proxyPort");
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
				return;
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** Runs the main looper until the condition holds, letting background tasks finish meanwhile. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Waits for the activity to start one of the given class, and starts it. */
	static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
		return start(from, type).get();
	}

	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) throws InterruptedException {
		idleUntil(() -> {
			Intent intent = shadowOf(from).peekNextStartedActivity();
			return intent != null && intent.getComponent().getClassName().equals(type.getName());
		});
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
	}

	/** Draws at the current time: a window that the host does not draw keeps an old drawing time. */
	private static void draw(View root, Bitmap bitmap) throws Exception {
		java.lang.reflect.Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(root);
		java.lang.reflect.Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
		drawingTime.setAccessible(true);
		drawingTime.setLong(info, android.os.SystemClock.uptimeMillis());
		bitmap.eraseColor(0);
		root.draw(new Canvas(bitmap));
	}

	static IntroActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
	}

	/** Launches the app and follows it from the intro to the main menu. */
	static MainMenuActivity startToMenu() throws Exception {
		newProcess();
		return next(launch(), MainMenuActivity.class);
	}

	/** Draws the screen once to start its animations, lets them end, then saves it as a PNG file. */
	static Bitmap screenshot(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		draw(root, bitmap);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		draw(root, bitmap);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}
}
