/*
 * Drives the login dialog through the real start sequence and checks the stored state the
 * Application exposes afterwards. It also checks the server's record of logged-in devices.
 */
package com.brirevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brirevio.AppsBuilderApplication.DownloadData;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Login, logout and the user profile. */
public class AuthTest extends AppTest {

	@Test
	public void wrongPasswordKeepsTheDialogAndTheRightOneGoesOn() throws Exception {
		AppsBuilderMain activity = startToDialog("Please log in");

		logIn(activity, "wrong");
		// A refused login shows its bar message while the dialog stays open and no profile is
		// stored.
		waitFor(() -> "Wrong username or password".equals(text(activity, R.id.mbMessage)));
		assertTrue(shown(activity, R.id.login));
		assertFalse(app.enabledUserProfile(activity));

		logIn(activity, "secret");
		// The mailing-list text in the same dialog shows that the successful login started the
		// jobs.
		waitFor(() -> "Join our mailing list".equals(text(activity, R.id.message)));
		assertTrue(app.getTimeoutAuthentication(activity) > 0);
		// A login made during the start leaves the logout button enabled and marked for the home
		// screen.
		assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));
		assertEquals("Demo User", new JSONObject(app.getUserProfile(activity)).getString("name"));
		assertTrue(app.enabledUserProfile(activity));
		assertTrue(server.loggedIn.contains(AppsBuilderApplication.getAppsBuilderId(activity)));
	}

	@Test
	public void noHidesTheDialogAndStopsTheStart() {
		AppsBuilderMain activity = startToDialog("Please log in");

		activity.findViewById(R.id.no).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown(activity, R.id.login));
		assertEquals(-1, app.getTimeoutAuthentication(activity));
	}

	@Test
	public void storedLoginPassesAndLogoutForgetsIt() throws Exception {
		AppsBuilderMain activity = startToDialog("Please log in");
		logIn(activity, "secret");
		waitFor(() -> "Join our mailing list".equals(text(activity, R.id.message)));

		// A second launch skips the login, so the dialog already shows the mailing-list text.
		AppsBuilderMain second = startToDialog("Join our mailing list");
		AtomicReference<DownloadData> response = new AtomicReference<>();
		app.logout(second, response::set);
		waitFor(() -> response.get() != null);

		// The server's body reaches the listener unchanged.
		assertTrue(new JSONObject(response.get()._result).getBoolean("logged_out"));
		assertEquals(-1, app.getTimeoutAuthentication(second));
		assertFalse(app.getButtonLogoutEnabled(second) || app.isButtonMenuLogoutHome(second));
		// With the stored login gone, the next launch asks to log in again.
		startToDialog("Please log in");
	}

	@Test
	public void appWithoutAuthClearsTheLogoutFlags() throws Exception {
		// The Application itself serves as the Context here; the flags are set first so that
		// clearing them can be observed.
		app.setButtonLogout(app, true, true);
		app.setJsonApp(new JSONObject("{\"pageoption\": {}}"));
		app.checkForAuth(Robolectric.setupActivity(Activity.class));

		assertFalse(app.getButtonLogoutEnabled(app) || app.isButtonMenuLogoutHome(app));
	}
}
