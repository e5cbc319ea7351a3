/*
 * Groups static helpers around one request primitive, getRemoteFile. Device registration, logout
 * and the login dialog's submit all build on it by posting small forms to paths under
 * app.getServer(). Every response arrives on a fresh worker thread, so callers that touch views go
 * through prepareRunnableMainThread. The dialog helpers share one login layout: inflateLoginView
 * places it, prepareDialogStyle raises it and prepareRunnableAuth wires its yes and no buttons, in
 * that order.
 */
package com.brirevio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brirevio.AppsBuilderApplication.ABResult;
import com.brirevio.AppsBuilderApplication.DownloadData;
import com.brirevio.AppsBuilderApplication.OnABAuthListener;
import com.brirevio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.brirevio.AppsBuilderApplication.OnSuccessListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers shared by the Application and the screens: server requests, the login dialog and device
 * checks.
 */
public class Utilities {

	/**
	 * The result of a queue of downloads, as OnAsyncDownloadQueueCompleteListener receives it.
	 */
	public static class FileRequestQueue {
	}

	/**
	 * Requests the url on a background thread: a POST of the form data when data is not null, else
	 * a GET. The listener, when not null, gets the body in _result, or null when the request failed
	 * or did not answer 200. Every caller passes false as flag, which changes nothing here.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean flag){
		// Each call starts its own thread, and nothing limits how many requests run at once. The
		// listener runs on this thread, not the main one.
		new Thread(new Runnable() {
			public void run() {
				DownloadData response = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if(data != null){
						// Fields are URL-encoded and joined with &, in HashMap order:
						// {platform=android} becomes platform=android, and a space in a password
						// becomes +.
						StringBuilder form = new StringBuilder();
						for(Map.Entry<String, String> field : data.entrySet())
							form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
								.append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
						// Turning on output makes HttpURLConnection send the request as a POST.
						connection.setDoOutput(true);
						try (OutputStream out = connection.getOutputStream()) {
							out.write(form.toString().getBytes("UTF-8"));
						}
					}
					// The body is read only for 200, so the text of an error response such as a
					// 404 never reaches the listener.
					if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
						try (InputStream in = connection.getInputStream()) {
							response._result = new String(in.readAllBytes(), "UTF-8");
						}
					}
				} catch(IOException e){
					e.printStackTrace();
				}
				if(listener != null)
					listener.onAsyncDownloadComplete(response);
			}
		}).start();
	}

	/**
	 * Registers the device with the server once; the id it answers is kept as the AppsBuilder id.
	 */
	public static void registerDevice(final Activity activity){
		// A stored non-empty id means an earlier registration succeeded; the tests show that a
		// second start makes no request.
		if(!AppsBuilderApplication.getAppsBuilderId(activity).isEmpty())
			return;

		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("platform", "android");

		getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				// Trimming drops surrounding whitespace such as a trailing newline before the id
				// is stored. A failed request stores nothing, so the next call tries again.
				if(response._result != null)
					AppsBuilderApplication.setAppsBuilderId(activity, response._result.trim());
			}
		}, false);
	}

	/**
	 * Tells the server, forgets the stored login and the logout flags, then hands the response on.
	 */
	public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener listener){
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		// The device id tells the server whose login to end.
		data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));

		getRemoteFile(activity, app.getServer() + activity.getString(R.string.logout), data, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				// The preferences are cleared whether or not the server answered, and commit
				// writes them synchronously on this worker thread. Afterwards
				// getTimeoutAuthentication answers -1, as the tests show.
				activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
				app.setButtonLogout(activity, false, false);
				// listener must not be null, and it runs on the worker thread.
				listener.onAsyncDownloadComplete(response);
			}
		}, false);
	}

	/**
	 * A stored login passes at once; else the login dialog posts username and password to the
	 * server. A refused login shows a message and keeps the dialog; "no" reports FAILED.
	 */
	public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener listener, final boolean isHome){
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

		// -1 means no stored login; any other value skips the dialog entirely.
		if(app.getTimeoutAuthentication(activity) != -1){
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}

		final View dialog = inflateLoginView(activity);
		prepareDialogStyle(activity, dialog);
		((TextView) dialog.findViewById(R.id.message)).setText(R.string.login_message);

		// Runs on each yes tap, so a refused login can be retried with the same dialog and a new
		// request.
		Runnable yesClick = new Runnable() {
			public void run() {
				hideSoftwareKeyboard(activity);

				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", ((EditText) dialog.findViewById(R.id.username)).getText().toString());
				data.put("password", ((EditText) dialog.findViewById(R.id.password)).getText().toString());
				data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));

				getRemoteFile(activity, app.getServer() + activity.getString(R.string.login), data, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(final DownloadData response) {
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
							public void run() {
								// A null result covers both a refused login and a failed request;
								// in both cases the dialog stays visible.
								if(response._result == null){
									app.getAbMessageBar(activity, false).show(activity.getString(R.string.login_failed), "OK", -1, null);
								} else {
									// The login is stored before the listener runs, so the jobs it
									// starts already see the logged-in state and the profile taken
									// from the response body.
									app.setTimeoutAuthentication(activity);
									app.setButtonLogout(activity, true, isHome);
									app.setUserProfile(activity, response._result);
									dialog.setVisibility(View.GONE);
									listener.onAuthListener(ABResult.SUCCESS);
								}
							}
						});
					}
				}, false);
			}
		};

		// Only the no path reports FAILED, after prepareRunnableAuth has hidden the dialog.
		prepareRunnableAuth(activity, dialog, yesClick, new Runnable() {
			public void run() {
				listener.onAuthListener(ABResult.FAILED);
			}
		}, true);
	}

	/**
	 * The app JSON's mailing-list object (enable, message, message_thx), or null when it has none.
	 */
	public static JSONObject getMailingListEnabled(Activity activity){
		// optJSONObject answers null both when the key is missing and when its value is not an
		// object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	public static void hideSoftwareKeyboard(Activity activity){
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view gives the window's token without needing to know which field has focus.
		manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Puts the dialog layout over the activity's content, in place of the one shown before, so that
	 * activity.findViewById finds the views of the dialog on screen.
	 */
	public static View inflateLoginView(Activity activity){
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Without this removal a second dialog would sit beside the first, and findViewById would
		// find the older one's fields.
		View shown = content.findViewById(R.id.login);
		if(shown != null)
			content.removeView(shown);

		// Inflating with a root attaches the layout and returns the root, so the new dialog is
		// looked up again by its id.
		return activity.getLayoutInflater().inflate(R.layout.login, content).findViewById(R.id.login);
	}

	/**
	 * Shows the dialog on top, taking the touches meant for the screen below it.
	 */
	public static void prepareDialogStyle(Activity activity, View view){
		// A clickable root consumes taps, so buttons underneath do not react while the dialog
		// shows; bringToFront moves it last among the content's children.
		view.setClickable(true);
		view.bringToFront();
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * "yes" runs yesClick; "no" hides the dialog and runs noClick. The password field shows only
	 * for an auth dialog.
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yesClick, final Runnable noClick, boolean auth){
		// GONE also frees the field's space in the layout.
		view.findViewById(R.id.password).setVisibility(auth ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yesClick.run();
			}
		});
		view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.setVisibility(View.GONE);
				noClick.run();
			}
		});
	}

	public static boolean isNetworkAvailable(Context context){
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A network that exists but is still connecting counts as unavailable.
		return network != null && network.isConnected();
	}

	/**
	 * Tells the listener whether the device has a Bluetooth adapter and it is on.
	 */
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no default adapter, which reads as false.
		listener.callback(adapter != null && adapter.isEnabled());
	}
}
