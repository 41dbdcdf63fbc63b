package com.dravalor.port.android;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Small working replacement of the printer maker's SDK: the printer's TCP link (raw printing, port 9100). */
public class WiFiPort extends DevicePort {

	private static final int PORT = 9100;
	private static final int TIMEOUT = 5000;
	private static final WiFiPort INSTANCE = new WiFiPort();

	public static WiFiPort getInstance() {
		return INSTANCE;
	}

	/** Opens the link; a link that is still open is kept. */
	public void connect(String ip) throws IOException {
		if (isConnected()) {
			return;
		}
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, PORT), TIMEOUT);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		opened(socket, socket.getInputStream(), socket.getOutputStream());
	}
}
