package com.dravalor.port.android;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small working replacement of the printer maker's SDK: a byte link to the printer.
 * The port connected last is the one that the printer object writes to and the reply reader reads.
 */
public abstract class DevicePort {

	private static volatile DevicePort last;

	private Closeable link;
	private InputStream in;
	private OutputStream out;

	public static DevicePort last() {
		return last;
	}

	protected void opened(Closeable link, InputStream in, OutputStream out) {
		this.link = link;
		this.in = in;
		this.out = out;
		last = this;
	}

	public boolean isConnected() {
		return link != null;
	}

	public void disconnect() throws IOException, InterruptedException {
		Closeable l = link;
		link = null;
		if (l != null) {
			l.close();
		}
	}

	public InputStream getInputStream() throws IOException {
		if (in == null) {
			throw new IOException("Not connected");
		}
		return in;
	}

	public void write(byte[] data) throws IOException {
		if (link == null) {
			throw new IOException("Not connected");
		}
		out.write(data);
		out.flush();
	}
}
