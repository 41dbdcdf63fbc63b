package com.dravalor.port.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/** Small working replacement of the printer maker's SDK: finds and opens an attached USB printer. */
public class USBPort {

	private static final String ACTION_USB_PERMISSION = "com.dravalor.port.android.USB_PERMISSION";

	private final UsbManager manager;
	private final Context context;

	public USBPort(UsbManager manager, Context context) {
		this.manager = manager;
		this.context = context;
	}

	/**
	 * Opens the first attached device of the given USB device class that has bulk endpoints both ways.
	 * Asks for permission and answers null while there is none; null when there is no such device.
	 */
	public USBPortConnection connect_device(int deviceClass) {
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (device.getDeviceClass() != deviceClass) {
				continue;
			}
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface intf = device.getInterface(i);
				UsbEndpoint in = null;
				UsbEndpoint out = null;
				for (int j = 0; j < intf.getEndpointCount(); j++) {
					UsbEndpoint ep = intf.getEndpoint(j);
					if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
						continue;
					}
					if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
						in = ep;
					} else {
						out = ep;
					}
				}
				if (in == null || out == null) {
					continue;
				}
				if (!manager.hasPermission(device)) {
					manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
							new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
					return null;
				}
				UsbDeviceConnection connection = manager.openDevice(device);
				if (connection == null) {
					return null;
				}
				if (!connection.claimInterface(intf, true)) {
					connection.close();
					return null;
				}
				return new USBPortConnection(connection, intf, in, out);
			}
		}
		return null;
	}
}
