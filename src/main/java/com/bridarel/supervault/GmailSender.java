package com.bridarel.supervault;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail through SMTP with the user's login. The server is a setting: the system
 * properties supervault.smtp.host and supervault.smtp.port, defaulting to smtp.gmail.com on port
 * 465, and supervault.smtp.ssl ("true" by default) for SSL from the first byte, as port 465 wants.
 * A plain local server is reached with supervault.smtp.ssl=false.
 */
public class GmailSender extends Authenticator {
	private static final String DEFAULT_HOST = "smtp.gmail.com";
	private static final String DEFAULT_PORT = "465";

	private String user;
	private String password;
	private Session session;

	public GmailSender(String user, String password) {
		this.user = user;
		this.password = password;

		String host = System.getProperty("supervault.smtp.host", DEFAULT_HOST);
		String port = System.getProperty("supervault.smtp.port", DEFAULT_PORT);
		boolean ssl = Boolean.parseBoolean(System.getProperty("supervault.smtp.ssl", "true"));

		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", host);
		props.setProperty("mail.smtp.port", port);
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.ssl.enable", String.valueOf(ssl));
		props.setProperty("mail.smtp.connectiontimeout", "30000");
		props.setProperty("mail.smtp.timeout", "30000");

		session = Session.getInstance(props, this);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}

	/**
	 * Sends body as the text of a mail from sender to recipients (one address, or several
	 * separated by commas). An address that is not valid throws AddressException before anything
	 * is sent. The network part runs on its own thread, which the caller waits for, since Android
	 * refuses network access on the main thread.
	 */
	public void sendMail(String subject, String body, String sender, String recipients) throws AddressException, MessagingException {
		InternetAddress from = new InternetAddress(sender, true);
		InternetAddress[] to = InternetAddress.parse(recipients, true);
		if (to.length == 0)
			throw new AddressException("No recipient", recipients);
		for (InternetAddress address : to)
			address.validate();

		final MimeMessage message = new MimeMessage(session);
		message.setFrom(from);
		message.setSubject(subject);
		message.setText(body);
		message.setRecipients(Message.RecipientType.TO, to);

		// Whatever the sending thread throws is thrown again here, on the caller's thread.
		final Exception[] failure = new Exception[1];
		Thread sending = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Transport.send(message);
				} catch (MessagingException e) {
					failure[0] = e;
				} catch (RuntimeException e) {
					failure[0] = e;
				}
			}
		});
		sending.start();
		try {
			sending.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MessagingException("Interrupted while sending", e);
		}
		if (failure[0] instanceof MessagingException)
			throw (MessagingException) failure[0];
		if (failure[0] != null)
			throw (RuntimeException) failure[0];
	}
}
