/*
 * Checks Facebook login and logout through the Application using the facebook Session class. It
 * also checks that a missing network stops the login before any session opens.
 */
package com.brirevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.brirevio.AppsBuilderApplication.ABResult;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Facebook sign-in through the stand-in session. */
public class FacebookTest extends AppTest {

	@Test
	public void loginStoresTheServedProfileAndLogoutSignsOut() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AtomicReference<ABResult> result = new AtomicReference<>();
		app.facebookLoginClicked(activity, "123", null, result::set);

		// The result is read at once, so facebookLoginClicked reports it before returning.
		assertEquals(ABResult.SUCCESS, result.get());
		assertTrue(app.getFacebookAuthenticate());
		// The profile arrives later, from the server, and carries the session's token.
		waitFor(() -> app.enabledUserProfile(activity));
		String token = Session.getActiveSession().getAccessToken();
		assertEquals(token, new JSONObject(app.getUserProfile(activity)).getString("token"));

		app.onClickLogout(activity);
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void noNetworkShowsAMessageAndOpensNoSession() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// A null active network makes isNetworkAvailable answer false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AtomicReference<ABResult> result = new AtomicReference<>();
		app.facebookLoginClicked(activity, "123", null, result::set);

		assertEquals("Check your internet connection", text(activity, R.id.mbMessage));
		assertFalse(Session.getActiveSession().isOpened());
		// The listener is never called when the network is missing.
		assertNull(result.get());
	}
}
