/*
 * Plain holder that SocketConnect fills from one control packet: mouse deltas, sensor triples
 * mapped into 0..4095, and key bits.
 */
package com.alvalix.socket;

public class MotionData {
	
	public int mousex;
	public int mousey;

	public short gyrox;
	public short gyroy;
	public short gyroz;
	public short gyroTime;
	
	public short accx;
	public short accy;
	public short accz;
	
	public short megx;
	public short megy;
	public short megz;
	
	public short keycode;
}
