package com.CybeNix.common;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the USB motion remote (a device, not rebuilt): the connection to it answers IN
 * transfers from the reports a test queues (-1 when there is none) and keeps what the game sends.
 */
@Implements(UsbDeviceConnection.class)
public class UsbRemote extends ShadowUsbDeviceConnection {
	static final ConcurrentLinkedQueue<byte[]> reports = new ConcurrentLinkedQueue<>();
	static final List<byte[]> received = new CopyOnWriteArrayList<>();

	@Implementation
	protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
		received.add(Arrays.copyOf(buffer, length));
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		byte[] report = reports.poll();
		if (report == null) {
			return -1;
		}
		int n = Math.min(length, report.length);
		System.arraycopy(report, 0, buffer, 0, n);
		return n;
	}
}
