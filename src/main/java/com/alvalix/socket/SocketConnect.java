/*
 * Runs a TCP server on port 4215 that holds up to two phone connections, each in a numbered slot.
 * The accept thread fills a free slot and starts a SocketReadThread for it. That thread splits the
 * stream into 150-byte packets, decodes control packets into MotionData for the listener, and
 * answers ping packets. The monitor thread drops any slot that has been silent for more than 300
 * ms. initWithContext must run before sharedInstance returns anything but null.
 */
package com.alvalix.socket;

import android.content.Context;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketConnect {

	/**
	 * State codes passed to onUpdateConnState; the slot index goes with them.
	 */
	public final static int RemoteStateConnect = 1;
	public final static int RemoteStateDisconnect = 2;

	private Context context;
	/**
	 * Singleton set by initWithContext and cleared by destroy.
	 */
	private static SocketConnect instance;

	private volatile boolean serverRunning = false;
	private volatile boolean monitorRunning = false;

	private ServerSocket serverSocket = null;
	/**
	 * Slot index 0 or 1 is the index given to listener callbacks and expected by SendData.
	 */
	private SocketConnInfo[] connInfos = new SocketConnInfo[2];
	/**
	 * Held weakly, so callbacks are skipped once the listener is collected; they run on the
	 * server's own threads, not the caller's.
	 */
	private WeakReference<SocketConnListener> listener;

	private Thread acceptThread = new Thread() {
		public final void run() {
			boolean flag = false;
			try {
				serverSocket = new ServerSocket(4215);
			} catch (IOException e1) {
				e1.printStackTrace();
				// No server: nothing can be accepted.
				return;
			}
			Socket tSocket = new Socket();
			while (serverRunning) {
				flag = false;
				// Accept only while some slot is free; with both full, the loop just sleeps and
				// checks again.
				for (int i = 0; i < 2; i++) {
					if (!connInfos[i].mConnect) {
						flag = true;
						break;
					}
				}
				if (flag) {
					try {
						// Blocks until a phone connects; destroy closing serverSocket makes this
						// throw, and the loop then ends because serverRunning is false.
						tSocket = serverSocket.accept();
					} catch (Exception e) {
						e.printStackTrace();
						// Nothing was accepted: tSocket is still the last phone, or unconnected.
						SystemClock.sleep(100);
						continue;
					}
					// Takes the lowest free slot.
					int idx = -1;
					for (int i = 0; i < 2; i++) {
						if (!connInfos[i].mConnect) {
							idx = i;
							break;
						}
					}
					if (idx != -1) {
						// add
						connInfos[idx].mSocket = tSocket;
						try {
							connInfos[idx].mDout = new DataOutputStream(tSocket.getOutputStream());
							connInfos[idx].mDin = new DataInputStream(tSocket.getInputStream());
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The time is refreshed before mConnect turns true, so the monitor never
						// pairs the new connection with the previous phone's old time and drops it
						// at once.
						connInfos[idx].mUpdateTime = System.currentTimeMillis();
						connInfos[idx].mConnect = true;

						if (listener != null && listener.get() != null) {
							listener.get().onUpdateConnState(idx, RemoteStateConnect);
						}

						// One reader per connection; it keeps running for this slot until its read
						// fails or it times out.
						new SocketReadThread(idx).start();
					} else {
						// server is full
						try {
							tSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				SystemClock.sleep(100);
			}
		}
	};

	private Thread monitorThread = new Thread() {
		public final void run() {
			while (monitorRunning) {
				for (int i = 0; i < 2; i++) {
					if (connInfos[i].mConnect) {
						// The reader refreshes mUpdateTime whenever bytes arrive: data at t=1000
						// and a check at t=1350 gives 350 > 300, so the slot is dropped.
						if (System.currentTimeMillis() - connInfos[i].mUpdateTime > 300L) {
							// disconnect
							disconnect(i);
						}
					}
				}

				SystemClock.sleep(100);
			}
		}
	};

	/**
	 * Private; the slots and both threads start as soon as the singleton is built.
	 */
	private SocketConnect(Context context) {
		this.context = context;
		startThreads();
	}

	public static SocketConnect sharedInstance() {
		return SocketConnect.instance;
	}

	/**
	 * Later calls are ignored while an instance exists.
	 */
	public static void initWithContext(Context context) {
		if (SocketConnect.instance == null) {
			SocketConnect.instance = new SocketConnect(context);
		}
	}

	public void setSocketConnListener(SocketConnListener listener) {
		this.listener = new WeakReference<SocketConnListener>(listener);
	}

	/**
	 * Slots are created before either thread starts, so neither thread sees a null entry.
	 */
	private void startThreads() {
		for (int i = 0; i < 2; i++) {
			connInfos[i] = new SocketConnInfo();
		}

		if (!serverRunning) {
			serverRunning = true;
			acceptThread.start();
		}
		if (!monitorRunning) {
			monitorRunning = true;
			monitorThread.start();
		}
	}

	/**
	 * Clears both loop flags, drops connected slots, and closes the server socket so a blocked
	 * accept returns.
	 */
	public void destroy() {
		monitorRunning = false;
		serverRunning = false;
		// A thread cannot start twice, so the next initWithContext must make a new server.
		instance = null;

		for (int i = 0; i < 2; i++) {
			if (connInfos[i].mConnect)
				disconnect(i);
		}
		
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns false when the slot is not connected or the write throws; idx outside 0..1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean SendData(int idx, byte[] buff) {
		if (connInfos[idx].mConnect) {
			try {
				connInfos[idx].mDout.write(buff);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Called from the monitor and destroy. Closing the socket makes a reader blocked in read
	 * throw, so that reader exits. Listeners then get RemoteStateDisconnect.
	 */
	private void disconnect(int idx) {
		/* close all sockets */
		try {
			if (connInfos[idx].mDout != null)
				connInfos[idx].mDout.close();
			if (connInfos[idx].mDin != null)
				connInfos[idx].mDin.close();
			if (connInfos[idx].mSocket != null)
				connInfos[idx].mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		connInfos[idx].mConnect = false;

		if (listener != null && listener.get() != null) {
			listener.get().onUpdateConnState(idx, RemoteStateDisconnect);
		}
	}

	private final class SocketReadThread extends Thread {
		private int index;
		// This phone's own stream and last touch position: a later phone in the slot has its own.
		private DataInputStream din;
		private float lastMouseX = 0;
		private float lastMouseY = 0;

		/**
		 * Must be built after the slot's streams are set, since din is copied here.
		 */
		public SocketReadThread(int idx) {
			index = idx;
			din = connInfos[idx].mDin;
		}

		public final void run() {
			int rlen = 0;
			int parse_pos = 0;
			// Bytes of a packet that the last read ended in; the next read appends the rest.
			int kept = 0;
			byte[] packet;
			// room for ten 150-byte packets
			byte[] readBuf = new byte[150 * 10];
			while (true) {
				try {
					// New bytes are appended after the kept partial packet. On end of stream read
					// returns -1, so rlen < kept; nothing is parsed and the timeout check below
					// ends the thread.
					rlen = kept + din.read(readBuf, kept, readBuf.length - kept);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}

				// Only a read that brought new bytes counts as activity.
				if (rlen > kept) {
					connInfos[index].mUpdateTime = System.currentTimeMillis();
					parse_pos = 0;
					// Only whole 150-byte packets are parsed; the remainder waits for the next
					// read.
					while ((rlen - parse_pos) >= 150) {
						packet = new byte[150];
						System.arraycopy(readBuf, parse_pos, packet, 0, 150);
						parse_pos += 150;
						// The first byte selects the packet type.
						switch (packet[0]) {
						case 74:// control 的command
							short number = 0;
							short tempKeys = 0;
							float kx = 0, ky = 0, kz = 0;
							float gx = 0, gy = 0, gz = 0;
							float mx = 0, my = 0, mz = 0;
							float[] outjx = new float[5];
							float[] outjy = new float[5];
							short touch_count = 0;

							// Big-endian 16-bit value from bytes 15 and 16; masking stops sign
							// extension of the low byte, e.g. 0x01 and 0xF0 give 0x1F0 = 496.
							number = (short) ((packet[15] << 8 & 0xffff00) | (packet[16] & 0x0000ff));

							tempKeys = (short) ((packet[19] << 8 & 0xffff00) | (packet[20] & 0x0000ff));

							// bit 0: accelerometer, bit 1: gyroscope, bit 2: magnetometer
							long ckey = (packet[17] << 8 & 0xffff00) | (packet[18] & 0x0000ff);

							// Big-endian signed 32-bit fixed-point value: bytes 00 01 86 A0 give
							// 100000, so kx = 1.0.
							kx = ((packet[21] << 24 & 0xff000000) | (packet[22] << 16 & 0xff0000)
									| (packet[23] << 8 & 0xff00) | (packet[24] & 0x000000ff)) / 100000.0F;

							ky = ((packet[25] << 24 & 0xff000000) | (packet[26] << 16 & 0xff0000)
									| (packet[27] << 8 & 0xff00) | (packet[28] & 0x000000ff)) / 100000.0F;
							kz = ((packet[29] << 24 & 0xff000000) | (packet[30] << 16 & 0xff0000)
									| (packet[31] << 8 & 0xff00) | (packet[32] & 0x000000ff)) / 100000.0F;

							// Gyroscope values arrive in y, z, x order in bytes 33..44, and
							// magnetometer values in z, x, y order in bytes 45..56.
							gy = ((packet[33] << 24 & 0xff000000) | (packet[34] << 16 & 0xff0000)
									| (packet[35] << 8 & 0xff00) | (packet[36] & 0x000000ff)) / 100000.0F;

							gz = ((packet[37] << 24 & 0xff000000) | (packet[38] << 16 & 0xff0000)
									| (packet[39] << 8 & 0xff00) | (packet[40] & 0x000000ff)) / 100000.0F;

							gx = ((packet[41] << 24 & 0xff000000) | (packet[42] << 16 & 0xff0000)
									| (packet[43] << 8 & 0xff00) | (packet[44] & 0x000000ff)) / 100000.0F;
							mz = ((packet[45] << 24 & 0xff000000) | (packet[46] << 16 & 0xff0000)
									| (packet[47] << 8 & 0xff00) | (packet[48] & 0x000000ff)) / 100000.0F;
							mx = ((packet[49] << 24 & 0xff000000) | (packet[50] << 16 & 0xff0000)
									| (packet[51] << 8 & 0xff00) | (packet[52] & 0x000000ff)) / 100000.0F;

							my = ((packet[53] << 24 & 0xff000000) | (packet[54] << 16 & 0xff0000)
									| (packet[55] << 8 & 0xff00) | (packet[56] & 0x000000ff)) / 100000.0F;

							// Byte 69; bytes 57..68 are not read.
							touch_count = packet[69];

							// five interleaved x/y pairs
							int one_bit_start = 70;
							// Reads bytes 70..109 and leaves one_bit_start at 110.
							for (int i = 0; i < 5; i++) {
								outjx[i] = ((packet[one_bit_start] << 24 & 0xff000000)
										| (packet[one_bit_start + 1] << 16 & 0xff0000)
										| (packet[one_bit_start + 2] << 8 & 0xff00) | (packet[one_bit_start + 3] & 0x000000ff)) / 100000.0F;
								one_bit_start += 4;
								outjy[i] = ((packet[one_bit_start] << 24 & 0xff000000)
										| (packet[one_bit_start + 1] << 16 & 0xff0000)
										| (packet[one_bit_start + 2] << 8 & 0xff00) | (packet[one_bit_start + 3] & 0x000000ff)) / 100000.0F;
								one_bit_start += 4;
							}

							// Byte 110 chooses how mousex and mousey are filled below.
							short touchPoint = packet[one_bit_start];

							// Fields whose sensor bit is clear stay 0.
							MotionData mdata = new MotionData();
							mdata.gyroTime = number;

							// Keeps bits 0..3, swaps bit pair 4-5 with pair 6-7, and drops higher
							// bits. 0x10 becomes 0x40; 0x20 becomes 0x80, which the byte cast
							// turns into -128.
							mdata.keycode = (byte) ((((tempKeys & 0x30) << 2) & 0xc0) | (tempKeys & 0x0f) | (((tempKeys & 0xc0) >> 2) & 0x30));

							// Divides by 10, negates pitch and roll, squares magnitudes above 1
							// keeping the sign, then scales by 256 and centres on 2048 within
							// 0..4095. kx = -20 gives pitch 2, then 4, then 1024, then 3072.
							if ((ckey & 0x1) != 0) {
								float pitch = kx / 10.0F * -1.0F;
								float roll = ky / 10.0F * -1.0F;
								float yaw = kz / 10.0F;

								if (Math.abs(pitch) > 1) {
									pitch *= Math.abs(pitch);
								}

								if (Math.abs(roll) > 1) {
									roll *= Math.abs(roll);
								}

								if (Math.abs(yaw) > 1) {
									yaw *= Math.abs(yaw);
								}

								pitch = (int) (pitch * 256);
								roll = (int) (roll * 256);
								yaw = (int) (yaw * 256);

								pitch += 2048;
								roll += 2048;
								yaw += 2048;

								if (pitch > 4095) {
									pitch = 4095;
								} else if (pitch < 0) {
									pitch = 0;
								}

								if (roll > 4095) {
									roll = 4095;
								} else if (roll < 0) {
									roll = 0;
								}

								if (yaw > 4095) {
									yaw = 4095;
								} else if (yaw < 0) {
									yaw = 0;
								}

								mdata.accx = (short) pitch;
								mdata.accy = (short) roll;
								mdata.accz = (short) yaw;
							}

							// Scales by 57, negates x, centres on 2048 and clamps to 0..4095; gx =
							// 10 gives -570 + 2048 = 1478.
							if ((ckey & 0x2) != 0) {
								short gyro_factor = 57;
								float pitch = (int) (gx * gyro_factor * -1);
								float roll  = (int) (gy * gyro_factor);
								float yaw   = (int) (gz * gyro_factor);

								pitch = (pitch + 2048);
								roll  = (roll + 2048);
								yaw   = (yaw + 2048);

								if (pitch > 4095) {
									pitch = 4095;
								} else if (pitch < 0) {
									pitch = 0;
								}

								if (roll > 4095) {
									roll = 4095;
								} else if (roll < 0) {
									roll = 0;
								}

								if (yaw > 4095) {
									yaw = 4095;
								} else if (yaw < 0) {
									yaw = 0;
								}

								mdata.gyrox = (short) pitch;
								mdata.gyroy = (short) roll;
								mdata.gyroz = (short) yaw;
							}

							// Scales by 4, negates y and z, centres on 2048 and clamps; mx = 100
							// gives 2448.
							if ((ckey & 0x4) != 0) {
								int mag_factor = 4;
								float pitch = (int) (mag_factor * mx) + 2048;
								float roll  = (int) (mag_factor * my * -1) + 2048;
								float yaw   = (int) (mag_factor * mz * -1) + 2048;


								if (pitch > 4095) {
									pitch = 4095;
								} else if (pitch < 0) {
									pitch = 0;
								}

								if (roll > 4095) {
									roll = 4095;
								} else if (roll < 0) {
									roll = 0;
								}

								if (yaw > 4095) {
									yaw = 4095;
								} else if (yaw < 0) {
									yaw = 0;
								}

								mdata.megx = (short) pitch;
								mdata.megy = (short) roll;
								mdata.megz = (short) yaw;
							}
                            
							// Modes 2 and 3 send the first touch's movement since the last packet.
							// A stored value below 0.1 means no previous point, so a new touch is
							// only recorded; zero touches reset it. Last x 120.0 and new x 135.5
							// give mousex 15.
							if (touchPoint == 2 || touchPoint == 3) {
								if (touch_count != 0) {
                                    if (!(lastMouseX < 0.1)
                                            && !(lastMouseY < 0.1)) {
                                        mdata.mousex = (int) ((outjx[0] - lastMouseX) * 1);
                                        mdata.mousey = (int) ((outjy[0] - lastMouseY) * 1);

                                        lastMouseX = outjx[0];
                                        lastMouseY = outjy[0];
                                    } else {
                                        lastMouseX = outjx[0];
                                        lastMouseY = outjy[0];
                                    }
                                } else {
                                    lastMouseX = 0;
                                    lastMouseY = 0;
                                }
							}
							
							// Mode 1 reuses the centred gyro values, so it needs gyro bit 1 set:
							// gyrox 2148 gives mousex 100, and gyroy 2000 gives mousey 48. With
							// the bit clear, mousex is -2048.
							if(touchPoint == 1) {
								mdata.mousex = (mdata.gyrox - 2048) * 1;
								mdata.mousey = (mdata.gyroy - 2048) * -1;
							}

							// Called on this reader thread, once per control packet.
							if (listener != null && listener.get() != null) {
								listener.get().onUpdateSensorData(index, mdata);
							}
							break;
						case 112:
							// A ping is recognised only by this exact 7-byte header, and the reply
							// is a fixed 150-byte packet sent back on the same slot.
							if (packet[1] == 101
									&& packet[2] == -103) {
								if (packet[3] == 23
										&& packet[4] == -24
										&& packet[5] == -122
										&& packet[6] == -94) {
									// PING
									byte[] sendBuff = new byte[150];
									sendBuff[0] = 47;
									sendBuff[1] = 116;
									sendBuff[2] = -110;
									sendBuff[3] = 19;
									sendBuff[4] = -30;
									sendBuff[5] = -95;
									sendBuff[6] = -102;
									SendData(index, sendBuff);
								}
							}
							break;
						default:
							break;
						}
					}
					// Moves the unparsed tail to the front: kept 40 plus 200 read gives rlen 240,
					// one packet parsed, and 90 bytes kept.
					kept = rlen - parse_pos;
					System.arraycopy(readBuf, parse_pos, readBuf, 0, kept);
				}

				// Ends the thread when no bytes have arrived for more than 300 ms; the monitor
				// then frees the slot.
				if (System.currentTimeMillis() - connInfos[index].mUpdateTime > 300L) {
					break;
				}
			}
		}
	}

	public interface SocketConnListener {
		public void onUpdateConnState(int index, int state);

		public void onUpdateSensorData(int index, MotionData data);
	}

}
