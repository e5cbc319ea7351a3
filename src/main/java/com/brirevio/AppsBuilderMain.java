/*
 * Runs the start as a chain of callbacks. app.init reports a mode. A non-push start then fetches
 * the app JSON on getRemoteFile's worker thread, and that thread's callback checks, stores and
 * authenticates it before startJobs runs. startJobs starts each job only inside the previous job's
 * callback, so the mailing list, the promo and the beacons never overlap. Each job starts whatever
 * result the one before it gave.
 */
package com.brirevio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.brirevio.AppsBuilderApplication.ABMode;
import com.brirevio.AppsBuilderApplication.ABResult;
import com.brirevio.AppsBuilderApplication.DownloadData;
import com.brirevio.AppsBuilderApplication.OnABAuthListener;
import com.brirevio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.brirevio.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: a push shows its text; otherwise the app JSON is downloaded, checked and kept,
 * the user logs in when the app asks, and the mailing list, the promo and the beacons follow in
 * turn.
 */
public class AppsBuilderMain extends Activity {

	private static final String TAG = "AppsBuilderMain";

	public interface OnABModeListener {
		public void callback(ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Activity activity = this;
		final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();

		app.init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				if(mode == ABMode.PUSH){
					// A push start never downloads or logs in; the text comes from the launching
					// intent's extra.
					app.getAbMessageBar(activity, true).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
					return;
				}

				// The get_app resource is a format pattern that takes the app id, and the result
				// is appended to the server root.
				String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId());

				Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData response) {
						// A failed download leaves _result null, so json stays null and the
						// integrity check below turns it into FAILED, as the tests show.
						JSONObject json = null;
						try {
							json = new JSONObject(response._result);
						} catch(JSONException | NullPointerException e) {
							e.printStackTrace();
						}

						if(app.checkForIntegrity(activity, json) == ABResult.FAILED){
							// This callback runs on the worker thread, so the error bar is handed
							// over as a Runnable instead of being shown here.
							AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
								public void run() {
									app.getAbMessageBar(activity, true).show(getString(R.string.app_error), "OK", -1, null);
								}
							});
							return;
						}

						app.setJsonApp(json);
						app.checkForAuth(activity);
						app.checkAuthApp(activity, null, json, new OnABAuthListener() {
							@Override
							public void onAuthListener(ABResult result) {
								// A FAILED login, from the dialog's no button, ends the start with
								// no jobs.
								if(result == ABResult.SUCCESS)
									startJobs(app);
							}
						}, true);
					}
				}, false);
			}
		});
	}

	private void startJobs(final AppsBuilderApplication app){
		final Activity activity = this;

		app.mailingList(activity, new OnJobCompleteListener() {
			@Override
			public void callback(ABResult result) {
				app.promoPopup(activity, new OnJobCompleteListener() {
					@Override
					public void callback(ABResult result) {
						app.beacons(activity, new OnJobCompleteListener() {
							@Override
							public void callback(ABResult result) {
								Log.i(TAG, "start done: " + result);
							}
						});
					}
				});
			}
		});
	}
}
