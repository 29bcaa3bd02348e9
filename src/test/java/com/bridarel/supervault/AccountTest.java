/*
 * Drives the vault's account screens end to end under Robolectric, with card set before each test
 * to the emulated external storage root. Most tests first make a vault, through the wizard,
 * Host.createVault or the local createVault, then reach the screen under test as a user would: a
 * long press on the gallery icon opens Vault, and a login or a button opens the next activity,
 * which Host.follow takes from the activity that started it. The private helpers at the end find
 * and click dialog buttons, preference rows, list rows and popup actions. After each click they
 * run the main looper, so that posted work is done before the next assertion.
 */
package com.bridarel.supervault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.shadows.ShadowToast;

/**
 * The vault's account (issue 6): the first-run wizard, the login, password recovery, a moved
 * vault, Home, the Tutorial, the Preferences, the FileManager and the logout.
 */
@RunWith(AccountTest.Runner.class)
public class AccountTest {

	/**
	 * Robolectric's runner on this host's JVM, which no longer has the Java 8
	 * System.runFinalizersOnExit that Home.onDestroy calls (Android still declares it): the call
	 * in Home is made a no-op, as Robolectric does for System.loadLibrary in Android's classes, so
	 * the exit after it is reached.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// The parent configuration is extended, not replaced, so Robolectric's own
			// instrumentation of Android classes still applies alongside Home and the intercepted
			// method.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.addInstrumentedClass(Home.class.getName())
					.addInterceptedMethod(new MethodRef("java.lang.System", "runFinalizersOnExit")).build();
		}
	}

	/**
	 * Eight letters and digits, which the wizard accepts. The tests build their refused variants
	 * from it: one with "!", one with a space, and one in upper case.
	 */
	private static final String PASSWORD = "secret12";

	private File card;

	@Before
	public void setUp() {
		Host.setUp();
		// Taken after Host.setUp. Every vault path in these tests is built from it, mostly as
		// card/SuperVault.
		card = Environment.getExternalStorageDirectory();
	}

	@Test
	public void wizardMakesTheVaultAtTheBrowsedPathAndOpensHome() throws Exception {
		// The folder is made first so that clickRow can find a "Vaults" row in the file manager's
		// folder list.
		new File(card, "Vaults").mkdirs();
		Activity vault = openVault();
		Host.click(R.id.button_browse_select_vault_path);
		// The request is only peeked, so it stays queued for Host.follow. Its intent is kept so
		// the file manager's result can be handed back to it later.
		Intent browse = shadowOf(vault).peekNextStartedActivityForResult().intent;
		Activity files = Host.follow(vault);
		ListView folders = (ListView) files.findViewById(R.id.file_manager_folder_list);
		clickRow(folders, "Vaults");
		files.findViewById(R.id.button_select_folder_file_manager).performClick();
		// The file manager's result code and intent are passed back to the wizard by hand. The
		// path field then shows the chosen folder.
		shadowOf(vault).receiveResult(browse, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		String path = card + "/Vaults";
		assertEquals(path, text(Host.dialog(), R.id.edit_text_select_vault_path));
		Host.click(R.id.button_next_select_vault_path);

		Host.type(R.id.select_password_field, PASSWORD);
		// Passwords that do not match are refused with their own toast before anything else is
		// checked here. A matching pair with "!" is refused next with a different message.
		Host.type(R.id.select_password_again_field, "secret13");
		Host.click(R.id.button_next_set_password);
		assertEquals(string(R.string.wrong_passwords_toast_message), ShadowToast.getTextOfLatestToast());
		Host.type(R.id.select_password_field, "secret!2");
		Host.type(R.id.select_password_again_field, "secret!2");
		Host.click(R.id.button_next_set_password);
		assertEquals(string(R.string.password_incorrect_toast_message), ShadowToast.getTextOfLatestToast());
		Host.type(R.id.select_password_field, PASSWORD);
		Host.type(R.id.select_password_again_field, PASSWORD);
		Host.click(R.id.button_next_set_password);

		// An address with nothing after the @ but "mail" is refused. The wizard stays on this step
		// and shows the not-valid label rather than a toast.
		Host.type(R.id.set_email_address_field, "owner@mail");
		Host.click(R.id.button_finish_set_recovery_data);
		assertEquals(View.VISIBLE, Host.dialog().findViewById(R.id.recovery_data_email_not_valid).getVisibility());
		Host.type(R.id.set_email_address_field, "owner@example.com");
		Host.type(R.id.set_password_hint_field, "my pet");
		Host.click(R.id.button_finish_set_recovery_data);
		assertEquals(Home.class, Host.follow(vault).getClass());

		// The vault is a SuperVault folder inside the chosen path. It holds one lock file, a
		// crypto.vkey in each of seven key folders, and a Default thumbnail folder for each of the
		// three media kinds checked.
		File sv = new File(path, "SuperVault");
		assertTrue(new File(sv, "lock.vsec").isFile());
		for (String key : new String[] {"Image/Default", "Video/Default", "Other/Default", "Contacts/Default",
				"Messages", "Notes", "Apps"}) {
			assertTrue(key, new File(sv, key + "/crypto.vkey").isFile());
		}
		for (String thumbs : new String[] {"Image", "Video", "Contacts"}) {
			assertTrue(thumbs, new File(sv, "Thumbnail/" + thumbs + "/Default").isDirectory());
		}
		// The database stores the chosen path and the recovery data. Later tests read them back
		// through the same getters.
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		assertEquals(path, db.getDBVaultPath());
		assertEquals("owner@example.com", db.getDBUserEmail());
		assertEquals("my pet", db.getDBPassHint());
	}

	@Test
	public void loginRefusesWrongPasswordsAndOpensTheScreenAskedFor() throws Exception {
		Host.createVault(PASSWORD);
		Activity vault = openVault();
		// The forgot-password link stays hidden until a login fails.
		assertFalse(vault.findViewById(R.id.forgot_your_password).isShown());
		login(vault, "secret13");
		assertEquals(string(R.string.incorrect_pass_toast_message), ShadowToast.getTextOfLatestToast());
		assertTrue(vault.findViewById(R.id.forgot_your_password).isShown());
		login(vault, "secret 12");
		assertEquals(string(R.string.pass_spaces_toast_message), ShadowToast.getTextOfLatestToast());
		login(vault, PASSWORD.toUpperCase());
		assertEquals(string(R.string.incorrect_pass_toast_message), ShadowToast.getTextOfLatestToast());
		// No refused login started an activity, so the Host.follow below gets the one started by
		// the correct password.
		assertNull(shadowOf(vault).peekNextStartedActivity());
		login(vault, PASSWORD);
		assertEquals(Home.class, Host.follow(vault).getClass());

		// The action Vault is started with decides where a login leads. SV_LOGIN opens the tab
		// screen with the settings-tab action, and SV_LOGIN_NEW_MESSAGE opens the messages board
		// with SMS_SETTINGS.
		vault = Host.start(new Intent("com.bridarel.supervault.SV_LOGIN").setClass(app(), Vault.class));
		login(vault, PASSWORD);
		Activity tabs = Host.follow(vault);
		assertEquals(SvFragmentTabs.class, tabs.getClass());
		assertEquals("com.bridarel.supervault.SV_SETTINGS_TAB", tabs.getIntent().getAction());

		vault = Host.start(new Intent("com.bridarel.supervault.SV_LOGIN_NEW_MESSAGE").setClass(app(), Vault.class));
		login(vault, PASSWORD);
		Activity board = Host.follow(vault);
		assertEquals(SvMessagesBoard.class, board.getClass());
		assertEquals("com.bridarel.supervault.SMS_SETTINGS", board.getIntent().getAction());
	}

	@Test
	public void forgotPasswordShowsTheHintAndMailsThePassword() throws Exception {
		createVault(PASSWORD, "owner@example.com", "my pet");
		Activity vault = openVault();
		login(vault, "secret13");
		vault.findViewById(R.id.forgot_your_password).performClick();
		button(AlertDialog.BUTTON_POSITIVE); // See Hint
		assertTrue(text(Host.dialog(), R.id.password_hint_text).contains("my pet"));
		// The hint dialog asks for the password again, and the correct one there opens Home just
		// as a login does.
		Host.type(R.id.password_hint_pass_field, PASSWORD);
		Host.click(R.id.button_password_hint_ok);
		assertEquals(Home.class, Host.follow(vault).getClass());

		vault = openVault();
		login(vault, "secret13");
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, Send Password answers with the internet_connection message. The
		// saved NetworkInfo is restored afterwards so the next send can go out.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		vault.findViewById(R.id.forgot_your_password).performClick();
		button(AlertDialog.BUTTON_NEGATIVE); // Send Password
		assertEquals(string(R.string.internet_connection), shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		int port;
		// Port 0 asks the system for a free port on localhost. The socket is closed at once so
		// GreenMail can bind that port.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
		try {
			port = free.getLocalPort();
		} finally {
			free.close();
		}
		// A local SMTP server without authentication receives the mail. The supervault.smtp system
		// properties point the sending at it, and the finally block clears them and stops the
		// server whatever the outcome.
		GreenMail mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		System.setProperty("supervault.smtp.host", "localhost");
		System.setProperty("supervault.smtp.port", String.valueOf(port));
		System.setProperty("supervault.smtp.ssl", "false");
		try {
			vault.findViewById(R.id.forgot_your_password).performClick();
			button(AlertDialog.BUTTON_NEGATIVE);
			// Delivery is awaited for up to 10000 ms, for one message, rather than by idling the
			// looper.
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			MimeMessage sent = mail.getReceivedMessages()[0];
			assertEquals("owner@example.com", sent.getAllRecipients()[0].toString());
			// The mail goes to the recovery address, and its body carries the password in quotes
			// after "Your password is: ".
			assertTrue(((String) sent.getContent()).contains("Your password is: \"" + PASSWORD + "\""));
		} finally {
			System.clearProperty("supervault.smtp.host");
			System.clearProperty("supervault.smtp.port");
			System.clearProperty("supervault.smtp.ssl");
			mail.stop();
		}
	}

	@Test
	public void forgotPasswordWithoutRecoveryDataSaysSo() throws Exception {
		Host.createVault(PASSWORD);
		Activity vault = openVault();
		login(vault, "secret13");
		vault.findViewById(R.id.forgot_your_password).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		// Without a hint, the dialog shows the no_hint_set text and hides the password field.
		assertEquals(string(R.string.no_hint_set), text(Host.dialog(), R.id.password_hint_text));
		assertFalse(Host.dialog().findViewById(R.id.password_hint_pass_field).isShown());

		vault.findViewById(R.id.forgot_your_password).performClick();
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(string(R.string.email_address_not_set), shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
	}

	@Test
	public void movedVaultIsFoundBySettingItsPath() throws Exception {
		Host.createVault(PASSWORD);
		File moved = new File(card, "moved");
		moved.mkdirs();
		// The database still holds the card root, which no longer contains SuperVault, so opening
		// the vault brings up the wrong-path dialog.
		assertTrue(new File(card, "SuperVault").renameTo(new File(moved, "SuperVault")));

		Activity vault = openVault();
		assertEquals("Wrong SuperVault path!", shadowOf((AlertDialog) Host.dialog()).getTitle().toString());
		clickRow(find(Host.dialog(), ListView.class), string(R.string.set_path_title));
		find(Host.dialog(), EditText.class).setText(card.getPath());
		button(AlertDialog.BUTTON_POSITIVE);
		// The message is filled with the folder's name and its full path, written as " name(path)
		// ". The positive button then leads back to the path field.
		assertEquals(String.format(string(R.string.no_vault_at_path), " " + card.getName() + "(" + card + ") "),
				shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
		button(AlertDialog.BUTTON_POSITIVE); // Back
		find(Host.dialog(), EditText.class).setText(moved.getPath());
		// The path that is accepted and saved is the folder the vault was moved into, not the
		// SuperVault folder inside it.
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.sv_vault_path_changed), ShadowToast.getTextOfLatestToast());
		assertEquals(moved.getPath(), new DatabaseHelper(app()).getDBVaultPath());
		login(vault, PASSWORD);
		assertEquals(Home.class, Host.follow(vault).getClass());
	}

	@Test
	public void movedVaultIsFoundByScanningTheCard() throws Exception {
		Host.createVault(PASSWORD);
		File one = new File(card, "a/one");
		File two = new File(card, "b/two");
		one.mkdirs();
		two.mkdirs();
		// The copy leaves a vault under b/two, and the rename moves the original to a/one. So the
		// card holds two vaults at different places.
		copy(new File(card, "SuperVault"), new File(two, "SuperVault"));
		assertTrue(new File(card, "SuperVault").renameTo(new File(one, "SuperVault")));

		openVault();
		clickRow(find(Host.dialog(), ListView.class), string(R.string.scan_sdcard_title));
		button(AlertDialog.BUTTON_POSITIVE); // Scan, the quick one: the first vault found
		// Scan results are awaited by polling the dialog's title. The quick scan lists one row,
		// while the second scan option lists both vaults.
		Host.waitFor(() -> "Scan results".equals(String.valueOf(shadowOf((AlertDialog) Host.dialog()).getTitle())));
		assertEquals(1, rows(find(Host.dialog(), ListView.class)).size());
		button(AlertDialog.BUTTON_NEGATIVE);

		Activity vault = openVault();
		clickRow(find(Host.dialog(), ListView.class), string(R.string.scan_sdcard_title));
		clickRow(find(Host.dialog(), ListView.class), string(R.string.second_scan_option_title));
		button(AlertDialog.BUTTON_POSITIVE);
		Host.waitFor(() -> "Scan results".equals(String.valueOf(shadowOf((AlertDialog) Host.dialog()).getTitle())));
		ListView results = find(Host.dialog(), ListView.class);
		assertEquals(2, rows(results).size());
		// Rows are the full SuperVault paths. Picking the copy under two saves two as the vault
		// path, and the copy still opens with the same password.
		clickRow(results, new File(two, "SuperVault").getPath());
		assertEquals(string(R.string.sv_vault_path_changed), ShadowToast.getTextOfLatestToast());
		assertEquals(two.getPath(), new DatabaseHelper(app()).getDBVaultPath());
		login(vault, PASSWORD);
		assertEquals(Home.class, Host.follow(vault).getClass());
	}

	@Test
	public void wizardOnAnOldVaultAsksForItsPasswordOrWarns() throws Exception {
		Activity home = Host.createVault(PASSWORD);
		// The wizard opened from Preferences fills in the current vault's parent folder. Because a
		// vault is there, the old-vault step appears, and the password step must then match that
		// vault's password.
		Activity vault = changeVault(home, R.string.show_wizard_title);
		assertEquals(card.getPath(), text(Host.dialog(), R.id.edit_text_select_vault_path));
		Host.click(R.id.button_next_select_vault_path);
		Host.click(R.id.old_sv_detection_next_button);
		Host.type(R.id.select_password_field, "other12");
		Host.type(R.id.select_password_again_field, "other12");
		Host.click(R.id.button_next_set_password);
		assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
		Host.type(R.id.select_password_field, PASSWORD);
		Host.type(R.id.select_password_again_field, PASSWORD);
		Host.click(R.id.button_next_set_password);
		Host.click(R.id.button_skip_set_recovery_data);
		assertEquals(Home.class, Host.follow(vault).getClass());

		// A lock file overwritten with plain text makes the wizard, started with
		// change_vault_option WIZARD, show a dialog with a continue radio button after the
		// old-vault step.
		FileOutputStream lock = new FileOutputStream(new File(card, "SuperVault/lock.vsec"));
		lock.write("not a lock file".getBytes("UTF-8"));
		lock.close();
		vault = Host.start(new Intent(app(), Vault.class).putExtra("change_vault_option", Vault.WIZARD));
		Host.click(R.id.button_next_select_vault_path);
		Host.click(R.id.old_sv_detection_next_button);
		assertNotNull(Host.dialog().findViewById(R.id.warning_radio_continue));
	}

	@Test
	public void homeOpensItsScreensAndTheTutorialShowsItsHelp() throws Exception {
		Activity home = Host.createVault(PASSWORD);
		home.findViewById(R.id.home_btn_open_vault_activity).performClick();
		Activity vaultScreen = Host.follow(home);
		assertEquals(VaultActivity.class, vaultScreen.getClass());
		// Each id is a tile on the vault screen, mapped to the activity class its click starts.
		// getNextStartedActivity consumes each intent, so every check sees only its own click.
		Map<Integer, Class<?>> sections = new HashMap<Integer, Class<?>>();
		sections.put(R.id.home_btn_open_vault_activity, ImageFolderList.class);
		sections.put(R.id.home_btn_hide_files, VideoFolderList.class);
		sections.put(R.id.home_btn_rate_us, ContactsFolderList.class);
		sections.put(R.id.home_btn_tutorial, SvMessagesBoard.class);
		sections.put(R.id.home_btn_import, OtherFolderList.class);
		sections.put(R.id.home_btn_preferences, SvFragmentTabs.class);
		sections.put(R.id.home_btn_my_notes, SvMyNotes.class);
		for (Map.Entry<Integer, Class<?>> section : sections.entrySet()) {
			vaultScreen.findViewById(section.getKey()).performClick();
			assertEquals(section.getValue().getName(),
					shadowOf(vaultScreen).getNextStartedActivity().getComponent().getClassName());
		}

		home.findViewById(R.id.home_btn_hide_files).performClick();
		// Hide Files and Import are checked only by the started intent's class. Preferences is
		// followed into the activity, both from its button and from the options menu.
		assertEquals(HideFileFragmentTabs.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.home_btn_import).performClick();
		assertEquals(ImportToSuperVault.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.home_btn_preferences).performClick();
		assertEquals(PrefActivity.class, Host.follow(home).getClass());
		shadowOf(home).clickMenuItem(R.id.preferences_main_menu);
		assertEquals(PrefActivity.class, Host.follow(home).getClass());

		home.findViewById(R.id.home_btn_rate_us).performClick();
		// The rate dialog's positive button opens the app's market page, and the ideas menu item
		// opens a chooser around an ACTION_SEND mail of type message/rfc822.
		button(AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.bridarel.supervault", market.getDataString());
		shadowOf(home).clickMenuItem(R.id.ideas_main_menu);
		button(AlertDialog.BUTTON_POSITIVE);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());

		home.findViewById(R.id.home_btn_tutorial).performClick();
		Activity tutorial = Host.follow(home);
		// The help is checked through the visible text of the whole window: its header and the
		// hide-file section.
		String help = Host.visibleText(tutorial.getWindow().getDecorView());
		assertTrue(help.contains(string(R.string.tutorial_header)));
		assertTrue(help.contains(string(R.string.tutorial_hide_file_section_text)));
	}

	@Test
	public void preferencesChangeThePasswordAndTheRecoveryData() throws Exception {
		Activity home = Host.createVault(PASSWORD);
		home.findViewById(R.id.home_btn_preferences).performClick();
		PreferenceActivity prefs = (PreferenceActivity) Host.follow(home);
		List<File> keys = new ArrayList<File>();
		// Seven crypto.vkey files are found. Each is decrypted with "ok" followed by the password,
		// and the plain bytes are kept to compare after the change.
		collectKeys(new File(card, "SuperVault"), keys);
		assertEquals(7, keys.size());
		List<byte[]> before = new ArrayList<byte[]>();
		for (File key : keys) {
			before.add(EncryptFile.noThrowPBCDecrypt(("ok" + PASSWORD).getBytes(), key.getPath()));
		}
		// cancelled, each dialog closes, whichever of them was built last
		clickPreference(prefs, "changePassword");
		Host.click(R.id.button_cancel_change_password);
		clickPreference(prefs, "changeEmailAddress");
		Host.click(R.id.button_cancel_re_encrypt);
		clickPreference(prefs, "changePassword");
		Host.click(R.id.button_cancel_change_password);
		assertFalse(Host.dialog().isShowing());

		clickPreference(prefs, "changePassword");
		// A wrong current password gives the incorrect-password toast, and new passwords that
		// differ give their own toast. Neither starts the change.
		Host.type(R.id.change_password_current_field, "secret13");
		Host.type(R.id.change_password_field, "fresh34");
		Host.type(R.id.change_password_again_field, "fresh34");
		Host.click(R.id.button_change_password);
		assertEquals(string(R.string.incorrect_pass_toast_message), ShadowToast.getTextOfLatestToast());
		Host.type(R.id.change_password_current_field, PASSWORD);
		Host.type(R.id.change_password_field, "fresh34");
		Host.type(R.id.change_password_again_field, "fresh43");
		Host.click(R.id.button_change_password);
		assertEquals("The new passwords \n don't match", ShadowToast.getTextOfLatestToast());
		Host.type(R.id.change_password_current_field, PASSWORD);
		Host.type(R.id.change_password_field, "fresh34");
		Host.type(R.id.change_password_again_field, "fresh34");
		Host.click(R.id.button_change_password);
		// The change is awaited by polling for its toast. Afterwards each key decrypts with the
		// new password to the same bytes as before. The keys list is reused, so the two passes
		// visit the files in the same order.
		Host.waitFor(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
		for (int i = 0; i < keys.size(); i++) {
			assertArrayEquals(keys.get(i).getPath(), before.get(i),
					EncryptFile.noThrowPBCDecrypt("okfresh34".getBytes(), keys.get(i).getPath()));
		}
		// the change offers the hint next
		Host.type(R.id.recovery_hint_field, "fresh hint");
		button(AlertDialog.BUTTON_POSITIVE);
		// After the change a hint field is offered, and its positive button saves the hint to the
		// database.
		assertEquals("fresh hint", new DatabaseHelper(app()).getDBPassHint());

		clickPreference(prefs, "changeEmailAddress");
		// An address without @ shows the not-valid label, and nothing is saved.
		Host.type(R.id.change_email_address_field, "owner.mail.example");
		Host.click(R.id.button_start_re_encrypt);
		assertTrue(Host.dialog().findViewById(R.id.change_email_address_not_valid).isShown());
		Host.type(R.id.change_email_address_field, "owner@example.com");
		Host.click(R.id.button_start_re_encrypt);
		assertEquals("owner@example.com", new DatabaseHelper(app()).getDBUserEmail());
		// The saved address is written into the preference's summary through the
		// current_email_address format.
		assertEquals(String.format(string(R.string.current_email_address), "owner@example.com"),
				prefs.findPreference("changeEmailAddress").getSummary().toString());

		Utils.vaultPath = null;
		Activity vault = openVault();
		login(vault, PASSWORD);
		// After the change the old password fails and the new one opens Home.
		assertEquals(string(R.string.incorrect_pass_toast_message), ShadowToast.getTextOfLatestToast());
		login(vault, "fresh34");
		assertEquals(Home.class, Host.follow(vault).getClass());
	}

	@Test
	public void preferencesPickTheFoldersInTheFileManager() throws Exception {
		// DCIM/Camera gives the card a DCIM folder to open.
		new File(card, "DCIM/Camera").mkdirs();
		Activity home = Host.createVault(PASSWORD);
		home.findViewById(R.id.home_btn_preferences).performClick();
		PreferenceActivity prefs = (PreferenceActivity) Host.follow(home);

		// an unhide folder: browse the card, make a folder, rename it and pick it
		clickPreference(prefs, "unhideImagesFolder");
		Intent request = shadowOf(prefs).peekNextStartedActivityForResult().intent;
		Activity files = Host.follow(prefs);
		TextView where = (TextView) files.findViewById(R.id.file_manager_current_folder_path);
		// The file manager may open below the card root, so Back is pressed, with a settle after
		// each press, until the path label shows the card.
		while (!where.getText().toString().equals(card.getPath())) {
			files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Host.settle();
		}
		ListView folders = (ListView) files.findViewById(R.id.file_manager_folder_list);
		clickRow(folders, "DCIM");
		files.findViewById(R.id.button_new_folder_file_manager).performClick();
		Host.type(R.id.file_manager_create_new_folder_field, "Saved");
		Host.click(R.id.file_manager_button_create_new_folder);
		assertTrue(new File(card, "DCIM/Saved").isDirectory());
		clickRow(folders, "Saved");
		where.performClick();
		clickPopupRow("Rename Folder");
		Host.type(R.id.file_manager_create_new_folder_field, "Kept");
		Host.click(R.id.file_manager_button_create_new_folder);
		assertTrue(new File(card, "DCIM/Kept").isDirectory());
		files.findViewById(R.id.button_select_folder_file_manager).performClick();
		// The chosen folder returns in the "setUnhideFolder" extra as a full path, and the
		// preference's summary repeats it after the summary text.
		assertEquals(card + "/DCIM/Kept", shadowOf(files).getResultIntent().getStringExtra("setUnhideFolder"));
		shadowOf(prefs).receiveResult(request, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		assertEquals(string(R.string.unvault_images_folder_summary) + " " + card + "/DCIM/Kept",
				prefs.findPreference("unhideImagesFolder").getSummary().toString());

		// a default vault folder: up from Default, a new folder with its key, picked by a long press
		clickPreference(prefs, "chooseDefaultImageFolder");
		request = shadowOf(prefs).peekNextStartedActivityForResult().intent;
		files = Host.follow(prefs);
		// For a default vault folder the path label starts at /SuperVault rather than the card.
		// Back goes up one level, and a folder made there gets its own crypto.vkey.
		assertEquals("/SuperVault/Image/Default", text(files, R.id.file_manager_current_folder_path));
		files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.settle();
		files.findViewById(R.id.button_new_folder_file_manager).performClick();
		Host.type(R.id.file_manager_create_new_folder_field, "Holiday");
		Host.click(R.id.file_manager_button_create_new_folder);
		assertTrue(new File(card, "SuperVault/Image/Holiday/crypto.vkey").isFile());
		folders = (ListView) files.findViewById(R.id.file_manager_folder_list);
		int row = rows(folders).indexOf("Holiday");
		// The long-click listener is called directly, with a null view and the row index as both
		// position and id. That long press picks the folder and sets the result.
		folders.getOnItemLongClickListener().onItemLongClick(folders, null, row, row);
		shadowOf(prefs).receiveResult(request, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		assertEquals("Current Default Image Folder: /SuperVault/Image/Holiday",
				prefs.findPreference("chooseDefaultImageFolder").getSummary().toString());
	}

	@Test
	public void leavingTheFileManagerAfterGoingUpAFolderLogsOut() throws Exception {
		Activity home = Host.createVault(PASSWORD);
		home.findViewById(R.id.home_btn_preferences).performClick();
		PreferenceActivity prefs = (PreferenceActivity) Host.follow(home);
		clickPreference(prefs, "chooseDefaultImageFolder");
		// A controller is built here so the test can pause and stop the file manager itself. One
		// Back goes up a folder without finishing the activity.
		ActivityController<FileManager> files = Robolectric.buildActivity(FileManager.class,
				shadowOf(prefs).getNextStartedActivityForResult().intent).setup();
		Host.settle();
		files.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.settle();
		assertFalse(files.get().isFinishing());
		// Earlier broadcasts are cleared, so the first one after the stop must come from the file
		// manager.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		files.pause().stop(); // another app comes to the front
		assertEquals("com.bridarel.supervault.ACTION_LOGOUT", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void leavingAVaultScreenLogsOutAndHomeEndsTheProcess() throws Exception {
		Host.createVault(PASSWORD);
		Activity vault = openVault();
		login(vault, PASSWORD);
		ActivityController<Home> home = Robolectric.buildActivity(Home.class,
				shadowOf(vault).getNextStartedActivity()).setup();
		home.get().findViewById(R.id.home_btn_open_vault_activity).performClick();
		ActivityController<VaultActivity> screen = Robolectric.buildActivity(VaultActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup();
		// Home is stopped first, as it is when the vault screen covers it.
		home.pause().stop();
		File temp = new File(card, "SuperVault/.cache/.temp/shown/picture.jpg");
		temp.getParentFile().mkdirs();
		// A file is left under .cache/.temp/shown. The end of the test checks that Home's destroy
		// leaves the .temp folder in place and empty.
		new FileOutputStream(temp).close();

		screen.pause().stop(); // another app comes to the front
		// The logout broadcast sent by the stopped screen is delivered when the looper runs. It
		// finishes both the screen and Home.
		idle();
		assertTrue(screen.get().isFinishing());
		assertTrue(home.get().isFinishing());

		SecurityManager before = System.getSecurityManager();
		// checkExit turns the exit into an ExitTrapped that carries its status. checkPermission
		// allows everything else so the rest of Home's destroy can run. The previous manager is
		// restored in the finally block.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new ExitTrapped(status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			home.destroy();
			// Reached only if destroy returns without calling exit.
			throw new AssertionError("Home did not end the process");
		} catch (ExitTrapped exit) {
			assertEquals(0, exit.status);
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(new File(card, "SuperVault/.cache/.temp").isDirectory());
		assertEquals(0, new File(card, "SuperVault/.cache/.temp").list().length);
	}

	/** Thrown in place of the JVM's exit. */
	private static final class ExitTrapped extends SecurityException {
		private static final long serialVersionUID = 1L;
		/**
		 * The status passed to exit, which the test expects to be 0.
		 */
		final int status;

		ExitTrapped(int status) {
			super("exit " + status);
			this.status = status;
		}
	}

	/** The wizard, ending with the recovery address and hint instead of Skip. Returns Home. */
	private Activity createVault(String password, String email, String hint) throws Exception {
		Activity vault = openVault();
		// The path is typed as the card root, so the vault lands in card/SuperVault where the
		// other tests look for it.
		Host.type(R.id.edit_text_select_vault_path, card.getPath());
		Host.click(R.id.button_next_select_vault_path);
		Host.type(R.id.select_password_field, password);
		Host.type(R.id.select_password_again_field, password);
		Host.click(R.id.button_next_set_password);
		Host.type(R.id.set_email_address_field, email);
		Host.type(R.id.set_password_hint_field, hint);
		Host.click(R.id.button_finish_set_recovery_data);
		return Host.follow(vault);
	}

	/** Home → Preferences → Change Vault → the given option; returns the Vault screen it opens. */
	private static Activity changeVault(Activity home, int option) throws Exception {
		home.findViewById(R.id.home_btn_preferences).performClick();
		PreferenceActivity prefs = (PreferenceActivity) Host.follow(home);
		clickPreference(prefs, "changeVault");
		clickRow(find(Host.dialog(), ListView.class), string(option));
		// Choosing an option finishes Preferences before Vault opens.
		assertTrue(prefs.isFinishing());
		Activity vault = Host.follow(prefs);
		assertEquals(Vault.class, vault.getClass());
		return vault;
	}

	/** The gallery's hidden entrance: returns the Vault screen. */
	private static Activity openVault() throws Exception {
		Activity gallery = Host.launch();
		// The activity from Host.launch opens Vault on a long press of its app icon, and
		// Host.follow returns that Vault.
		gallery.findViewById(R.id.media_gallery_app_icon).performLongClick();
		return Host.follow(gallery);
	}

	private static void login(Activity vault, String password) {
		((EditText) vault.findViewById(R.id.password_field)).setText(password);
		vault.findViewById(R.id.login_button).performClick();
		// Idling lets the login's posted work run, so any toast or started activity is ready for
		// the caller to check.
		idle();
	}

	/** Clicks a button of the AlertDialog showing last. */
	private static void button(int which) {
		((AlertDialog) Host.dialog()).getButton(which).performClick();
		idle();
	}

	private static void clickPreference(PreferenceActivity prefs, String key) {
		// A Preference has no view of its own to click. The list row whose adapter item is that
		// same object is clicked instead, and a key with no row fails the test.
		Preference preference = prefs.findPreference(key);
		ListView list = prefs.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Clicks the row of the list whose item (or its text) is the given text. */
	private static void clickRow(ListView list, String text) throws Exception {
		// Waits until the row exists, because lists such as the file manager's folders or scan
		// results may still be filling. Settling afterwards lets the click's work finish.
		Host.waitFor(() -> rows(list).contains(text));
		shadowOf(list).performItemClick(rows(list).indexOf(text));
		Host.settle();
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// String.valueOf gives each item's toString, so rows can be matched by folder name or
			// path as the adapters hold them.
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return rows;
	}

	/** Clicks the row with the given title in the popup (QuickAction) showing last. */
	private static void clickPopupRow(String title) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// QuickAction rows sit in the popup's tracks group, and each row's title view holds the
		// text matched here.
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++) {
			View row = tracks.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				row.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no action " + title);
	}

	private static <T extends View> T find(Dialog dialog, Class<T> type) {
		// Searches the dialog's whole decor view rather than its content, so widgets that
		// AlertDialog adds itself are found too.
		T found = find(dialog.getWindow().getDecorView(), type);
		if (found == null) {
			throw new AssertionError("no " + type.getSimpleName() + " on the dialog");
		}
		return found;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first in child order, returning the first view of the type, or null when there is
		// none.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void collectKeys(File dir, List<File> keys) {
		// Walks the whole tree and keeps only files named crypto.vkey. The order follows
		// listFiles.
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				collectKeys(f, keys);
			} else if (f.getName().equals("crypto.vkey")) {
				keys.add(f);
			}
		}
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles()) {
				copy(f, new File(to, f.getName()));
			}
		} else {
			// Files.copy fails if the target already exists, so the copy needs a fresh
			// destination.
			java.nio.file.Files.copy(from.toPath(), to.toPath());
		}
	}

	/** Lets the main looper handle what the last click posted; for work with no background part. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String string(int id) {
		return app().getString(id);
	}
}
