package psoft.com.helper;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Thin wrapper around commons-net's FTPClient. An upload is driven in steps by the caller:
 * connect(), uploadFile() opens the transfer, writeFileBytes() sends chunks, finish() closes the
 * transfer and disconnect() always runs at the end (see UploadFile). The client is public so
 * that callers can list or delete remote files directly after connect().
 */
public class FTPUtility {

	private static final int TIMEOUT_MS = 15000;

	private String host;
	private int port;
	private String username;
	private String password;

	/**
	 * Public for direct listing and deleting. Such calls are valid only between connect() and
	 * disconnect().
	 */
	public FTPClient ftpClient = new FTPClient();

	/**
	 * Non-null only between uploadFile() and finish() or disconnect().
	 */
	private OutputStream outputStream;

	public FTPUtility(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.username = user;
		this.password = password;
	}

	/**
	 * Connects and logs in, then switches to passive mode and binary transfers.
	 */
	public void connect() throws FTPException {
		try {
			ftpClient.setConnectTimeout(TIMEOUT_MS);
			// The default timeout covers the control socket during connect. The socket timeout can
			// only be set once connected.
			ftpClient.setDefaultTimeout(TIMEOUT_MS);
			ftpClient.connect(host, port);
			ftpClient.setSoTimeout(TIMEOUT_MS);

			int replyCode = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(replyCode)) {
				throw new FTPException("Az FTP szerver elutasította a kapcsolatot: " + ftpClient.getReplyString());
			}

			if (!ftpClient.login(username, password)) {
				throw new FTPException("Nem sikerült bejelentkezni az FTP szerverre: " + ftpClient.getReplyString());
			}

			// Passive mode makes the client open the data connection. commons-net resets it on
			// every connect, so it is set here each time.
			ftpClient.enterLocalPassiveMode();

			if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
				throw new FTPException("Nem sikerült bináris módra váltani: " + ftpClient.getReplyString());
			}
		} catch (IOException ex) {
			throw new FTPException("FTP kapcsolódási hiba: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Opens the transfer of uploadFile into destDir (relative to the login directory, e.g.
	 * "projects/tableinventory/"). Missing folders of destDir are created first; the file bytes
	 * themselves are sent with writeFileBytes() and the transfer is closed with finish().
	 */
	public void uploadFile(File uploadFile, String destDir) throws FTPException {
		// A null or empty destDir means the login directory, and "a/b" becomes "a/b/".
		String dir = destDir == null ? "" : destDir;
		if (dir.length() > 0 && !dir.endsWith("/"))
			dir = dir + "/";

		try {
			makeDirectories(dir);

			// Null when the server refuses the transfer. The reply string then carries its reason.
			outputStream = ftpClient.storeFileStream(dir + uploadFile.getName());
			if (outputStream == null) {
				throw new FTPException("Nem sikerült megnyitni a feltöltést: " + ftpClient.getReplyString());
			}
		} catch (IOException ex) {
			throw new FTPException("Feltöltési hiba: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Creates each folder of the path one segment at a time ("a/", then "a/b/"). A failing
	 * makeDirectory usually means the folder already exists, so the result is ignored.
	 */
	private void makeDirectories(String dir) throws IOException {
		// A leading slash keeps the path absolute. Empty segments from "/" or "//" are skipped, so
		// "/a/b/" creates "/a", then "/a/b".
		String path = dir.startsWith("/") ? "/" : "";
		for (String segment : dir.split("/")) {
			if (segment.length() == 0)
				continue;
			path = path + segment;
			ftpClient.makeDirectory(path);
			path = path + "/";
		}
	}

	public void writeFileBytes(byte[] bytes, int offset, int length) throws IOException {
		if (outputStream == null)
			throw new IOException("Nincs megnyitott feltöltés!");
		outputStream.write(bytes, offset, length);
	}

	/**
	 * Closes the transfer and waits for the server to confirm that the file was stored.
	 */
	public void finish() throws IOException {
		if (outputStream == null)
			throw new IOException("Nincs megnyitott feltöltés!");
		outputStream.close();
		outputStream = null;

		// Must follow closing the stream. Without it the server's final reply would be read by the
		// next command instead.
		if (!ftpClient.completePendingCommand()) {
			throw new IOException("A feltöltés nem fejeződött be: " + ftpClient.getReplyString());
		}
	}

	/**
	 * Logs out and closes the connection. Safe to call after a failed connect or transfer.
	 */
	public void disconnect() throws FTPException {
		IOException error = null;

		if (outputStream != null) {
			// A transfer that was not finished: release its data connection first.
			try {
				outputStream.close();
			} catch (IOException ignored) {
			}
			outputStream = null;
		}

		if (ftpClient.isConnected()) {
			try {
				// A logout failure is kept but disconnect still runs. The first error is the one
				// reported.
				ftpClient.logout();
			} catch (IOException ex) {
				error = ex;
			}
			try {
				ftpClient.disconnect();
			} catch (IOException ex) {
				if (error == null)
					error = ex;
			}
		}

		if (error != null)
			throw new FTPException("FTP bontási hiba: " + error.getMessage(), error);
	}
}
