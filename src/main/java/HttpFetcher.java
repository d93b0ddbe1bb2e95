/*
 * Downloads the body of one HTTP GET at a time on a background thread and leaves it in result as a
 * string. fetch waits while busy is set, builds the query URL and starts a worker running run. The
 * worker opens the connection, checks for a 200 response and reads the stream to its end. Callers
 * poll busy and failed for the outcome. _close sets cancelled and run checks it after each
 * blocking step, so closing from another thread stops the worker at its next check.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class HttpFetcher implements Runnable
{
	private Thread thread;
	private String url;
	private HttpConnection connection;
	private InputStream inputStream;
	public String result;
	public boolean busy;
	/**
	 * Cleared by fetch and set by _close; the worker returns early at any check that sees it true.
	 */
	private boolean cancelled;
	public boolean failed;
	public static String userAgent;

	static
	{
		HttpFetcher.userAgent = "StudioClient/1.0";
	}

	public HttpFetcher() {
		this.thread = null;
		this.connection = null;
		this.inputStream = null;
		this.busy = false;
		this.cancelled = false;
		this.failed = false;
	}
	
	/**
	 * Closes the stream and then the connection, ignoring errors, and clears busy so a waiting
	 * fetch can go on. Locking on the connection keeps the close from overlapping the worker's
	 * openInputStream.
	 */
	public final void _close() {
		this.cancelled = true;
		if (this.connection != null) {
			try {
				synchronized (this.connection) {
					this.inputStream.close();
				}
			}
			catch (Exception ex) {}
			try {
				synchronized (this.connection) {
					((Connection)this.connection).close();
				}
			}
			catch (Exception ex2) {}
		}
		this.inputStream = null;
		this.connection = null;
		this.busy = false;
		this.thread = null;
		System.gc();
	}
	
	/**
	 * fetch never clears result, so without reset an old body stays after a failed fetch.
	 */
	public final void reset() {
		this._close();
		this.result = null;
	}
	
	/**
	 * Blocks while a fetch is running; if more than 30 seconds have passed since SessionState.lastActivityTime,
	 * the running fetch is closed so this wait can end.
	 */
	public final void fetch(final String s, final String s2) {
		System.gc();
		while (this.busy) {
			try {
				if (System.currentTimeMillis() - SessionState.lastActivityTime > 30000L) {
					this._close();
				}
				synchronized (this) {
					this.wait(50L);
				}
			}
			catch (Exception ex) {}
		}
		this.busy = true;
		this.cancelled = false;
		this.url = s + "?" + "b" + "=" + s2;
		this.url = this.url + "&v=" + 1;
		// Waits for any previous worker still recorded here to end before a new one replaces it.
		if (this.thread != null) {
			try {
				this.thread.join();
			}
			catch (Exception ex2) {}
		}
		this.failed = false;
		(this.thread = new Thread(this)).start();
	}
	
	@Override
    public final void run() {
		if (this.url == null) {
			this._close();
			this.failed = true;
			this.busy = false;
			this.cancelled = false;
			return;
		}
		try {
			this.failed = false;
			if (this.cancelled) {
				this.busy = false;
				return;
			}
			// Mode 3 is Connector.READ_WRITE.
			this.connection = (HttpConnection)Connector.open(this.url, 3);
			if (this.cancelled) {
				this.busy = false;
				return;
			}
			this.connection.setRequestMethod("GET");
			this.connection.setRequestProperty("Connection", "close");
			if (HttpFetcher.userAgent != null) {
				this.connection.setRequestProperty("User-Agent", HttpFetcher.userAgent);
			}
			if (this.cancelled) {
				this.busy = false;
				return;
			}
			// Any status but 200, including redirects, counts as a failure.
			if (this.connection.getResponseCode() != 200) {
				this._close();
				this.failed = true;
				this.busy = false;
				this.cancelled = false;
				return;
			}
			if (this.cancelled) {
				this.busy = false;
				return;
			}
			synchronized (this.connection) {
				this.inputStream = ((InputConnection)this.connection).openInputStream();
			}
			Thread.yield();
			if (this.cancelled) {
				this.busy = false;
				return;
			}
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final byte[] array = new byte[16];
			int n2 = 0;
			while (n2 != -1) {
				if (this.cancelled) {
					this.busy = false;
					return;
				}
				final int n = this.inputStream.read(array, 0, 16);
				if (this.cancelled) {
					this.busy = false;
					return;
				}
				if (n == -1) {
					break;
				}
				// Every byte read is kept; n2 is the count read, never -1, so the loop ends only on end
				// of stream.
				n2 = n;
				byteArrayOutputStream.write(array, 0, n2);
			}
			if (this.cancelled) {
				this.busy = false;
				return;
			}
			// Decodes with the platform default character encoding; a cancel at any earlier check
			// leaves result unchanged.
			this.result = byteArrayOutputStream.toString();
		}
		catch (Exception ex2) {
			this.failed = true;
			this.busy = false;
		}
		finally {
			// _close clears busy and thread last; the next fetch may start as soon as it has.
			this._close();
		}
	}
}
