/*
 * Downloads one HTTPS resource to a local file, retrying failed attempts and reporting progress to
 * a UI controller. run opens a proxy-less connection per attempt, follows 301/302/303 by replacing
 * url, and passes a 2xx reply to downloadFile, which streams the body into destination; a 4xx ends
 * the run at once. An optional Controller holds a one-shot latch that run counts down on
 * finishing, whether by download, 4xx, interrupted backoff or exhausted attempts, so another
 * thread can wait for it.
 */
package pl.dorrania.bootstrap.downloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import pl.dorrania.bootstrap.Bootstrap;
import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.ui.IController;
import pl.dorrania.bootstrap.ui.swing.AlertUtils;
import pl.dorrania.bootstrap.utils.URLUtils;

public class Downloader implements Runnable {
	private static final int MAX_RETRIES = 10;
	private static final int INITIAL_RETRY_DELAY_MS = 1000;
	private static final int BUFFER_SIZE = 256 * 1024;
	/**
	 * Progress reaches the UI only once the whole-number percentage has risen by at least this
	 * many points since the last report.
	 */
	private static final int PROGRESS_UPDATE_THRESHOLD = 5;

	private final IController uiController;
	private final Path destination;
	private URL url;
	/**
	 * Left null by the first two constructors; run then signals no latch.
	 */
	private Controller controller;

	public Downloader(URL url, Path destination) {
		this.uiController = Bootstrap.getCurrentInstance().getUserInterface().getController();
		this.url = url;
		this.destination = destination;
	}

	public Downloader(IController uiController, URL url, Path destination) {
		this.uiController = uiController;
		this.url = url;
		this.destination = destination;
	}

	public Downloader(IController uiController, URL url, Path destination, Controller controller) {
		this.uiController = uiController;
		this.url = url;
		this.destination = destination;
		this.controller = controller;
	}

	/**
	 * Logs and shows a hint for the two exception types with a known cause and ignores any other
	 * throwable; both checked types extend Exception, so the cast holds.
	 */
	public static void suggestHelp(final Throwable t) {
		if (t instanceof BindException) {
			Log.println("Recognized exception: the likely cause is a broken ipv4/6 stack. Check your TCP/IP settings.");
			AlertUtils.displayException("Recognized exception", "The likely cause is a broken ipv4/6 stack. Check your TCP/IP settings.", (Exception) t);
		} else if (t instanceof SSLHandshakeException) {
			Log.println("Recognized exception: the likely cause is a set of broken/missing root-certificates. Check your java install and perhaps reinstall it.");
			AlertUtils.displayException("Recognized exception", "The likely cause is a set of broken/missing root-certificates. Check your java install and perhaps reinstall it.", (Exception) t);
		}
	}

	public void run() {
		int retries = 0;
		int retryDelay = INITIAL_RETRY_DELAY_MS;

		// Pre-incrementing numbers the attempts 1 to MAX_RETRIES, so the loop exits after the
		// tenth.
		while (++retries <= MAX_RETRIES) {
			try {
				HttpsURLConnection connection = getConnection(url);
				configureBasicConnection(connection);
				Log.println("Downloading '" + destination.getFileName() + "'... " +
						(retries > 1 ? String.format(" (try %d/%d)", retries, MAX_RETRIES) : ""));

				long start = System.nanoTime();
				connection.connect();
				long elapsed = System.nanoTime() - start;
				Log.println("Got reply in: " + elapsed / 1000000 + "ms");

				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_MOVED_TEMP ||
						code == HttpURLConnection.HTTP_MOVED_PERM ||
						code == HttpURLConnection.HTTP_SEE_OTHER) {
					// A redirect does not count as a failed attempt
					url = URLUtils.constantURL(connection.getHeaderField("Location"));
					retries--;
					continue;
				}

				// Integer division buckets the status by class, e.g. 404 / 100 = 4 and 206 / 100 =
				// 2, while 304 or 307 land in default.
				switch (code / 100) {
					case 2:
						downloadFile(connection);
						return;
					case 4:
						Log.println("Remote file not found.");
						if (controller != null) controller.hasDownloadedLatch.countDown();
						return;
					// 5xx and unexpected codes loop straight to the next attempt; the backoff
					// below runs only when an exception is thrown.
					case 5:
						Log.println("Server error, retrying...");
						break;
					default:
						Log.println("Unexpected response code: " + code);
						break;
				}
			} catch (Exception e) {
				Log.println("Download attempt " + retries + " failed: " + e.getMessage());

				// On the final attempt there is no wait; the exception goes to suggestHelp
				// instead.
				if (retries < MAX_RETRIES) {
					try {
						Log.println("Waiting " + retryDelay + "ms before retry...");
						Thread.sleep(retryDelay);
						// Doubling with a 30 s cap gives waits of 1, 2, 4, 8, 16, then 30 s for
						// each later retry.
						retryDelay = Math.min(retryDelay * 2, 30000);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						if (controller != null) controller.hasDownloadedLatch.countDown();
						return;
					}
				} else {
					suggestHelp(e);
				}
			}
		}

		Log.println("Unable to download remote file after " + MAX_RETRIES + " attempts. Check your internet connection/proxy settings.");
		if (controller != null) controller.hasDownloadedLatch.countDown();
	}

	private void configureBasicConnection(HttpsURLConnection connection) {
		connection.setUseCaches(false);
		connection.setDefaultUseCaches(false);
		connection.setRequestProperty("Cache-Control", "no-store,max-age=0,no-cache");
		connection.setRequestProperty("Expires", "0");
		connection.setRequestProperty("Pragma", "no-cache");
		connection.setRequestProperty("Connection", "keep-alive");
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		// HttpURLConnection follows redirects only within the same protocol; the redirect branch
		// in run handles those that arrive as a response code.
		connection.setInstanceFollowRedirects(true);
	}

	private void downloadFile(HttpsURLConnection connection) throws IOException {
		uiController.startProgress();
		long startDownload = System.nanoTime();
		long bytesRead = 0;
		long contentLength = connection.getContentLengthLong();
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		// Starting at -1 makes the first report fire at 4%, since the test is currentPercent >=
		// lastProgressPercent + 5.
		int lastProgressPercent = -1;

		try (InputStream inputStream = connection.getInputStream();
		     OutputStream outputStream = Files.newOutputStream(destination)) {

			while ((read = inputStream.read(buffer)) != -1) {
				bytesRead += read;
				outputStream.write(buffer, 0, read);
				if (contentLength > 0) {
					// With contentLength 1000 and 90 bytes read, 90 * 100 / 1000 = 9; an unknown
					// length (-1) skips progress updates entirely.
					int currentPercent = (int) (bytesRead * 100 / contentLength);
					if (currentPercent >= lastProgressPercent + PROGRESS_UPDATE_THRESHOLD) {
						uiController.setProgress((double) bytesRead / contentLength);
						lastProgressPercent = currentPercent;
					}
				}
			}
		}

		long elapsedDownload = System.nanoTime() - startDownload;
		float elapsedSeconds = (float) elapsedDownload / 1000000000;
		float mbRead = (float) bytesRead / 1048576;
		uiController.endProgress();
		// Counted down only after both streams are closed, so waiters see the complete file.
		if (controller != null) controller.hasDownloadedLatch.countDown();
		// Dividing by at least 0.001 s keeps the rate finite for a near-instant transfer.
		Log.println(String.format("Downloaded %.2fMB in %.2fs at %.2fMB/s", mbRead, elapsedSeconds, mbRead / Math.max(elapsedSeconds, 0.001f)));
	}

	public HttpsURLConnection getConnection(URL url) throws IOException {
		// The cast fails with ClassCastException for a non-HTTPS URL, which run counts as a failed
		// attempt.
		return (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
	}

	public static class Controller {
		/**
		 * A count of one means the first countDown releases every waiter and later calls have no
		 * effect.
		 */
		public final CountDownLatch hasDownloadedLatch = new CountDownLatch(1);
	}
}
