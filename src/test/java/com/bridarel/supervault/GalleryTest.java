package com.bridarel.supervault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The decoy gallery that the launcher opens. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	static File picture(String folder, String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	@Test
	public void startShowsTheAlbumsOfTheCard() throws Exception {
		picture("Holiday", "beach.png");
		picture("Holiday", "sea.png");
		Activity gallery = Host.launch();
		GridView grid = (GridView) gallery.findViewById(R.id.media_gallery_albums_grid);
		Host.waitFor(() -> grid.getAdapter().getCount() == 1);
		String text = Host.visibleText(grid);
		assertTrue(text, text.contains("Holiday"));
		assertTrue(text, text.contains("2"));
		assertEquals(MediaGallery.class, gallery.getClass());
	}
}
