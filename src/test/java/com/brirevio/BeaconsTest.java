/*
 * Syncs the beacons list of app 42 from the server data into SQLite through app.beacons. It then
 * reads the table back as a compact string of enabled flag and message per row.
 */
package com.brirevio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;

import com.brirevio.AppsBuilderApplication.ABResult;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's beacons in SQLite. */
public class BeaconsTest extends AppTest {

	@Test
	public void syncAddsUpdatesAndDisablesBeacons() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		JSONObject json = new JSONObject(Files.readString(new File("stubs/server/data.json").toPath())).getJSONObject("apps").getJSONObject("42");
		assertEquals(ABResult.SUCCESS, sync(activity, json));
		assertEquals("1 Welcome|1 Offers|", beacons(activity));

		json.getJSONArray("beacons").getJSONObject(0).put("message", "Changed");
		// Dropping the second beacon disables its row instead of deleting it, hence 0 Offers.
		json.getJSONArray("beacons").remove(1);
		assertEquals(ABResult.SUCCESS, sync(activity, json));
		assertEquals("1 Changed|0 Offers|", beacons(activity));

		// An app JSON without beacons still reports SUCCESS.
		assertEquals(ABResult.SUCCESS, sync(activity, new JSONObject()));
	}

	private ABResult sync(Activity activity, JSONObject json) {
		app.setJsonApp(json);
		AtomicReference<ABResult> result = new AtomicReference<>();
		app.beacons(activity, result::set);
		// Read at once, so the test depends on beacons calling back before it returns.
		return result.get();
	}

	private static String beacons(Activity activity) {
		DBBeaconsAdapter db = new DBBeaconsAdapter(activity);
		db.open();
		String rows = "";
		// Rows come in _id order, each as its enabled flag, a space, its message and a bar.
		for (Cursor cursor = db.getAllBeacons(); cursor.moveToNext();)
			rows += cursor.getInt(cursor.getColumnIndex("enabled")) + " " + cursor.getString(cursor.getColumnIndex("message")) + "|";
		db.close();
		return rows;
	}
}
