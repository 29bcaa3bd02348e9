// A stand-in, for the tests and the start class, of android.app.wallpaper.WallpaperDescription,
// a class of Android 16 (API 36) that the host's android-all jar (API 35) lacks. Robolectric
// 4.18.1's shadow of WallpaperManager names it in its fields and methods, so the first use of
// WallpaperManager (WallpaperManager.getInstance) fails with NoClassDefFoundError when
// Robolectric reads the shadow's methods, unless the class is on the test classpath, as it is
// from the compile SDK's android.jar in an Android build. Robolectric calls those methods only on
// API 36, so on this host the class has to exist and is never used.
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {

	private final SparseArray<Rect> cropHints = new SparseArray<Rect>();

	public SparseArray<Rect> getCropHints() {
		return cropHints;
	}
}
