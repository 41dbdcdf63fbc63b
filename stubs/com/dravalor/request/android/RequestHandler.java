package com.dravalor.request.android;

import com.dravalor.port.android.DevicePort;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Small working replacement of the printer maker's SDK: reads what the printer sends back on the
 * port connected last and hands it on to the printer object. Ends when its thread is interrupted.
 */
public class RequestHandler implements Runnable {

	/** Bytes the printer sent back, oldest first. */
	public static final BlockingQueue<Integer> REPLIES = new LinkedBlockingQueue<>();

	private static final long RETRY_MS = 10;

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			int b = -1;
			try {
				DevicePort port = DevicePort.last();
				if (port != null) {
					b = port.getInputStream().read();
				}
			} catch (IOException e) {
				// the link is closed or not yet open: wait for the next one
			}
			if (b >= 0) {
				REPLIES.add(b);
				continue;
			}
			try {
				Thread.sleep(RETRY_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
