package com.dravalor.escp.mobileprint;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the ESC/POS printer (a device): plays one on a pair of streams. It keeps every byte
 * it gets and answers the real-time status request DLE EOT n with one status byte.
 */
public class PrinterStandIn {

	private static final int STATUS_OK = 0x12;
	private static final int PAPER_END = 0x60;

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile boolean paperOut;

	public void setPaperOut(boolean paperOut) {
		this.paperOut = paperOut;
	}

	public synchronized byte[] received() {
		return received.toByteArray();
	}

	/** Reads from the host on a thread of its own until the link ends, answering on out. */
	public void serve(InputStream in, OutputStream out) {
		Thread t = new Thread(() -> {
			int prev = -1;
			int last = -1;
			try {
				for (int b; (b = in.read()) >= 0; prev = last, last = b) {
					synchronized (this) {
						received.write(b);
					}
					if (prev == 0x10 && last == 0x04) {
						out.write(paperOut ? STATUS_OK | PAPER_END : STATUS_OK);
						out.flush();
					}
				}
			} catch (IOException e) {
				// the link closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Listens on 127.0.0.1 at the given port and serves each host that connects; close the answer to stop.
	 * Closing waits for the listening thread to end, as the port is only free once its accept returns.
	 */
	public Closeable listen(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					serve(s.getInputStream(), s.getOutputStream());
				}
			} catch (IOException e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
		return () -> {
			server.close();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		};
	}
}
