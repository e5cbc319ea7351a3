/*
 * Covers the launcher's start and the small Application state it relies on. This includes the
 * served app JSON and its stored copy, push starts, integrity failures and one-time device
 * registration. It also covers the location client, the category tree, one-shot feeds, the message
 * bar and the first-start flag.
 */
package com.brirevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brirevio.AppsBuilderApplication.ABResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The start and the small state it leans on. */
public class StartTest extends AppTest {

	@Test
	public void releaseStartKeepsTheServedAppAndShowsTheLoginDialog() throws Exception {
		AppsBuilderMain activity = startToDialog("Please log in");

		assertFalse(AppsBuilderApplication.isDemoApp());
		assertEquals(42, AppsBuilderApplication.getAppId());
		assertEquals("http://localhost:8089/", app.getServer());
		// The served JSON is kept both in memory and as the json entry of the shared preferences.
		assertEquals(42, AppsBuilderApplication.getJsonApp(activity).getInt("id"));
		assertEquals(42, new JSONObject(prefs().getString("json", "")).getInt("id"));
	}

	@Test
	public void pushStartShowsItsText() {
		Intent push = new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "New offers");
		AppsBuilderMain activity = start(push);

		assertEquals("New offers", text(activity, R.id.mbMessage));
		// A push start stops before anything is stored, so no server entry is written.
		assertFalse(prefs().contains("server"));
	}

	@Test
	public void appWithoutCategoriesStopsTheStartWithAnError() throws Exception {
		File data = File.createTempFile("data", ".json");
		// An app whose categories list is empty fails the integrity check.
		Files.writeString(data.toPath(), "{\"apps\": {\"42\": {\"categories\": []}}}");
		server.dataFile = data;
		AppsBuilderMain activity = start(null);

		waitFor(() -> "The app could not be loaded".equals(text(activity, R.id.mbMessage)));
		// The start stops before login, so the dialog layout is never inflated.
		assertNull(activity.findViewById(R.id.login));
		// Both null, as a failed download leaves it, and an empty object fail.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject()));
	}

	@Test
	public void deviceRegistersOnce() {
		AppsBuilderMain activity = startToDialog("Please log in");
		// Registration finishes on a worker thread, hence the wait; the server hands out 1 to the
		// first device.
		waitFor(() -> "1".equals(AppsBuilderApplication.getAppsBuilderId(activity)));

		startToDialog("Please log in");
		// The second start reuses the stored id, and the server counts one device.
		assertEquals("1", AppsBuilderApplication.getAppsBuilderId(activity));
		assertEquals(1, server.devices);
	}

	@Test
	public void gpsStartConnectsTheLocationClient() {
		startToDialog("Please log in");

		// Passes only because the served app has gps on, since AppsBuilderExtra creates no client
		// otherwise.
		assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
		assertSame(AppsBuilderApplication.mLocationClient, AppsBuilderApplication.getGoogleServicesLocationClient(app));
	}

	@Test
	public void categoryTreeFollowsIndexPaths() throws Exception {
		AppsBuilderMain activity = startToDialog("Please log in");

		// Each index picks a child: [0, 1] is the second child of the first category.
		assertEquals("Archive", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(0, 1))).getString("title"));
		// addContentToTree puts the array under the node at path [1], where [1, 0] then finds its
		// first element.
		app.addContentToTree(activity, new ArrayList<>(Arrays.asList(1)), new JSONArray("[{\"title\": \"Office\"}]"));
		assertEquals("Office", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(1, 0))).getString("title"));
		// An index past the end answers null, not an exception.
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(5))));
		// A null path answers the app JSON itself.
		assertSame(AppsBuilderApplication.getJsonApp(activity), AppsBuilderApplication.getABCategory(activity, null));
	}

	@Test
	public void feedIsHandedOnOnce() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The returned key names the preference entry where the feed is parked.
		String key = app.setNextFeed(activity, new JSONObject("{\"title\": \"Today\"}"));

		assertEquals("Today", app.getFeed(activity, key).getString("title"));
		// getFeed removes the entry, so a second read would find nothing.
		assertFalse(prefs().contains(key));
	}

	@Test
	public void messageBarButtonHidesItAndCallsTheListener() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AtomicBoolean clicked = new AtomicBoolean();
		// false shares the bar already on screen; there is none here, so one is inflated.
		app.getAbMessageBar(activity, false).show("Saved", "UNDO", -1, () -> clicked.set(true));

		assertEquals("Saved", text(activity, R.id.mbMessage));
		activity.findViewById(R.id.messageBar).findViewById(R.id.mbButton).performClick();
		// The button hides the bar and then runs the listener.
		assertFalse(shown(activity, R.id.messageBar));
		assertTrue(clicked.get());
	}

	@Test
	public void firstStartIsTrueOnce() {
		assertTrue(app.isFirstStart(app));
		// The first call consumes the flag.
		assertFalse(app.isFirstStart(app));
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}
}
