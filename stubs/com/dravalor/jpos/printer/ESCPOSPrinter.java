package com.dravalor.jpos.printer;

import com.dravalor.port.android.DevicePort;
import com.dravalor.port.android.USBPortConnection;
import com.dravalor.request.android.RequestHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Small working replacement of the printer maker's SDK: encodes text and sends it to an ESC/POS
 * printer on a USB connection, or else on the port connected last, and asks it for its status.
 */
public class ESCPOSPrinter {

	private static final byte[] PAPER_STATUS = {0x10, 0x04, 0x04}; // DLE EOT 4: paper sensor status
	private static final int PAPER_END = 0x60;

	private final USBPortConnection usb;
	private String charSet = "ISO-8859-1";
	private int web;
	private boolean failed;

	public ESCPOSPrinter() {
		this(null);
	}

	public ESCPOSPrinter(USBPortConnection usb) {
		this.usb = usb;
	}

	/** Sets the encoding of the text that follows. */
	public void setCharSet(String charSet) throws UnsupportedEncodingException {
		if (!Charset.isSupported(charSet)) {
			throw new UnsupportedEncodingException(charSet);
		}
		this.charSet = charSet;
	}

	/** 1: the text is a web page's, and a line that it leaves open is ended. */
	public void setWeb(int web) {
		this.web = web;
	}

	public void printNormal(String data) throws UnsupportedEncodingException {
		if (web == 1 && !data.endsWith("\n")) {
			data += "\n";
		}
		send(data.getBytes(charSet));
	}

	/** 0 when the data was sent and the printer has paper; else non-zero. */
	public int printerResults(int timeoutMs) {
		int status = -1;
		try {
			if (usb != null) {
				status = usb.query(PAPER_STATUS, timeoutMs);
			} else {
				RequestHandler.REPLIES.clear();
				send(PAPER_STATUS);
				Integer reply = failed ? null : RequestHandler.REPLIES.poll(timeoutMs, TimeUnit.MILLISECONDS);
				status = reply == null ? -1 : reply;
			}
		} catch (IOException e) {
			status = -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		boolean ok = !failed && status >= 0;
		failed = false;
		return ok ? status & PAPER_END : -1;
	}

	private void send(byte[] data) {
		try {
			if (usb != null) {
				usb.sendData(data);
			} else {
				DevicePort port = DevicePort.last();
				if (port == null) {
					throw new IOException("Not connected");
				}
				port.write(data);
			}
		} catch (IOException e) {
			failed = true;
		}
	}
}
