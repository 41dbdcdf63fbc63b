package com.dravalor.escp.mobileprint;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.dravalor.port.android.DevicePort;

import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.UsbLink.class)
public class WebIntentActivityTest {

	private static final String HELLO = "mobileprint://print?printData=Hello";
	private static final String BT_ADDRESS = "00:11:22:33:44:55";
	private static final String WIFI_ADDRESS = "127.0.0.1";
	/** The text, the line feed that ends it and the paper status request DLE EOT 4. */
	private static final byte[] HELLO_SENT = "Hello\n\u0010\u0004\u0004".getBytes(ISO_8859_1);

	@Test
	public void printsOverWiFi() throws Exception {
		PrinterStandIn printer = Start.setUp(1, WIFI_ADDRESS, null, false);
		assertTrue(Start.launch(HELLO).isFinishing());
		assertArrayEquals(HELLO_SENT, printer.received());
	}

	@Test
	public void printsOverBluetooth() throws Exception {
		PrinterStandIn printer = Start.setUp(0, BT_ADDRESS, null, false);
		assertTrue(Start.launch(HELLO).isFinishing());
		assertArrayEquals(HELLO_SENT, printer.received());
	}

	@Test
	public void printsOverUsbOnThePrinterOfTheDeviceClass() throws Exception {
		PrinterStandIn pos = Start.setUp(2, null, null, false);
		assertTrue(Start.launch(HELLO).isFinishing());
		assertArrayEquals(HELLO_SENT, pos.received());

		PrinterStandIn mobile = Start.setUp(3, null, null, false);
		assertTrue(Start.launch(HELLO).isFinishing());
		assertArrayEquals(HELLO_SENT, mobile.received());
		assertArrayEquals(HELLO_SENT, pos.received());
	}

	@Test
	public void languageCommandSetsTheEncodingOfLaterPrints() throws Exception {
		PrinterStandIn printer = Start.setUp(1, WIFI_ADDRESS, null, false);
		assertTrue(Start.launch("mobileprint://print?printData=_SEWOOCMDTYPE=L,K").isFinishing());
		assertEquals(0, printer.received().length);

		assertTrue(Start.launch("mobileprint://print?printData=%EC%95%88%EB%85%95").isFinishing());
		assertEquals("\uC548\uB155\n\u0010\u0004\u0004", new String(printer.received(), Charset.forName("EUC-KR")));
	}

	@Test
	public void refusesALinkItCannotPrint() throws Exception {
		PrinterStandIn printer = Start.setUp(1, null, null, false);
		Activity activity = Start.launch(HELLO);
		assertEquals("Not Connect Printer", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(0, printer.received().length);

		printer = Start.setUp(1, WIFI_ADDRESS, null, false);
		assertTrue(Start.launch("mobileprint://print?other=Hello").isFinishing());
		assertEquals(0, printer.received().length);
	}

	@Test
	public void paperOutShowsErrorAndRetryPrintsWithPaperBack() throws Exception {
		PrinterStandIn printer = Start.setUp(0, BT_ADDRESS, null, true);
		Activity activity = Start.launch(HELLO);
		AlertDialog error = Start.errorDialog();
		assertEquals("Error", shadowOf(error).getTitle());
		assertEquals("Failed to connect or printing.", shadowOf(error).getMessage());
		assertFalse(activity.isFinishing());

		printer.setPaperOut(false);
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.await(activity);
		assertTrue(activity.isFinishing());
		assertEquals(2 * HELLO_SENT.length, printer.received().length);
	}

	@Test
	public void cancelAfterAFailedPrintClosesTheLinkAndTheActivity() throws Exception {
		String[] addresses = {BT_ADDRESS, WIFI_ADDRESS, null};
		String[] links = {"btThread", "wfThread", "connection"};
		for (int iface = 0; iface < 3; iface++) {
			Start.setUp(iface, addresses[iface], null, true);
			Activity activity = Start.launch(HELLO);
			Start.errorDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			Start.await(activity);
			assertTrue(activity.isFinishing());
			assertNull(ReflectionHelpers.getField(activity, links[iface]));
			assertFalse(DevicePort.last().isConnected());
		}
	}

	@Test
	public void nothingListeningOnWiFiShowsError() throws Exception {
		Start.setUp(1, WIFI_ADDRESS, null, false);
		Start.stopListening();
		Activity activity = Start.launch(HELLO);
		assertEquals("Error", shadowOf(Start.errorDialog()).getTitle());
		assertFalse(activity.isFinishing());
	}
}
