package com.bridarel.supervault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vault's account: the first-run wizard and the login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void wizardMakesTheVaultAndTheLoginOpensHome() throws Exception {
		Activity home = Host.createVault("secret12");
		assertEquals(Home.class, home.getClass());
		File vault = new File(Environment.getExternalStorageDirectory(), "SuperVault");
		assertTrue(new File(vault, "lock.vsec").isFile());
		assertTrue(new File(vault, "Image/Default/crypto.vkey").isFile());
		assertEquals(Home.class, Host.login("secret12").getClass());
	}
}
