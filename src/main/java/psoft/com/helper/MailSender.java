/*
 * Builds a two-part MIME message, UTF-8 text then the file at attachmentPath, from settings read
 * at send time, and sends it with Transport.send on the AsyncTask worker. onPreExecute and
 * onPostExecute run on the main thread and wrap that work in a spinner that cannot be cancelled.
 * Every failure, including a missing attachment, is logged and reported as false.
 */
package psoft.com.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import psoft.com.tableinventory.MyUtils;
import psoft.com.tableinventory.R;

/**
 * Sends one email with a text body and one attached file over SMTP on a background thread,
 * using the smtp_* settings; the callback receives true only if the server accepted the mail.
 */
public class MailSender extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Kept as a String because it goes into Properties, whose string lookups skip non-string
	 * values; 15 s for connecting, reading and writing.
	 */
	private static final String TIMEOUT_MS = "15000";

	private Context mContext;
	private ProgressDialog pDialog;
	private PostMail mCallback;
	private String recipients;
	private String subject;
	private String body;
	private String attachmentPath;

	/*
	  interface for callback when the mail is sent
	 */
	public interface PostMail {
		public void mailSendingWasSuccesfull(Boolean success);
	}

	/**
	 * @param recipients comma separated list of addresses
	 */
	public MailSender(Context context, String recipients, String subject, String body, String attachmentPath, PostMail callback)
	{
		this.mContext = context;
		this.recipients = recipients;
		this.subject = subject;
		this.body = body;
		this.attachmentPath = attachmentPath;
		this.mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		pDialog = new ProgressDialog(this.mContext);

		pDialog.setMessage("Email küldése. Kérem várjon...");
		pDialog.setIndeterminate(true);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setCancelable(false);
		pDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			MyUtils utils = new MyUtils();
			final String user = utils.readSetting(mContext, "smtp_username", "");
			final String password = utils.readSetting(mContext, "smtp_password", "");
			// Authentication is enabled only when a username is set; with an empty one the session
			// gets no Authenticator and mail.smtp.auth is "false".
			boolean bAuth = user != null && user.length() > 0;

			Properties props = new Properties();
			props.put("mail.transport.protocol", "smtp");
			// readSetting turns any stored type into text, so a port saved as a number still
			// becomes a string such as "587".
			props.put("mail.smtp.host", utils.readSetting(mContext, "smtp_server", "mail.example"));
			props.put("mail.smtp.port", utils.readSetting(mContext, "smtp_port", "25"));
			props.put("mail.smtp.auth", bAuth ? "true" : "false");
			props.put("mail.smtp.connectiontimeout", TIMEOUT_MS);
			props.put("mail.smtp.timeout", TIMEOUT_MS);
			props.put("mail.smtp.writetimeout", TIMEOUT_MS);

			Session session;
			if (bAuth) {
				// The Authenticator hands back the captured credentials whenever the server asks
				// for them during Transport.send.
				session = Session.getInstance(props, new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(user, password);
					}
				});
			} else {
				session = Session.getInstance(props);
			}

			// javax.mail looks up its content handlers through the thread's class loader, which
			// is not the app's one on AsyncTask threads.
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(utils.readSetting(mContext, "smtp_sender", "leltar@mail.example")));
			// InternetAddress.parse splits the comma separated list; a malformed address throws,
			// lands in the catch and yields false.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());

			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(body, "UTF-8");

			File file = new File(attachmentPath);
			// Checked before the attachment part is built, so a missing file fails here with a
			// clear message instead of later, when the data source is read during sending.
			if (!file.isFile())
				throw new FileNotFoundException("A csatolandó fájl nem található: " + attachmentPath);
			MimeBodyPart attachmentPart = new MimeBodyPart();
			attachmentPart.setDataHandler(new DataHandler(new FileDataSource(file)));
			// encodeText keeps non-ASCII file names valid in the MIME header; pure ASCII names
			// pass through unchanged.
			attachmentPart.setFileName(MimeUtility.encodeText(file.getName(), "UTF-8", null));

			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(textPart);
			multipart.addBodyPart(attachmentPart);
			message.setContent(multipart);

			// Blocks the worker until the message is sent; a server rejection or a timeout comes
			// back as an exception.
			Transport.send(message);
		} catch (Exception ex) {
			Log.e(this.mContext.getResources().getString(R.string.app_name), "Email küldési hiba! " + ex.getMessage());
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The dialog is dismissed before the callback runs, so the callback can open new dialogs
		// of its own.
		pDialog.dismiss();

		if (this.mCallback != null)
			this.mCallback.mailSendingWasSuccesfull(result);
	}
}
