/*
 * Gives every test subclass a fresh local HTTP server fed from stubs/server/data.json and the
 * running Application. It also supplies helpers that start the launcher activity and poll the main
 * looper until an asynchronous condition holds.
 */
package com.brirevio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * Runs the replacement server at the port that baseurl names, and starts the app as its launcher
 * does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected AppServer server;
	protected AppsBuilderApplication app;

	@Before
	public void startServer() throws Exception {
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		// The port comes from the baseurl resource, so the app's requests reach this server
		// without any other setting.
		server = new AppServer(new File("stubs/server/data.json"), URI.create(app.getString(R.string.baseurl)).getPort());
		// The client lives in a static field that outlives a single test, so it is cleared before
		// each one.
		AppsBuilderApplication.mLocationClient = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static AppsBuilderMain start(Intent intent) {
		// setup drives the activity through create, start and resume, so onCreate's start sequence
		// begins here.
		return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
	}

	/** Starts the app and waits for the login dialog, or the dialog that follows a stored login. */
	protected static AppsBuilderMain startToDialog(String message) {
		AppsBuilderMain activity = start(null);
		// Both the message text and the login view's visibility must match, since the same dialog
		// layout later shows other messages too.
		waitFor(() -> message.equals(text(activity, R.id.message)) && shown(activity, R.id.login));
		return activity;
	}

	protected static void logIn(AppsBuilderMain activity, String password) {
		((EditText) activity.findViewById(R.id.username)).setText("demo");
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.yes).performClick();
	}

	protected static void waitFor(BooleanSupplier done) {
		// At most 400 rounds: each advances the main looper 10 ms and sleeps 10 ms so worker
		// threads can finish, giving about 4 s of waiting before the test fails.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Fails the test when the condition never became true.
		assertTrue(done.getAsBoolean());
	}

	protected static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	protected static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view == null ? null : ((TextView) view).getText().toString();
	}
}
