/*
 * Tests of the USB motion remote through the UsbRemote shadow. The test registers a device with
 * one HID interface on the shadow UsbManager and boots the game. Without permission the game only
 * logs. Once permission is granted, it sends a control transfer and reads queued 64-byte reports,
 * uploading each to the engine for remote 0 or 1. Report ids 0x40 and 0x41 pick the remote, and a
 * remote left without reports for over a second lets the other take slot 0. On pause a final
 * control transfer is expected. Each test ends with Device.leaveGame.
 */
package com.CybeNix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.CybeNix.RichmanOffline.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The USB motion remote is asked for, opened, read for two remotes and released on pause. */
@RunWith(RobolectricTestRunner.class)
public class UsbRemoteTest {
	@After
	public void leave() throws InterruptedException {
		Device.leaveGame();
	}

	/** A 64-byte report of both remotes, each half the same (see the expected uploads). */
	private static byte[] report(int id) {
		// The same bytes fill both 32-byte halves; only byte 0 is then overwritten with the id.
		byte[] half = {0, (byte) 0x85, -3, 4, 0x34, 0x12, 1, 0, 2, 0, 0x03, 0x02, 0x35, 0x30, 0, 1,
				0x74, 0x3a, 0x71, 0x25, 0x1c, 0x05, 0, 0x08, 0x10, 0, (byte) 0xf0, (byte) 0xff};
		byte[] report = new byte[64];
		System.arraycopy(half, 0, report, 0, half.length);
		System.arraycopy(half, 0, report, 32, half.length);
		report[0] = (byte) id;
		return report;
	}

	private static String uploads(int remote, int firstSensor) {
		// %1$d repeats the remote number for uploadMouse. The five sensor indices run from
		// firstSensor, 0 to 4 for remote 0 and 5 to 9 for remote 1.
		return String.format("uploadKey(%d, 133)\nuploadMouse(%1$d, -3, 4)\nuploadSensor(%d, 4660, 2, 1)\n"
				+ "uploadSensor(%d, 3567, 3807, 3839)\nuploadSensor(%d, 3322, 4053, 3832)\n"
				+ "uploadSensor(%d, 1, 2064, 2063)\nuploadSensor(%d, 92, 92, 92)\n", remote, firstSensor,
				firstSensor + 1, firstSensor + 2, firstSensor + 3, firstSensor + 4);
	}

	@Test
	public void theRemoteIsAskedForOpenedReadAndReleased() throws Exception {
		UsbInterface hid = new UsbInterface(0, 0, "hid", 3, 0, 0);
		// The single endpoint has address 0x81, type 3 and a 64-byte packet size.
		hid.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 3, 64, 1)});
		UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 50);
		configuration.setInterfaces(new UsbInterface[] {hid});
		// The Builder takes vendor id 9639 and product id 13961. The device is added without
		// permission, so the game must ask for it.
		UsbDevice remote = new UsbDevice.Builder("/dev/bus/usb/001/002", 9639, 13961, 0, 0, 0, "m", "p", "1",
				new UsbConfiguration[] {configuration}, "s", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "s";
					}
				});
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(usb).addOrUpdateUsbDevice(remote, false);

		Device.bootGame();
		Device.await(() -> Device.logged("USB check", "does not have Permission"));
		// Until permission is granted, nothing is sent to the remote.
		assertTrue(UsbRemote.received.isEmpty());
		usb.grantPermission(remote);
		Device.await(() -> !UsbRemote.received.isEmpty());
		// Byte 4 of the first control transfer is 1.
		assertEquals("mouse mode", 1, UsbRemote.received.get(0)[4]);

		EngineLog.drain();
		UsbRemote.reports.add(report(0x40));
		assertEquals(uploads(0, 0), EngineLog.await("uploadSensor(4,"));
		UsbRemote.reports.add(report(0x41));
		assertEquals(uploads(1, 5), EngineLog.await("uploadSensor(9,"));
		Thread.sleep(1100);
		UsbRemote.reports.add(report(0x41));
		// After 1.1 s with no reports from remote 0, a report with id 0x41 uploads as remote 0.
		assertEquals("remote 0 is gone", uploads(0, 0), EngineLog.await("uploadSensor(4,"));

		Device.game.pause();
		// Pausing sends a last control transfer whose byte 4 is 0.
		Device.await(() -> UsbRemote.received.get(UsbRemote.received.size() - 1)[4] == 0);
	}
}
