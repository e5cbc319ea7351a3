// Stand-in for Google Play services' LocationClient, which cannot be had here: it hands on to the
// platform's LocationManager for the last known location.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {

	private final Context context;
	private boolean connected;

	public LocationClient(Context context){
		this.context = context;
	}

	public void connect(){
		connected = true;
	}

	public boolean isConnected(){
		return connected;
	}

	public Location getLastLocation(){
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider's last fix is read, connected or not, rather than a fused
		// location.
		return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
}
