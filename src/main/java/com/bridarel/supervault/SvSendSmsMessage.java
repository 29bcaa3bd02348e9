package com.bridarel.supervault;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Writes and sends an SMS to a contact of the hide list, opened from the message archive
 * (SvMessagesDisplay). The sent text is stored encrypted in that contact's message folder, in the
 * format the archive reads for sent messages, so it shows there and in no system message list.
 */
public class SvSendSmsMessage extends Activity {

	private static final String TAG_SENT = "<sent>";
	private static final String TAG_DATE = "<date>";
	private static final String TAG_MESSAGE = "<message>";
	private static final String NAME_TAG = "<name>";
	private static final String NUMBER_TAG = "<number>";
	private static final String SETUP_FILE = "setup.stp";

	private BroadcastReceiver br;
	private boolean close;

	private byte[] encryptionKey;
	private String contactName;
	private String directoryPath;
	private String recipientNumber;

	private TextView mTextNumber;
	private TextView mTextCount;
	private EditText mEditText;
	private Button mButtonSend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_sms_messages_layout);

		// FLAG_SECURE keeps the screen out of screenshots and recent-apps thumbnails.
		if (Build.VERSION.SDK_INT > 13)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(br, intentFilter);
		close = true;

		// directory_path is the vault's messages folder; the contact's own folder lies inside it.
		Bundle extras = getIntent().getExtras();
		encryptionKey = extras.getByteArray("encryption_key");
		contactName = extras.getString("contact_name");
		directoryPath = extras.getString("directory_path");
		recipientNumber = extras.getString("recipient_number");

		mTextNumber = (TextView) findViewById(R.id.send_sms_message_phone_number);
		mEditText = (EditText) findViewById(R.id.send_sms_message_text);
		mTextCount = (TextView) findViewById(R.id.send_sms_message_char_mess_nr);
		mButtonSend = (Button) findViewById(R.id.send_sms_message_button_send);

		mTextNumber.setText(contactName + " (" + recipientNumber + ")");
		updateCount("");

		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateCount(s.toString());
			}
		});

		mButtonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(mEditText.getText().toString());
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		close = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (close) {
			Intent closeIntent = new Intent();
			closeIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
			sendBroadcast(closeIntent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the archive without logging out.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			close = false;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the characters left in the current part and the number of parts, e.g. "150 / 1".
	 */
	private void updateCount(String text) {
		int[] length = SmsMessage.calculateLength(text, false);
		int parts = length[0] == 0 ? 1 : length[0];
		mTextCount.setText(length[2] + " / " + parts);
	}

	/**
	 * Sends the text, divided into parts when it is too long for one SMS, stores it in the vault
	 * and closes, so the archive reloads and shows it.
	 */
	private void sendMessage(String text) {
		if (text.trim().length() == 0) {
			Toast.makeText(this, "Type a message first.", Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			SmsManager smsManager = SmsManager.getDefault();
			// A text that fits one SMS is sent as it is; a longer one in the parts SmsManager
			// divides it into.
			if (SmsMessage.calculateLength(text, false)[0] > 1) {
				ArrayList<String> parts = smsManager.divideMessage(text);
				smsManager.sendMultipartTextMessage(recipientNumber, null, parts, null, null);
			} else {
				smsManager.sendTextMessage(recipientNumber, null, text, null, null);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			Toast.makeText(this, "The message could not be sent.", Toast.LENGTH_LONG).show();
			return;
		}

		if (!storeMessage(text, Utils.getMessagesCurrentDate()))
			Toast.makeText(this, "The message was sent, but it could not be saved in SuperVault. Your SD card may be removed or mounted to a PC.", Toast.LENGTH_LONG).show();

		// Finishing returns to the archive, so it must not log out.
		close = false;
		finish();
	}

	/**
	 * Writes "<sent><date>" + date + "<message>" + text, encrypted, to a file named after the hash
	 * of the date, in the contact's folder: the one named after the hash of number + name, or else
	 * after the hash of the trimmed values, as SuperVaultSmsReceiver names them.
	 */
	private boolean storeMessage(String text, String date) {
		File folder = new File(directoryPath, String.valueOf((recipientNumber + contactName).hashCode()));
		if (!folder.exists()) {
			folder = new File(directoryPath, String.valueOf((recipientNumber.trim() + contactName.trim()).hashCode()));
			if (!folder.exists() && !folder.mkdirs())
				return false;
		}
		if (!createSetupFileIfNeeded(folder))
			return false;

		String msg = TAG_SENT + TAG_DATE + date + TAG_MESSAGE + text;
		File msgFile = new File(folder, String.valueOf(date.hashCode()));
		return writeEncrypted(msgFile, msg.getBytes());
	}

	/**
	 * A message folder holds a setup file with the contact's name and number, which the archive
	 * reads to list it.
	 */
	private boolean createSetupFileIfNeeded(File folder) {
		File setup = new File(folder, SETUP_FILE);
		if (setup.exists())
			return true;
		String details = NAME_TAG + contactName + NUMBER_TAG + recipientNumber;
		return writeEncrypted(setup, details.getBytes());
	}

	private boolean writeEncrypted(File file, byte[] data) {
		RandomAccessFile raf = null;
		try {
			byte[] encData = EncryptFile.encryptBytes(encryptionKey, data);
			raf = new RandomAccessFile(file, "rw");
			raf.setLength(0);
			raf.write(encData);
			raf.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		try {
			if (raf != null)
				raf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		file.delete();
		return false;
	}
}
