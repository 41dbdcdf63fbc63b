package com.dravalor.port.android;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/** Small working replacement of the printer maker's SDK: an open USB printer, bulk OUT to send, bulk IN to read. */
public class USBPortConnection {

	private static final int TIMEOUT = 5000;

	private final UsbDeviceConnection connection;
	private final UsbInterface intf;
	private final UsbEndpoint in;
	private final UsbEndpoint out;

	USBPortConnection(UsbDeviceConnection connection, UsbInterface intf, UsbEndpoint in, UsbEndpoint out) {
		this.connection = connection;
		this.intf = intf;
		this.in = in;
		this.out = out;
	}

	public void sendData(byte[] data) throws IOException {
		if (connection.bulkTransfer(out, data, data.length, TIMEOUT) < 0) {
			throw new IOException("USB write failed");
		}
	}

	/** Sends a request and answers the printer's one-byte reply, or -1 when none comes within the timeout. */
	public int query(byte[] request, int timeoutMs) throws IOException {
		UsbRequest reply = new UsbRequest();
		if (!reply.initialize(connection, in)) {
			throw new IOException("USB read failed");
		}
		try {
			sendData(request);
			ByteBuffer buffer = ByteBuffer.allocate(1);
			if (!reply.queue(buffer, 1)) {
				return -1;
			}
			return connection.requestWait(timeoutMs) == reply ? buffer.get(0) & 0xff : -1;
		} catch (TimeoutException e) {
			reply.cancel();
			return -1;
		} finally {
			reply.close();
		}
	}

	public void close() throws InterruptedException {
		connection.releaseInterface(intf);
		connection.close();
	}
}
