/*
 * Creates a Google Play services location client, starts its connection and publishes it through
 * the static AppsBuilderApplication.mLocationClient, but only when the application reports gps as
 * enabled.
 */
package com.brirevio;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * The user's location, asked for when the app enables gps.
 */
public class AppsBuilderExtra {

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app){
		if(app.getGpsEnabled())
			setUserLocationRetrieve(activity);
	}

	public void setUserLocationRetrieve(Context context){
		LocationClient locationClient = new LocationClient(context);
		locationClient.connect();
		AppsBuilderApplication.mLocationClient = locationClient;
	}
}
