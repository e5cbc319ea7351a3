// Stand-in for the sign-in service's Session of the old Facebook session API, which cannot be
// had here: a plain local session with the members the app calls. Opening gives the session a
// token of its own and reports the new state to the callback; closing clears the token. It signs
// in with no one.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	private static final String TOKEN_KEY = "com.facebook.Session.token";
	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	private Session(String applicationId){
		this.applicationId = applicationId;
	}

	/**
	 * A session whose token was kept in the bundle under TOKEN_KEY, or null when there is none.
	 */
	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle){
		// Unlike the SDK, which keeps the callback and uses the caching strategy, tokenCache and
		// callback are ignored here.
		if(bundle.getString(TOKEN_KEY) == null)
			return null;

		Session session = new Session(null);
		session.accessToken = bundle.getString(TOKEN_KEY);
		session.state = SessionState.CREATED_TOKEN_LOADED;
		return session;
	}

	public static void setActiveSession(Session session){
		activeSession = session;
	}

	public static Session getActiveSession(){
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback){
		// allowLoginUI is ignored and a session is always opened, where the SDK returns null when
		// it cannot open without login UI.
		Session session = new Session(activeSession == null ? null : activeSession.applicationId);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request){
		if(accessToken == null)
			accessToken = applicationId + "-" + UUID.randomUUID();
		state = SessionState.OPENED;
		request.callback.call(this, state, null);
	}

	public SessionState getState(){
		return state;
	}

	public boolean isOpened(){
		return state == SessionState.OPENED;
	}

	public boolean isClosed(){
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken(){
		return accessToken;
	}

	public void closeAndClearTokenInformation(){
		accessToken = null;
		// Unlike the SDK, no callback is told of the close.
		state = SessionState.CLOSED;
	}

	public static class Builder {
		private String applicationId;

		public Builder(Context context){
		}

		public Builder setApplicationId(String applicationId){
			this.applicationId = applicationId;
			return this;
		}

		public Session build(){
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity){
		}

		public OpenRequest setCallback(StatusCallback callback){
			this.callback = callback;
			return this;
		}
	}
}
