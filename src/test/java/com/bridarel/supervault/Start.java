package com.bridarel.supervault;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this host: mounts the card, registers the host's providers, opens the
 * launcher activity that the manifest names, prints its screen and writes target/start.png.
 * Run it with the README's start command; the test suite does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.setUp();
		Activity activity = Host.launch();
		System.out.println("== " + activity.getClass().getName());
		System.out.print(Host.visibleText(activity.getWindow().getDecorView()));
		File png = new File("target/start.png");
		Host.screenshot(activity, png);
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}
}
