/*
 * Logs in through the start sequence, then steps through the mailing-list dialog and the promo
 * popup that startJobs chains after it. Along the way it checks the server's mailing list, the
 * stored registration flag and the final log line that comes after beacons.
 */
package com.brirevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import com.brirevio.AppsBuilderApplication.ABResult;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The mailing list and the promo popup after login. */
public class DialogsTest extends AppTest {

	@Test
	public void validEmailIsThankedAndThePromoLeadsToTheBeacons() {
		AppsBuilderMain activity = loggedIn();
		((EditText) activity.findViewById(R.id.username)).setText("user@example.com");
		// The mailing-list dialog uses the login layout, whose username field takes the email.
		activity.findViewById(R.id.yes).performClick();

		waitFor(() -> "Thank you for joining".equals(text(activity, R.id.mbMessage)));
		waitFor(() -> server.mailingList.contains("user@example.com"));
		assertTrue(app.getMailingListRegistered());

		// Dismissing the thank-you bar lets the chain move on to the promo.
		activity.findViewById(R.id.messageBar).findViewById(R.id.mbButton).performClick();
		waitFor(() -> shown(activity, R.id.promopopupContainer));
		// Inside the promo container, R.id.content is the WebView showing the offer's HTML.
		WebView promo = (WebView) activity.findViewById(R.id.content);
		assertTrue(shadowOf(promo).getLastLoadDataWithBaseURL().data.contains("Today's offer"));

		activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		// startJobs logs under the AppsBuilderMain tag only once beacons has called back.
		waitFor(() -> !ShadowLog.getLogsForTag("AppsBuilderMain").isEmpty());
		assertEquals("start done: SUCCESS", ShadowLog.getLogsForTag("AppsBuilderMain").get(0).msg);
		assertFalse(shown(activity, R.id.promopopupContainer));
	}

	@Test
	public void invalidEmailAsksAgainAndPostsNothing() {
		AppsBuilderMain activity = loggedIn();
		((EditText) activity.findViewById(R.id.username)).setText("user@");
		activity.findViewById(R.id.yes).performClick();

		// Checked without waiting: a malformed address is refused at once, before any request.
		assertEquals("Please insert a valid email.", text(activity, R.id.mbMessage));
		assertTrue(shown(activity, R.id.login));
		assertFalse(app.getMailingListRegistered());
		assertTrue(server.mailingList.isEmpty());
	}

	@Test
	public void noMarksTheListRegisteredAndGoesOnToThePromo() {
		AppsBuilderMain activity = loggedIn();
		activity.findViewById(R.id.no).performClick();

		// Declining records the list as registered, just as joining does.
		assertTrue(app.getMailingListRegistered());
		waitFor(() -> shown(activity, R.id.promopopupContainer));
	}

	@Test
	public void appWithoutPromoCallsBackAtOnce() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// App 7 has no promo in the server data, so nothing is shown and the callback still
		// reports SUCCESS.
		app.setAppId(activity, 7);
		AtomicReference<ABResult> result = new AtomicReference<>();
		app.promoPopup(activity, result::set);

		waitFor(() -> result.get() == ABResult.SUCCESS);
		assertFalse(shown(activity, R.id.promopopupContainer));
	}

	private AppsBuilderMain loggedIn() {
		AppsBuilderMain activity = startToDialog("Please log in");
		logIn(activity, "secret");
		waitFor(() -> "Join our mailing list".equals(text(activity, R.id.message)));
		return activity;
	}
}
