/*
 * Loads an image from the local server through the Application's Volley ImageLoader, checking both
 * the memory cache and the per-app disk cache. It also checks that a missing image reaches the
 * error listener.
 */
package com.brirevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Images through the app's Volley queue and caches. */
public class ImagesTest extends AppTest {

	@Test
	public void imagesComeFromTheServerIntoBothCaches() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		String url = app.getServer() + "logo.png";
		AtomicReference<Bitmap> image = new AtomicReference<>();
		AtomicReference<VolleyError> error = new AtomicReference<>();

		AppsBuilderApplication.getImageLoader(activity).get(url, new ImageLoader.ImageListener() {
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				image.set(response.getBitmap());
			}

			public void onErrorResponse(VolleyError volleyError) {
				error.set(volleyError);
			}
		});
		waitFor(() -> image.get() != null);
		// The served logo.png is 16 pixels wide.
		assertEquals(16, image.get().getWidth());
		assertTrue(AppsBuilderApplication.getImageLoader(activity).isCached(url, 0, 0));
		// The disk cache lives under the cache dir, in a folder named after app 42.
		assertTrue(new File(activity.getCacheDir(), "app_42/images").list().length > 0);

		// An ImageRequest added directly does not go through the loader; the server has no
		// missing.png, so only the error listener fires.
		AppsBuilderApplication.addImageRequest(activity, new ImageRequest(app.getServer() + "missing.png", image::set, 0, 0, Config.ARGB_8888, error::set));
		waitFor(() -> error.get() != null);
	}
}
