// Stand-in for the newRequestQueue(Context, String) overload that the served Volley library
// lacks: it builds that library's RequestQueue with its disk cache in the given folder under the
// context's cache dir and its basic network over HttpURLConnection, and starts it.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	public static RequestQueue newRequestQueue(Context context, String folder){
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), folder)), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
