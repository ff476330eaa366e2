/*
 * Per-slot connection state shared by the accept, monitor and reader threads; the volatile flags
 * let each thread see the others' updates.
 */
package com.alvalix.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class SocketConnInfo {

	public volatile boolean mConnect = false;
	public volatile long mUpdateTime = 0;
	public Socket mSocket = null;
	public DataOutputStream mDout = null;
	public DataInputStream mDin = null;
}
