/*
 * Holds process-wide app state. A parsed app-description JSON is cached in a static field and
 * persisted in one shared-preferences file, next to preference-backed flags for logout, auth time,
 * first start, mailing list, Facebook auth and user profile. The launch activity calls init, which
 * reports PUSH, DEMO or RELEASE mode to its listener. Later flows (page auth, mailing-list prompt,
 * promo popup, beacon sync) each finish by calling a listener. Categories are reached by an index
 * path through nested "categories"/"child" arrays. Volley image objects and several other fields
 * are static and lazily created, so they are shared by every caller for the process lifetime.
 */
package com.brirevio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.brirevio.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own session status callback: the SDK calls call() on each state change, and
 * call() relies on the activity and authCallback fields that facebookLoginClicked stored
 * beforehand.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback{
			


	private static final String TAG = "AppsBuilderApplication";
	
	// valori accessibili pubblicamente
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	/**
	 * Name of the single private preferences file behind every stored value in this class: server,
	 * json, feeds, flags and profile.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.brirevio.AB_SHARED_PREFERENCES"; 
	public static final String AB_SERVICES = "com.brirevio.intent.action.services";
	public static final String AB_BEACONS_SERVICES = "com.brirevio.intent.action.beacons_services";
	public static final String AB_BROADCAST = "com.brirevio.intent.action.broadcast";
	
	/**
	 * Intent extra key; init treats any non-null string under it as a launch from a push
	 * notification.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.brirevio.PUSH_INTENT";
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	
	/**
	 * 4 * 1024 * 1024 = 4,194,304, the size handed to the BitmapLruImageCache constructor when the
	 * image loader is first built.
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;
	
	public static final int MENU_LOGOUT = 16777201;	
	public static final int MENU_PROFILE = 16777202;
	
	
	/**
	 * Both are overwritten by each facebookLoginClicked call, so a later session callback reports
	 * to the most recent caller's activity and listener.
	 */
	private Activity activity;
	private OnABAuthListener authCallback;
	
	/**
	 * Static, so every instance and static helper sees the same values; APP_ID stays 0 until
	 * setAppId runs, which init does only in release mode.
	 */
	private static boolean demo;
	private static int APP_ID;
	
	/**
	 * In-memory base URL; getServer may replace it on each call depending on demo mode.
	 */
	private String server;
	
	/**
	 * Static cache of the app description, filled by setJsonApp or lazily from the "json"
	 * preference by getJsonApp.
	 */
	private static JSONObject jsonApp;
	/**
	 * Last feed returned by getFeed; it keeps its previous value when a stored string fails to
	 * parse.
	 */
	private JSONObject feeds;
	
	private boolean isLayoutTab, isLayoutFixedMenu, isLayoutTabSlide;
	private boolean gpsEnabled;
	
	/**
	 * Created on first use and then reused; only the first caller's activity is used to build
	 * them.
	 */
	private static RequestQueue requestImgQueue;
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	
	/**
	 * No shown code assigns it; getGoogleServicesLocationClient calls
	 * AppsBuilderExtra.setUserLocationRetrieve when it is null and then returns whatever the field
	 * holds, which may still be null.
	 */
	public static LocationClient mLocationClient;
	
	/**
	 * Set to true once a login attempt actually opens a session.
	 */
	public boolean facebookSessionStarted = false;
	
	private boolean noLandscape;
	private MediaPlayer player;
	
	/**
	 * Static, so a single advertising view is shared by every instance.
	 */
	private static WebView advWebView;
	
	/* Enumerations */
	
	public enum ABMode {
		/**
		 * init reports PUSH when started from a notification, otherwise DEMO or RELEASE according
		 * to the demo resource flag.
		 */
		DEMO,
		RELEASE,
		PUSH;
	};
	
	public enum ABResult {
		SUCCESS,
		FAILED
	};
	
	/* Helpers */
	
	public static boolean hasBeacons(Activity activity){
		// Returns true only when the app JSON has a "beacons" key holding an array with at least
		// one entry.
		boolean has = false;
		
		if(getJsonApp(activity).has("beacons")){
			JSONArray beaconsArray = getJsonApp(activity).optJSONArray("beacons");
			if(beaconsArray.length() > 0){
				has = true;
			}
		}
		
		return has;
	}
	
	public interface OnJobCompleteListener {
        public void callback(ABResult result);
    }
	
	public interface OnABAuthListener {
        public void onAuthListener(ABResult result);
    }
	
	/**
	 * DownloadData carries the response text in _result and any extra arguments in _args.
	 */
	public interface OnAsyncDownloadCompleteListener {
        public void onAsyncDownloadComplete(DownloadData response);
    }
	
	public interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(JSONObject json);
    }
	
	public interface OnAsyncDownloadQueueCompleteListener {
        public void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
    }
	
	public interface OnSuccessListener {
        public void callback(boolean response);
    }
	
	public interface ABSwipeToRefreshListener {
        public void onRefresh();
    }
	
	public void init(Activity activity, AppsBuilderMain.OnABModeListener listener){
		// The push path returns right away: layout flags, server, GPS, location and device
		// registration are left as they were.
		if(activity.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT) != null){
			// Avvio da notifica push
			listener.callback(ABMode.PUSH);
		} else {
			// Disabilitazione tab
			setAppLayoutTab(false);
			// Disabilitazione del menu fissato
			setAppLayoutFixedMenu(false);
			// Disabilitazione tab slide
			setAppLayoutTabSlide(false);
			
			// The layout and landscape flags are reset on every normal start, before any screen
			// reads them.
			setNoLandscape(false);
			
			// Only the exact string "1" enables demo mode; "0", "true" or an empty value all mean
			// release.
			setAppDemo(getString(R.string.demo).equals("1"));
			
			// Passing null makes setServer fall back to the baseurl resource and persist it under
			// "server".
			setServer(activity, null);
			
			setGpsEnabled(getString(R.string.gps).equals("1"));
			
			
			/*  Richiedere la posizione dell'utente */
			AppsBuilderExtra extra = new AppsBuilderExtra();
			// Location retrieval and device registration are started before the mode callback, so
			// they run in demo and release mode alike.
			extra.initUserLocationRetrieve(activity, this);
			
			Utilities.registerDevice(activity);
			
			if(isDemoApp())
				listener.callback(ABMode.DEMO);
			else {
				// The app_id resource is parsed as an int; a non-numeric value throws
				// NumberFormatException before the RELEASE callback is made.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				
				listener.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * Builds a new MessageBar on every call; nothing is cached.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean isOwn){
		return new MessageBar(activity, isOwn);
	}
	
	public static LocationClient getGoogleServicesLocationClient(Context context){
		
		if(mLocationClient == null){
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		
		return mLocationClient;
	}
	
	
	private void setAppDemo(boolean isDemo){
		AppsBuilderApplication.demo = isDemo;
	}
	
	public static boolean isDemoApp(){
		return AppsBuilderApplication.demo;
	}
	
	public static RequestQueue getRequestImgQueue(Activity activity){
		if(requestImgQueue == null){
			// Cache directory is the path_cache format filled with the app_id resource, plus
			// "/images"; e.g. a format "%s/cache" with id "12" gives "12/cache/images".
			requestImgQueue = Volley.newRequestQueue(activity, String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images");
		}
		 
		return requestImgQueue;
	}
	
	public static void addImageRequest(Activity activity, ImageRequest imageRequest){
		 getRequestImgQueue(activity).add(imageRequest);
	}
	
	public static ImageLoader getImageLoader(Activity activity) {
		 if (mImageLoader == null) {
			 // The memory cache and loader are created together and share the image request queue,
			 // so loader hits and direct addImageRequest calls use one queue.
			 mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
	 
			 mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		 }
		 return mImageLoader;
	}
	
	public boolean noLandscape(){
		return this.noLandscape;
	}
	
	public void setNoLandscape(boolean isNoLandscape){
		this.noLandscape = isNoLandscape;
	}
	
	private void setGpsEnabled(Boolean isGpsEnabled){
		this.gpsEnabled = isGpsEnabled;
	}
	
	public boolean getGpsEnabled(){
		return gpsEnabled;
	}
	
	/**
	 * Stores two independent flags: whether the logout menu entry is enabled and whether it
	 * belongs to the home screen.
	 */
	public void setButtonLogout(Context context, boolean enabled, boolean homeLogout){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", homeLogout).commit();
	}
	
	public boolean getButtonLogoutEnabled(Context context){
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(Context context){
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	public boolean isAppLayoutTab(){
		return isLayoutTab;
	}
	
	public void setAppLayoutFixedMenu(Boolean isFixedMenu){
		this.isLayoutFixedMenu = isFixedMenu;
	}
	
	public boolean isAppLayoutFixedMenu(){
		return isLayoutFixedMenu;
	}
	
	public void setAppLayoutTab(Boolean isTab){
		this.isLayoutTab = isTab;
	}
	
	public boolean isAppLayoutTabSlide(){
		return isLayoutTabSlide;
	}
	
	public void setAppLayoutTabSlide(Boolean isTabSlide){
		this.isLayoutTabSlide = isTabSlide;
	}
	
	public void setTimeoutAuthentication(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	public long getTimeoutAuthentication(Context context){
		// Returns -1 when no timestamp was stored; otherwise milliseconds since the epoch from
		// setTimeoutAuthentication.
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getLong("auth_timeout", -1);
	}
	
	/**
	 * Returns true only on the first call ever: that call writes false, so every later call, even
	 * in the same run, returns false.
	 */
	public boolean isFirstStart(Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Boolean firstStart = settings.getBoolean("first_start", true);
        if (firstStart) {
            settings.edit().putBoolean("first_start", false).commit();
        }
        return firstStart;
	}
	
	public static void setAppsBuilderId(Context context, String abId){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}
	
	public static String getAppsBuilderId(Context context){
		// Empty string when no id has been stored.
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("appsbuilderid", "");
	}
	
	/**
	 * The activity argument is unused; the value goes into the static field read by getAppId.
	 */
	public void setAppId(Activity activity, int appId){
		AppsBuilderApplication.APP_ID = appId;
	}
	
	public void setServer(Activity activity, String server){
		// Null and empty input both fall back to the baseurl resource; the chosen URL is always
		// persisted under "server".
		if(server != null && !TextUtils.isEmpty(server))
			this.server = server;
		else
			this.server = activity.getString(R.string.baseurl);
		
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("server", this.server).commit();
		
	}
	
	public String getServer(){
		// In release mode the baseurl resource wins over any stored server; in demo mode the
		// in-memory value is kept and only a null field is reloaded from "server", defaulting to
		// baseurl.
		if(!isDemoApp()){
			this.server = getString(R.string.baseurl);
		} else if(this.server == null) {
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			this.server = settings.getString("server", getString(R.string.baseurl));
		}
		
		return this.server;
	}
	
	public static int getAppId(){
		return AppsBuilderApplication.APP_ID;
	}
	
	/**
	 * Hands a feed to another screen: the JSON is stored under the current time in milliseconds
	 * and that key is returned for getFeed.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds){
		String key = String.valueOf(System.currentTimeMillis());
		
		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return key;
	}
	
	public JSONObject getFeed(Activity activity, String key){
		
		// A missing key yields "", which fails to parse; the previous feeds value (null if never
		// set) is then returned.
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		
		// The entry is removed as soon as it is read, so each stored feed can be fetched only
		// once.
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
		
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return feeds;
	}
	
	public void setJsonApp(JSONObject infos){
		
		// Updates the static copy and the persisted "json" string together, so a later process
		// start reloads the same description.
		jsonApp = infos;
		
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("json", infos.toString()).commit();
		
	}
	
	public static JSONObject getJsonApp(Context context){
		
		// Reloads only while the static copy is null; an empty or invalid stored string fails to
		// parse, null is returned, and the next call tries again.
		if(jsonApp == null){
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			
			String sInfos = settings.getString("json", "");
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jsonApp;
	}
	
	public void setFacebookPreferences(boolean authentication){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}
	
	public boolean getFacebookAuthenticate(){
		return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("facebookAuth", false);
	}
	
	public WebView getAdvWebView(){
		return advWebView;
	}
	
	public void setAdvWebView(WebView webView){
		advWebView = webView;
	}
	
	public void setMailingListRegistered(boolean registered){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		settings.edit().putBoolean("mailing_list", registered).commit();
	}
	
	public boolean getMailingListRegistered(){
		return getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("mailing_list", false);
	}
	
	static final class DownloadData {
        public String _result;
        public Bundle _args;
    }
	
	public MediaPlayer getMediaPlayer(){
		if(player == null)
			player = new MediaPlayer();
		
		return player;
	}
	
	/**
	 * SUCCESS only for a non-null JSON whose "categories" is a non-empty array; the activity is
	 * unused.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject json){
		
		if(json != null){
			if(json.has("categories") && json.optJSONArray("categories").length() > 0){
				return ABResult.SUCCESS;
			} else {
				return ABResult.FAILED;
			}
		}
		
		return ABResult.FAILED;
	}
	
	public void logout(Activity activity, OnAsyncDownloadCompleteListener listener){
		Utilities.logout(activity, listener);
	}
	
	public void checkAuthApp(final Activity activity, final View view, final JSONObject json, final OnABAuthListener listener, final boolean isHome){
	 
		JSONObject auth = null;
		boolean enable = false;
		
		try {
			// Auth settings come from pageoption.auth; the NullPointerException catch covers a
			// "pageoption" value that is not an object.
			if(json != null && json.has("pageoption"))
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			// "enable" defaults to true, so an auth object without that key counts as enabled.
			if(auth != null)
				enable = auth.optBoolean("enable", true);
			
		} catch(NullPointerException e){
			e.printStackTrace();
		}
		
		// With no auth or auth disabled, the listener is called at once on the caller's thread;
		// otherwise Utilities.checkForAppAuth runs on the UI thread and is given the listener.
		if(auth == null || !enable){
			
			listener.onAuthListener(ABResult.SUCCESS);
			
		} else {
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					 Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
		     });
		}
	}
	
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable){
		// With a null parent the runnable is dropped and never runs.
		if(parent != null)
	        parent.runOnUiThread(runnable);
	 }
	
	public void checkForAuth(Activity activity){
		JSONObject jsonApp = getJsonApp(activity);
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			// The logout button is switched off only when pageoption exists and has no "auth"; a
			// missing pageoption leaves the stored flags unchanged.
			if (pageoption != null && !pageoption.has("auth"))
				setButtonLogout(activity, false, false);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void mailingList(final Activity activity, final OnJobCompleteListener callback){
		
		final JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		
		// The prompt appears only when the mailing list is enabled and the user has not answered
		// before; in every other case the callback gets SUCCESS at once.
		if(mailingList != null 
			&& mailingList.optBoolean("enable", false)
			&& !getMailingListRegistered())
		 {
		 
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage =  mailingList.optString("message", "");
			
			final Runnable yesClick = new Runnable() {
				public void run() {
				Utilities.hideSoftwareKeyboard(activity);
				
				boolean cancel = false;
				
				// The field is looked up through the activity, so this depends on the login view
				// inflated below being part of the activity's hierarchy.
				EditText emailView = (EditText) activity.findViewById(R.id.username);
				
				String emailSet = emailView.getText().toString();
				
				EmailValidator ev = EmailValidator.getInstance();
				
				// Empty text and any address that EmailValidator rejects both cancel the
				// registration.
				if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
					cancel = true;
				}
				
				final MessageBar mMessageBar = getAbMessageBar(activity, false); 
				
				if(cancel){
					// The retry bar's click does nothing, so the dialog stays open for another
					// attempt and the job callback is not called.
					mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
						
						@Override
						public void onMessageClick() {
							
						}
					});
					
				} else {
					// Marked registered before the request is sent; the callback fires only when
					// the user taps OK on the thanks bar.
					setMailingListRegistered(true);
					
					activity.findViewById(R.id.login).setVisibility(View.GONE);
					
					HashMap<String, String> data = new HashMap<String, String>();
									
					String sUrl = getServer();
					
					// The registration endpoint resource is appended to the current server, and
					// the email is sent in the data map.
					sUrl += activity.getString(R.string.mailing_list_register);
								
					data.put("email", emailSet);
					
					Utilities.getRemoteFile(activity, sUrl, data, null, false);
					
					mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
						
						@Override
						public void onMessageClick() {
							callback.callback(ABResult.SUCCESS);
							
						}
					});
				}
				
				}
		    };
		    
		    final Runnable noClick = new Runnable() {
				
				@Override
				public void run() {
					// Declining also marks the user as registered, so the prompt is not shown
					// again.
					setMailingListRegistered(true);
					
					callback.callback(ABResult.SUCCESS);
				}
			};
			
			// The dialog is built on the UI thread; yesClick and noClick are passed to
			// Utilities.prepareRunnableAuth as the two button actions.
			prepareRunnableMainThread(activity, new Runnable() {
		         public void run() {
		        	 View view = Utilities.inflateLoginView(activity);
			    		
						Utilities.prepareDialogStyle(activity, view);
						
						TextView messageView = (TextView) view.findViewById(R.id.message);
						
						EditText emailView = (EditText) view.findViewById(R.id.username);
				    	 
						messageView.setText(mailingListMessage);
						
				    	emailView.setHint("email@");
				    	emailView.setText("");
				    	emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				    	emailView.setVisibility(View.VISIBLE);
				    	
				    	Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
		         }
		     });
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}
	
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener){
		Utilities.hideSoftwareKeyboard(activity);
		
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer();
		
		// The get_promo_popup format receives the static app id, which is 0 if setAppId never ran.
		url += String.format(activity.getString(R.string.get_promo_popup), getAppId());
			
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData response) {
						try{
							final String content = new JSONObject(response._result).optString("message");
							
							// An empty or absent "message" means there is no promo, and the flow
							// goes on immediately.
							if(TextUtils.isEmpty(content)){
								listener.callback(ABResult.SUCCESS);
							} else {
								final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content); 
									
								container.post(new Runnable() {
									@Override
									public void run() {
										AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
												
										LayoutInflater inflater = activity.getLayoutInflater();
												
										// Inflating with the content root as parent attaches the
										// popup on top of the current screen.
										final View mContainer = inflater.inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
												
										mContainer.setVisibility(View.VISIBLE);
												
										WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
										final TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
										
										mButton.setText("OK");
										mButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												mContainer.setVisibility(View.INVISIBLE);
												listener.callback(ABResult.SUCCESS);
											}
										});
												
										// The server is the base URL, so relative links and images
										// in the HTML resolve against it.
										mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
												
									}
								});
							}
						} catch(Exception e){
							// Any failure, such as an unparsable response or a null result, still
							// reports SUCCESS, so the start-up flow is never stopped by the popup.
							e.printStackTrace();
							listener.callback(ABResult.SUCCESS);
						}
					}
				},false);
	}
	
	public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories){
		// Each index but the last descends into that node's "child" array; the last index picks
		// the node whose "child" is replaced. E.g. [2,0] sets categories[2].child[0].child.
		if(position != null && position.size() != 0){
			try {
				// Only the in-memory app JSON changes; it is not persisted unless setJsonApp is
				// called later.
				JSONArray categories = getJsonApp(activity).getJSONArray("categories");
					int i = 0;
					for(i = 0; i < position.size()-1; i++){
						categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
					}
					categories.getJSONObject(position.get(i)).put("child", childCategories);
			} catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position){
		JSONObject json = getJsonApp(activity);
					
		// A null or empty path returns the whole app JSON; a bad index or missing "child" returns
		// null.
		if(position != null && position.size() != 0){
			try {
				JSONArray categories = json.getJSONArray("categories");
			
				int i = 0;
				try {
					for(i = 0; i < position.size()-1; i++){
						categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
					}
					json = categories.getJSONObject(position.get(i));
				} catch (NullPointerException e){
					e.printStackTrace();
					json = null;
				}
			} catch(JSONException e) {
				e.printStackTrace();
				json = null;
			}
		}
			
		return json;	
	}
	
	/* Facebook */
				
	public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {

		// Saved for facebookView, which runs later from the session callback.
		this.activity = activity;
		authCallback = callback;
		
		Session session = null;

		// start Facebook Login
		if (session == null) {
			// A session saved in the instance state is restored first; otherwise a new one is
			// built with the given application id and made active.
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this,
						savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(
						facebookId).build();
			}

			Session.setActiveSession(session);

			// A session holding a cached token is opened straight away without any prompt.
			if (session.getState().equals(
					SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity)
						.setCallback(this));
			}
		}

		// A login is started only from these states, and only with a network connection; otherwise
		// a message bar asks the user to check the connection.
		if (session.getState().equals(SessionState.CREATED)
				|| session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
				|| session.getState().equals(SessionState.CLOSED)) {				
			
			
				if (Utilities.isNetworkAvailable(activity)) {
					if (!session.isOpened() && !session.isClosed()) {
						
						facebookSessionStarted = true;
						
						session.openForRead(new Session.OpenRequest(activity)
										.setCallback(this));
					} else {
						Session.openActiveSession(activity, true, this);
						
						facebookSessionStarted = true;
					}			
					
				} else {						
					((AppsBuilderApplication) activity.getApplication())
						.getAbMessageBar(activity, true)
						.show("Check your internet connection", "OK", -1, null);		
					
				}
			
			
		}
	}
  
	@Override
    public void call(Session session, SessionState state, Exception exception) {
                    
   			 // Every state change, including failures, goes to facebookView, which acts only on
   			 // open sessions.
   			 facebookView(session);

    }
	
	private void facebookView(final Session session){
		
		// On an open session, authCallback gets SUCCESS right away, while the token registration
		// runs on a background thread without being awaited.
		if(session.isOpened()){
			setFacebookPreferences(true);
			
			Thread thread = new Thread(new Runnable() {
				public void run() {
						final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
						
						HashMap<String, String> data = new HashMap<String, String>();
						
						String url = app.getServer();
						
						// The registration URL is the facebook_register format filled with the app
						// id, and the access token is sent under "token".
						url += String.format(
								getString(R.string.facebook_register),
								AppsBuilderApplication.getAppId());
						
						data.put("token", session.getAccessToken());
						
						Utilities.getRemoteFile(
								getApplicationContext(), url, data, 
								new OnAsyncDownloadCompleteListener() {
									
									@Override
									public void onAsyncDownloadComplete(
											DownloadData response) {
										
										String sResponse = response._result;
										
										try {								
												JSONObject jResponse = new JSONObject(sResponse);
												
												// A missing "user_profile" makes toString throw; the
												// empty catch absorbs it and the stored profile
												// stays as it was.
												app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
												
										} catch(Exception e){
										}
											
									}
								},
								false);
				}
			});
			thread.start();

			authCallback.onAuthListener(ABResult.SUCCESS);
		
		} else {
			if (facebookSessionStarted && session.isClosed()) { 
				
			} else {
				
			}
			
		}
	}
	
	public void onClickLogout(Activity activity) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        
        // The token is cleared and the flag reset only when the active session is not already
        // closed.
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            //clear your preferences if saved          
            app.setFacebookPreferences(false);
        }

    } 
	
	
	
	/////////////////////////////////
	//    BEACONS
	/////////////////////////////////
	
	public void beacons(Activity activity, final OnJobCompleteListener callback){
		// With no configured beacons the callback gets SUCCESS at once and no database work is
		// done.
		if(!hasBeacons(activity)){
			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject json = getJsonApp(getApplicationContext()); 
    		
        	final JSONArray ibeacons = json.optJSONArray("beacons");
        		
        	if(ibeacons != null && ibeacons.length() > 0){
        			
        		Log.i("XXX", "beacon");
        			
    			List<Integer> ids = new ArrayList<Integer>();
    			
    			DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
    			// Syncs the local table with the config: every stored beacon is disabled, the
    			// existing ids are collected, then each configured beacon is updated if its id is
    			// known or inserted if not. Beacons missing from the config keep whatever state
    			// disableAllBeacons gave them.
    			dbHelper.open();
    			
    			// Disable all beacons
    			dbHelper.disableAllBeacons();
    			
    			Cursor cursor = dbHelper.getAllBeacons();
    			
    			while(cursor.moveToNext()){
    				 ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
    			}
    			cursor.close();
    			
    			for(int x = 0; x < ibeacons.length(); x++){
    				JSONObject ibeacon = ibeacons.optJSONObject(x);
    				
    				// optInt("id") yields 0 when the id is absent, so such entries all map to id
    				// 0.
    				if(ids.contains(ibeacon.optInt("id"))){
    					dbHelper.updateBeacon(ibeacon.optInt("id"), 
    			         			ibeacon.optBoolean("enabled"), 
    			         			ibeacon.optString("uuid"), 
    			         			ibeacon.optInt("major"), 
    			         			ibeacon.optInt("minor"), 
    			         			ibeacon.optDouble("longitude"), 
    			         			ibeacon.optDouble("latitude"),
    			         			ibeacon.optString("message"),
    			         			ibeacon.optString("redirect_url"),
    			         			ibeacon.optString("distance"),
    			         			ibeacon.optInt("timeout")
    			         			);
    				} else {
	    				dbHelper.addBeacon(ibeacon.optInt("id"), 
		         			ibeacon.optBoolean("enabled"), 
		         			ibeacon.optString("uuid"), 
		         			ibeacon.optInt("major"), 
		         			ibeacon.optInt("minor"), 
		         			ibeacon.optDouble("longitude"), 
		         			ibeacon.optDouble("latitude"),
		         			ibeacon.optString("message"),
		         			ibeacon.optString("redirect_url"),
		         			ibeacon.optString("distance"),
		         			ibeacon.optInt("timeout")
		         			);
    				}
    			}
    			
    			dbHelper.close();
    			
    			// The job is reported as SUCCESS after the Bluetooth check, whatever boolean that
    			// check returns.
    			Utilities.verifyBluetooth(
				    			activity,
				    			new OnSuccessListener() {
									@Override
									public void callback(boolean response) {
										callback.callback(ABResult.SUCCESS);
									}
				    			}
				    		);
        	}
		}
	}
	
	/////////////////////////////////
	//    PROFILE
	/////////////////////////////////
	
	public void setUserProfile(Context context, String profile){
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}
	
	public String getUserProfile(Context context){
		 return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("user_profile", "");
	}
	
	public boolean enabledUserProfile(Context context){
		String profile = getUserProfile(context);
		
		// A profile counts as enabled when its stored string is longer than 3 characters: "" or
		// "{}" gives false, and "null" (4 characters) gives true.
		if(profile.length() > 3)
			return true;
			
			
		return false;
	}
	
	
}
