/*
 * Tests of phone remotes on loopback port 4215. Phone connects to the game's server, pings every
 * 50 ms and sends 150-byte packets built by motion(). The game decodes each packet and uploads
 * key, mouse and sensor lines, read back through EngineLog. Phones take remote slots in connect
 * order, each slot owning five sensor indices, and a slot frees when its phone is dropped. Another
 * test feeds SocketConnect directly to check decoding. Others check a port already taken,
 * reopening the server, and USB remotes taking slots ahead of phones. Every test ends with
 * Device.leaveGame.
 */
package com.CybeNix.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.CybeNix.RichmanOffline.Device;
import com.alvalix.socket.MotionData;
import com.alvalix.socket.SocketConnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Phones on TCP port 4215, their packets decoded and uploaded to the engine for their remote slot. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRemoteTest {
	/**
	 * Each Phone sends this padded with zeros to 150 bytes every 50 ms to keep its connection
	 * alive.
	 */
	private static final byte[] PING = {112, 101, -103, 23, -24, -122, -94};

	@After
	public void leave() throws InterruptedException {
		Device.leaveGame();
	}

	/** A command-74 packet: keys, sensor mask, accelerometer, gyro and magnetometer, touch point 0 at (x, x). */
	static byte[] motion(int keys, int mask, int touchPoint, int touchCount, float x) {
		// Byte 0 holds command 74, offset 15 a short 7, 17 the sensor mask and 19 the keys.
		ByteBuffer packet = ByteBuffer.allocate(150).put(0, (byte) 74).putShort(15, (short) 7);
		packet.putShort(17, (short) mask).putShort(19, (short) keys);
		// kx, ky, kz, gy, gz, gx, mz, mx, my, scaled by 100000.
		float[] sensors = {5, -20, 100, 2, -100, 1, 1000, 10, 10};
		for (int i = 0; i < sensors.length; i++) {
			// Sensor i goes at offset 21 + 4 * i, so the ninth ends at 57. Each float is scaled by
			// 100000 to an int; for example, -20 becomes -2000000.
			packet.putInt(21 + 4 * i, (int) (sensors[i] * 100000));
		}
		// The touch count goes at 69, x at both 70 and 74 (also scaled by 100000, so 5.5 becomes
		// 550000) and the touch point at 110.
		return packet.put(69, (byte) touchCount).putInt(70, (int) (x * 100000)).putInt(74, (int) (x * 100000)).put(110, (byte) touchPoint).array();
	}

	/** A phone: a loopback client of the game's server, which can keep its connection alive with pings. */
	static class Phone implements AutoCloseable {
		final Socket socket;
		final Timer pings = new Timer(true);

		Phone() throws Exception {
			Socket connected = null;
			// The server may not listen yet, so a refused connection is retried every 50 ms for up
			// to 100 tries, about five seconds.
			for (int tries = 0; connected == null; tries++) {
				try {
					connected = new Socket("127.0.0.1", 4215);
				} catch (ConnectException notYet) {
					assertTrue("the phone server does not listen", tries < 100);
					Thread.sleep(50);
				}
			}
			socket = connected;
			// Reads time out after five seconds instead of hanging a test.
			socket.setSoTimeout(5000);
			// Pings start at once and repeat every 50 ms; a failed send cancels the timer, which
			// ends pinging once the socket is closed.
			pings.schedule(new TimerTask() {
				public void run() {
					try {
						send(Arrays.copyOf(PING, 150));
					} catch (Exception closed) {
						cancel();
					}
				}
			}, 0, 50);
		}

		// In two parts, as TCP may deliver it.
		synchronized void send(byte[] packet) throws Exception {
			// The halves, 99 + 51 = 150 bytes, are 10 ms apart. The method is synchronized, so a
			// ping never lands between a packet's two halves.
			socket.getOutputStream().write(packet, 0, 99);
			Thread.sleep(10);
			socket.getOutputStream().write(packet, 99, 51);
		}

		/** Stops pinging and reads the replies until the server hangs up. */
		void goSilentUntilDropped() throws IOException {
			pings.cancel();
			// read() returns -1 only once the server closes the connection.
			while (socket.getInputStream().read() != -1) {
			}
		}

		public void close() throws IOException {
			pings.cancel();
			socket.close();
		}
	}

	@Test
	public void phonesAreUploadedToTheirSlotsAnsweredAndDropped() throws Exception {
		Device.bootGame();
		try (Phone first = new Phone(); Phone second = new Phone()) {
			byte[] reply = new byte[150];
			// The server's first 150-byte reply reaches the first phone, and its first seven bytes
			// are checked.
			new DataInputStream(first.socket.getInputStream()).readFully(reply);
			assertArrayEquals(new byte[] {47, 116, -110, 19, -30, -95, -102}, Arrays.copyOf(reply, 7));

			EngineLog.drain();
			first.send(motion(0x1f, 7, 1, 0, 0));
			// The first phone owns slot 0 and sensor indices 0 to 4. Keys 0x1f are uploaded as 79.
			assertEquals("uploadKey(0, 79)\nuploadMouse(0, -57, -114)\nuploadSensor(0, 1920, 3072, 4095)\n"
					+ "uploadSensor(1, 1991, 2162, 0)\nuploadSensor(2, 1991, 2162, 0)\n"
					+ "uploadSensor(3, 2088, 2008, 0)\nuploadSensor(4, 7, 7, 7)\n", EngineLog.await("uploadSensor(4,"));
			second.send(motion(0x1f, 7, 1, 0, 0));
			String uploads = EngineLog.await("uploadSensor(9, 7, 7, 7)");
			// The second phone gets slot 1 and sensor indices 5 to 9.
			assertTrue(uploads, uploads.startsWith("uploadKey(1, 79)\nuploadMouse(1, -57, -114)\nuploadSensor(5,"));

			first.goSilentUntilDropped();
			// The pause lets the server finish dropping the first phone.
			Thread.sleep(100);
			EngineLog.drain();
			second.send(motion(0x1f, 7, 1, 0, 0));
			// With the first phone gone, the second phone's packet now uploads to slot 0.
			assertTrue(EngineLog.await("uploadSensor(4, 7, 7, 7)").startsWith("uploadKey(0, 79)"));
		}
	}

	@Test
	public void theServerListensAgainWhenTheScreenReopens() throws Exception {
		// The first screen is fully destroyed; the second boot must listen on the port again.
		Device.bootGame().pause().stop().destroy();
		Device.bootGame();
		try (Phone phone = new Phone()) {
			phone.send(motion(0, 0, 0, 0, 0));
			EngineLog.await("uploadKey(0, 0)");
		}
	}

	@Test
	public void packetsDecodeByTheSensorMaskAndTouchPoint() throws Exception {
		LinkedBlockingQueue<MotionData> decoded = new LinkedBlockingQueue<>();
		SocketConnect.SocketConnListener listener = new SocketConnect.SocketConnListener() {
			public void onUpdateConnState(int index, int state) {
			}

			public void onUpdateSensorData(int index, MotionData data) {
				decoded.add(data);
			}
		};
		// Without the game screen, the listener receives the decoded MotionData itself.
		SocketConnect.initWithContext(RuntimeEnvironment.getApplication());
		SocketConnect.sharedInstance().setSocketConnListener(listener);
		try (Phone phone = new Phone(); Phone other = new Phone()) {
			phone.send(motion(0xc0, 0, 2, 1, 3));
			MotionData none = decoded.poll(5, TimeUnit.SECONDS);
			// Mask 0 leaves every sensor field zero, and keys 0xc0 decode to keycode 0x30. The
			// first touch gives mousex 0.
			assertEquals(0x30, none.keycode);
			assertEquals(0, none.accx + none.accy + none.accz + none.gyrox + none.gyroy + none.gyroz + none.megx + none.megy
					+ none.megz + none.mousex);
			other.send(motion(0, 0, 2, 1, 9));
			// The other phone's packet is taken off the queue, so the next poll answers for phone.
			decoded.poll(5, TimeUnit.SECONDS);

			phone.send(motion(0, 0, 2, 1, 5.5f));
			// The same touch point moving from 3 to 5.5 is expected to give mousex 2.
			assertEquals(2, decoded.poll(5, TimeUnit.SECONDS).mousex);
			phone.send(motion(0, 0, 2, 0, 9));
			phone.send(motion(0, 0, 3, 1, 4));
			phone.send(motion(0, 0, 3, 1, 6));
			decoded.poll(5, TimeUnit.SECONDS);
			// A touch count of 0 lifts the finger; its packet is the discarded poll. Touch point 3
			// then starts from 4 at mousex 0, and the move to 6 gives 2.
			assertEquals("a lifted finger starts again", 0, decoded.poll(5, TimeUnit.SECONDS).mousex);
			assertEquals(2, decoded.poll(5, TimeUnit.SECONDS).mousex);
		} finally {
			// The shared instance is destroyed even on failure, so its server does not stay open.
			SocketConnect.sharedInstance().destroy();
		}
	}

	@Test
	public void aTakenPortOpensNoServer() throws Exception {
		// Holding port 4215 first makes the server's accept thread end within five seconds.
		try (ServerSocket taken = new ServerSocket(4215)) {
			Device.bootGame();
			Thread accepting = ReflectionHelpers.getField(SocketConnect.sharedInstance(), "acceptThread");
			accepting.join(5000);
			assertFalse(accepting.isAlive());
		}
	}

	@Test
	public void usbRemotesTakeSlotsFirst() throws Exception {
		commonGL2JNIActivity game = Device.bootGame().get();
		int[] phones = ReflectionHelpers.getField(game, "_wifi_remote_state");
		// Marking phone slot 0 in use makes getWifiRemoteId(1) answer 1.
		phones[0] = 1;
		assertEquals(1, game.getWifiRemoteId(1));

		ReflectionHelpers.setField(game, "_remote_updateTime_0", System.currentTimeMillis());
		// A fresh update time for USB remote 0 shifts the phone ids. Id 0 answers 1 and id 1
		// answers -1; with both USB remotes fresh, id 0 answers -1 too.
		assertEquals(1, game.getWifiRemoteId(0));
		assertEquals(-1, game.getWifiRemoteId(1));
		ReflectionHelpers.setField(game, "_remote_updateTime_1", System.currentTimeMillis());
		assertEquals(-1, game.getWifiRemoteId(0));
		EngineLog.drain();
		game.onUpdateSensorData(0, new MotionData());
		// Sensor data for phone 0, which now has no slot, uploads nothing.
		assertEquals("", EngineLog.drain());
	}
}
