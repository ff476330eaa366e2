/*
 * Hosts a native game on a GL surface and feeds it input from three sources: key events, a USB HID
 * remote read on a background thread, and remotes reported through a socket listener. onCreate
 * finds the game data directory, starts the socket listener and the USB thread, creates the view,
 * then calls nativeInit and nativeLoadLibrary with the same library and data paths. onDestroy
 * shuts the native side, the thread, HomeSDK and the socket down. The USB thread and the socket
 * callbacks write into the same native slots: key/mouse index 0 and sensor slots 0–4 for the first
 * remote, index 1 and slots 5–9 for the second. Per-slot update times decide which slot a socket
 * remote gets. Unless a stored hasPay flag is set, a timer shows a purchase dialog after a fixed
 * number of seconds, and a successful payment result sets that flag.
 */
package com.CybeNix.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.CybeNix.RichmanOffline.LoadActivity;
import com.CybeNix.RichmanOffline.R;
import com.cmgame.homesdk.Controller;
import com.cmgame.homesdk.GameInfo;
import com.cmgame.homesdk.HomeSDK;
import com.cmgame.homesdk.HomeSDKCallback;
import com.cmgame.homesdk.PayResultInfo;
import com.cmgame.homesdk.PaymentInfo;
import com.alvalix.socket.MotionData;
import com.alvalix.socket.SocketConnect;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the HomeSDK callback for payment and controller events, and as the SocketConnect
 * listener for remote connection state and motion data.
 */
public class commonGL2JNIActivity extends Activity implements HomeSDKCallback, SocketConnect.SocketConnListener
{
	// State Define
	static public int state;	// 0: Startup; 1: Play game; 2: Exit game.

	/**
	 * onCreate resets this to 0, and onResume calls mGLView.onResume only while it is 0, so the
	 * view is resumed once per activity instance rather than on every resume.
	 */
	public static int initView = 0;

	// Globe Point
	static public commonGL2JNIActivity pointer;
	/**
	 * onPause clears this and onResume sets it. Whenever onResume finds it false it starts a new
	 * AudioThread, so each pause/resume cycle starts one more AudioThread.
	 */
	static public boolean audioable = false;

	int longassetsOffect = 0;
	
	/**
	 * nativeInit and nativeLoadLibrary are both called from onCreate with the same library path
	 * and data directory. nativeDone and then nativeUNLoadLibrary are called from onDestroy.
	 */
	private static native void nativeInit(String a_Path, String a_Data);
	private static native void nativeDone();
	private static native void nativeLoadLibrary(String a_Path, String a_Data);
	private static native void nativeUNLoadLibrary();
	/**
	 * iEventType is 1 for key down and 0 for key up.
	 */
	private static native void nativeKeyEvent(int iKeyCode, int iEventType);
	
	private GLSurfaceView mGLView;
	private HomeSDK mHomeSDK;
	// Start Game Exter the other Apk
	static public String thirdApp;
	private int fane=0;
	private int dataerrorshow = 0;
	

	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.e("3DiJoy", "Enter onCreate()");
		longassetsOffect = 0;
		// Native libraries are looked up in the app's lib directory under internal storage.
		String path = "/data/data/com.CybeNix.RichmanOffline/lib/";
		String data = "";

		
		// 尝试读取系统闪存中的 startup.cfg文件
		if (!(new File("/data/data/com.CybeNix.RichmanOffline/data/startup.cfg")).exists())
		{
			// With no startup.cfg in internal storage, the fallback prefers the app-specific
			// external files directory obtained through LoadActivity. It uses the shared external
			// storage root when LoadActivity is gone or that directory is null.
			File External_path = Environment.getExternalStorageDirectory();
			
			if (LoadActivity.pointer != null)
			{
				File ExternalFilespath = LoadActivity.pointer.getApplicationContext().getExternalFilesDir(null);
				Log.e("3DiJoy", "getExternalFilesDir.");
				if (ExternalFilespath != null)
				{
					Log.e("3DiJoy", "ExternalFilesDir find.");
					External_path = ExternalFilespath;
				}
			}

			// Example: with base directory <dir>, data becomes <dir>/com.CybeNix.RichmanOffline/,
			// and becomes <dir>/com.CybeNix.RichmanOffline/data/ only if data/startup.cfg exists
			// there.
			data = External_path.getPath() + "/com.CybeNix.RichmanOffline/";
			if ((new File(data + "data/startup.cfg")).exists())
			{
				data += "data/";
			}
			else
			{
				// The NO_DATA dialog's OK button finishes the activity (see onCreateDialog).
				showDialog(DIALOG_ID_NO_DATA);
				dataerrorshow = 1;
			}
		}
		else
		{
			data = "/data/data/com.CybeNix.RichmanOffline/data/";
		}

		dataerrorshow = 0;
			
		// nativeServerInit runs before the socket listener and the USB thread start, and both of
		// them call the upload natives.
		nativeServerInit();
		SocketConnect.initWithContext(this.getApplicationContext());
		SocketConnect.sharedInstance().setSocketConnListener(this);
		Log.e("3DiJoy", "SocketConnect.setSocketConnListener");
		// The thread starts while _TUsbTPause is still true, so it only sleeps until onResume
		// clears the flag. Until then it does not read pointer, which is assigned further down.
		_TUsbTEnable = true;
		_TUsbThread.start();
		mGLView = new commonGL2JNIView(this);
		
		setContentView(mGLView);
		Log.w("3DiJoy", "Begin nativeInit()");
		// nativeInit must come before nativeLoadLibrary. Both receive the path and data chosen
		// above.
		nativeInit(path, data);
		state = 0;
		Log.w("3DiJoy", "End of nativeInit()");

		nativeLoadLibrary(path, data);
		pointer = this;

		initView = 0;
		thirdApp = "";
		state = 0;
		
		// Describes the game to HomeSDK as supporting 1 to 4 players.
		GameInfo gameInfo = new GameInfo();
		gameInfo.setGameCtrlId(-1);
		gameInfo.setGameName("大富翁");
		gameInfo.setMinPlayers(1);
		gameInfo.setMaxPlayers(4);
		gameInfo.setGameMakerRes(R.drawable.apppark);
		// The HomeSDK instance is created and controller discovery started only while mHomeSDK is
		// null.
		if(mHomeSDK==null){
			mHomeSDK = HomeSDK.getInstance(gameInfo, commonGL2JNIActivity.this, commonGL2JNIActivity.this);
			mHomeSDK.discoverCtrls(commonGL2JNIActivity.this);
		}
		
		// hasPay is written as true only by a successful payment result. Until then every launch
		// starts the trial timer.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean hasPay = sharedPreferences.getBoolean("hasPay", false);
		if (!hasPay) {
			showBuyAlert();
		}	
	}
	
	
	/**
	 * Pausing makes the USB thread switch the remote back to mode 0 and release the connection on
	 * its next pass.
	 */
	protected void onPause() {
		super.onPause();
		Log.e("3DiJoy", "onPause()");
		_TUsbTPause = true;
		commonGL2JNIActivity.audioable = false;
	}

	protected void onResume(){
		super.onResume();
		if (initView == 0) {
			mGLView.onResume();
			initView = 1;
		}
		// Every resume resets the shared game state to 0, even after StartAPP or onStop changed
		// it.
		state = 0;
		Log.e("3DiJoy", "onResume(). Will send nativeExitGame()");
		_TUsbTPause = false;
		if (!commonGL2JNIActivity.audioable) {
			commonGL2JNIActivity.audioable = true;
			new AudioThread().start();	// Add Audio System.
		}
		
		// The loading activity is finished once the game activity is in front. Clearing the static
		// reference makes later resumes skip this.
		if (LoadActivity.pointer != null) {
			LoadActivity.pointer.finish();
			LoadActivity.pointer = null;
		}
	}
	// override key events
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// The key goes to native code before the BACK check, so native code sees BACK as well.
		// Returning true consumes BACK so the activity is not closed by it.
		Log.w("3DiJoy", String.format("KeyDown. KeyCode:[%d]", keyCode));
		nativeKeyEvent(keyCode, 1);	
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);		
		}
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.w("3DiJoy", String.format("KeyUp. KeyCode:[%d]", keyCode));
		nativeKeyEvent(keyCode, 0);	
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);	
		}
	}
	
	/**
	 * Clearing _TUsbTEnable lets the USB thread leave its loop and release the connection. Nothing
	 * waits for it, so it can exit after onDestroy returns.
	 */
	protected void onDestroy() {
		super.onDestroy();
		Log.e("3DiJoy", "Will Call nativeDone()");
		nativeDone();
		Log.e("3DiJoy", "Will Call nativeUNLoadLibrary()");
		nativeUNLoadLibrary();
		_TUsbTEnable = false;
		state = 2;
		Log.e("3DiJoy", "Ray info: onDestroy(0)");
		mHomeSDK.exitGame();
		SocketConnect.sharedInstance().destroy();
	}

	/**
	 * Marks state 1 whenever the activity leaves the screen.
	 */
	protected void onStop() {
		Log.e("3DiJoy", "onStop()");
		state = 1;
		super.onStop();
	}
	
	/**
	 * Accepts names of exactly three characters that start with "sd": "sda" passes, while "sd" and
	 * "sdb1" do not.
	 */
	private static class ListFileFilter implements FilenameFilter {
		public boolean accept(File dir, String filename) {
			return filename.length() == 3 && filename.regionMatches(0, "sd", 0, 2);
		}
	}
	/**
	 * onCreateDialog builds dialogs for IDs 1 to 3. ID 0 yields a null dialog.
	 */
	static final int DIALOG_ID_UDISK_DONGLE = 0;
	static final int DIALOG_ID_NO_SERVER_PATH = 1;
	static final int DIALOG_ID_UPDATE_SERVER_REBOOT = 2;
	static final int DIALOG_ID_NO_DATA = 3;


	// Native Functions.
	public static native void nativeServerInit();
	/**
	 * remoteIndex is 0 or 1 for uploadKey and uploadMouse. uploadSensor uses it as a slot number
	 * from 0 to 9.
	 */
	public static native void uploadKey(int remoteIndex, short button);
	public static native void uploadMouse(int remoteIndex, int x, int y);
	public static native void uploadSensor(int remoteIndex, short axisx, short axisy, short axisz);
	/**
	 * Fills report with up to length bytes of output for the remote. A positive return makes the
	 * USB thread send them.
	 */
	public static native int downloadReport(int length, byte[] report);
	
	// Variables.
	static final String __ACTION_USB_PERMISSION = "com.example.android.USB_PERMISSION";
	/**
	 * Attached devices are matched on both IDs, and only the first match with a usable interrupt
	 * IN endpoint is used.
	 */
	static final int __VID = 9639;
	static final int __PID = 13961;
	
	/**
	 * Both flags are volatile because lifecycle methods on the UI thread write them and the USB
	 * thread reads them.
	 */
	private volatile boolean _TUsbTEnable = true;
	private volatile boolean _TUsbTPause = true;
	/**
	 * Times in milliseconds of the last USB report routed for the first-slot report (first byte
	 * 0x40) and the second (0x41). A slot counts as active for 1000 ms after its time.
	 */
	private long _remote_updateTime_0 = 0;
	private long _remote_updateTime_1 = 0;
	/**
	 * Indexed by the socket remote index 0 or 1: 1 after a connect event, 0 after a disconnect.
	 */
	private int[] _wifi_remote_state = new int[2];
	
	// Threads.
	private Thread _TUsbThread = new Thread() {
		// These fields are touched only by the USB thread itself.
		private UsbManager _UsbManager;
		private UsbDevice _UsbDevice;
		private UsbInterface _Intf;
		private UsbEndpoint _EndpointIntr; // on this enpoint do we do the interrupt transfer
		private UsbDeviceConnection _Connection;
		
		// The second remote's fields start 32 bytes into the 64-byte read and repeat the first
		// remote's byte layout at bytes 1–27.
		private int OFFSET = 32;
		
		// Sends a 32-byte output report whose byte 4 is the mode. It does nothing while no
		// connection is open.
		private void setRemoteMode(byte mode) {
			if (_Connection != null) {
				byte[] sendbuff = new byte[32];
				sendbuff[0] = (byte) 0xBA;
				sendbuff[1] = 0x21;
				sendbuff[2] = 0x00;
				sendbuff[3] = 0x40;
				sendbuff[4] = mode;  // virtual mouse mode; zero means joystick mode.
				sendbuff[5] = 0x00;
		
				// Under the USB HID class standard, 0x21/0x09 is SET_REPORT to the interface.
				// wValue 0x2BA holds report type 2 (output) in the high byte and report ID 0xBA in
				// the low byte, matching sendbuff[0].
				_Connection.controlTransfer(0x21, 0x09, 0x2BA, 0, sendbuff, 32, 0);
			}
		}
		
		// Each pass moves through paused, search, permission, connect and transfer, and sleeps 1–2
		// s on any failure so a missing device is polled gently.
		public void run()
		{
			boolean bFound = false;
			boolean bConnected = false;
			
			// Main Loop.
			while (_TUsbTEnable)
			{
				// While paused, an open connection is set back to mode 0 before the interface is
				// released and closed.
				if (_TUsbTPause) {
					if (bConnected) {
						setRemoteMode((byte) 0x00);
						bConnected = false;
						if (_Connection != null) {
							_Connection.releaseInterface(_Intf);
							_Connection.close();
							_Connection = null;
						}
					}
					SystemClock.sleep(1000);	// 1 Second.
					continue;
				}
				
				// Find and request.
				if (!bFound) {
					// ask for the device list from the usb manager
					_UsbManager = (UsbManager) commonGL2JNIActivity.pointer.getSystemService(Context.USB_SERVICE);
					// pointer is dereferenced just above, so this loop must not reach search
					// before onCreate assigns it.
					if (_UsbManager == null) {
						SystemClock.sleep(1000);	// 1 Second.
						continue;
					}
					
					// An empty device list means nothing is attached yet, so the loop retries
					// after a second.
					HashMap< String, UsbDevice > deviceList = _UsbManager.getDeviceList();
					if( deviceList.isEmpty() )
					{
						SystemClock.sleep(1000);	// 1 Second.
						continue;
					}
					
					//check all devices, match VID and PID
					for (UsbDevice device : deviceList.values()) {
						Log.i("USB check", "device list: " + device.getVendorId() + " --- " + device.getProductId());
						if ((__VID == device.getVendorId()) && (__PID == device.getProductId())) {
							if (device.getInterfaceCount() < 1) {
								continue;
							}
							
							// Only interface 0 of a matching device is considered.
							_Intf = device.getInterface(0);
							// make sure the interface has at least one endpoint
							if (_Intf.getEndpointCount() < 1) {
								continue;
							}
							
							// we will use the first IN endpoint with interrupt attributes
							boolean bGotEP = false;
							// The first interrupt endpoint whose direction is IN is kept for
							// reads.
							for(int endpointIndex  = 0; endpointIndex < _Intf.getEndpointCount(); endpointIndex++) {
								UsbEndpoint ep = _Intf.getEndpoint( endpointIndex );
								if(( ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) &&
									(ep.getDirection() == UsbConstants.USB_DIR_IN)) {
									_EndpointIntr = ep;
									bGotEP = true;
									break;
								}
							}
							
							if( !bGotEP )
							{
								continue;
							}
							
							Log.i("USB check", "UsbEndpoint type: " + _EndpointIntr.getType() + "; direction: " + _EndpointIntr.getDirection());
							// requestPermission only asks and returns at once. The device is still
							// recorded as found, and the grant is checked on the next step.
							if (_UsbManager.hasPermission(device)) {
								// we already have permission so just get the handle
								Log.i("USB check","has Permission before request");
							} else {
								Log.i("USB check","does not have Permission before request");
								PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(pointer, 0, new Intent(__ACTION_USB_PERMISSION), 0);
								_UsbManager.requestPermission(device, usbPermissionIntent);
							}

							_UsbDevice = device;
							bFound = true;
							break;
						}
					}
				}
				
				// No matching device found yet.
				if (!bFound) {
					SystemClock.sleep(1000);	// 1 Second.
					continue;
				}
				
				// Check if we have permission.
				if (!_UsbManager.hasPermission(_UsbDevice)) {
					Log.i("USB check","does not have Permission");
					// Clearing bFound sends the next pass back through search, which asks for
					// permission again, every 2 s until it is granted.
					bFound = false;
					SystemClock.sleep(2000);
					continue;
				}
				
				// Try to connect device.
				if (!bConnected) {
					// claimInterface is called with force true, which detaches any kernel driver
					// bound to the interface.
					UsbDeviceConnection connection = _UsbManager.openDevice(_UsbDevice);
					if ((connection == null) || !connection.claimInterface( _Intf, true)) {
						Log.e("USB check","open FAIL");
						_Connection = null;
						bConnected = false;
						SystemClock.sleep(1000);
						continue;
					} else {
						Log.i("USB check","open SUCCESS");
						_Connection = connection;
						// Once the interface is claimed, the remote is switched to mode 1 by the
						// call below.
						bConnected = true;
						// Set mouse mode.
						setRemoteMode((byte) 0x01);
					}
				}
				
				if (bConnected) {
					// Dump data from native.
					byte[] buffw = new byte[5];
					// Native output is polled on every pass, before the read, with a 5-byte
					// buffer.
					int t = commonGL2JNIActivity.downloadReport(buffw.length, buffw);
					if (t > 0) {
						// Send REPORTS.
						byte[] sendbuff = new byte[64];
						// The report is 0xBA followed by the native bytes. Of the 64-byte buffer
						// only the first 32 bytes are sent, with unused bytes left zero.
						sendbuff[0] = (byte) 0xBA;
						for(int i = 0; i < 5; i++ ) {
							sendbuff[i + 1] = buffw[i];
						}
						_Connection.controlTransfer(0x21, 0x09, 0x2BA, 0, sendbuff, 32, 0);
					}
					
					// read from usb port
					byte[] buff = new byte[64];
					// Waits up to 100 ms. A negative result skips parsing. buff is new and zeroed
					// each pass, so a short read parses zeros for the bytes it did not fill.
					int b = _Connection.bulkTransfer(_EndpointIntr, buff, buff.length, 100);
					if (b >= 0) {
						// The key byte is taken unsigned, 0–255.
						short  keycode1 = (short)(buff[1] & 0x000000FF);
						
						// Mouse bytes are sign-extended, so 0xFF gives -1.
						int  w1_value = buff[2];
						int  h1_value = buff[3];
					    
						// Little-endian 16-bit values: x from bytes 4–5, z from 6–7 and y from
						// 8–9. Example: buff[4]=0x34 and buff[5]=0x12 give 0x1234 = 4660.
						short  accx1 = (short) ((buff[4] & 0x000000FF) | ((buff[5] << 8) & 0x0000FF00));
						short  accy1 = (short) ((buff[8] & 0x000000FF) | ((buff[9] << 8) & 0x0000FF00));
						short  accz1 = (short) ((buff[6] & 0x000000FF) | ((buff[7] << 8) & 0x0000FF00));
						
						// g1l
					    byte y1l = (byte) (buff[10] ^ 0x13);
						// Low byte from buff[10] XORed with a fixed constant, high byte from
						// buff[11]. The result is mirrored as 4095 minus the value, so a raw 0
						// becomes 4095.
						short gyrox1 = (short)((buff[11] << 8) & 0x0000FF00);
						gyrox1 = (short) (gyrox1 | (y1l & 0x000000FF));
						gyrox1 = (short) (4095 - gyrox1);
						
						// g1m
						byte y2m = (byte) (buff[12] ^ 0x15);
					    byte y3m = (byte) (buff[13] ^ 0x31);
					    // Same as gyrox1, except that both bytes are XORed with their own
					    // constants before joining.
					    short gyroy1 = (short) ((y3m << 8) & 0x0000FF00);
					    gyroy1 = (short) (gyroy1 | (y2m & 0x000000FF));
					    gyroy1 = (short) (4095 - gyroy1);
					    
						// The z axis is a plain little-endian value from bytes 14–15, mirrored
						// against 4095.
						short  gyroz1 = (short) ((buff[14] & 0x000000FF) | ((buff[15] << 8) & 0x0000FF00));
						gyroz1 = (short) (4095 - gyroz1);
						
						// g2x
						byte y1l_upload = (byte) (buff[16] ^ 0x71);
						// Bytes 16–18 pack two 12-bit values. gyrox2 takes bits 8–11 from the high
						// nibble of buff[17] and its low 8 bits from buff[16]. Example:
						// buff[17]=0xAB contributes 0xA00 here and 0xB to gyroy2.
						short gyrox2 = (short)((buff[17] << 4) & 0x00000F00);
						gyrox2 = (short)(gyrox2 | y1l_upload & 0x000000FF);
						gyrox2 = (short) (4095 - gyrox2);
						
						// g2y
						byte y3m_upload = (byte) (buff[18] ^ 0x73);
						// gyroy2 takes bits 0–3 from the low nibble of buff[17] and bits 4–11 from
						// buff[18] after its XOR.
						short gyroy2 = (short)((buff[17] & 0x0000000F) | ((y3m_upload << 4) & 0x00000FF0));
						gyroy2 = (short) (4095 - gyroy2);
						
					    // g2z
					    byte zl_upload = (byte) (buff[19] ^ 0x22);
						// buff[20] is shared: its high nibble is bits 8–11 of gyroz2 and its low
						// nibble is bits 0–3 of gyrotime.
						short gyroz2 = (short)((buff[20] << 4) & 0x00000F00);
						gyroz2 = (short)(gyroz2 | zl_upload & 0x000000FF);
						gyroz2 = (short) (4095 - gyroz2);
						
						// Gyrotime
						short gyrotime = (short) ((buff[20] & 0x0000000F) | ((buff[21] << 4) & 0x00000FF0));
						
						// for magnetic field
						// mag x
						byte mag_x_l = buff[22];
						byte mag_x_h = buff[23];
						int temp = 0;
						temp = mag_x_h;
						temp = (temp << 8) & 0x0000FF00;
						temp |= mag_x_l & 0x000000FF;
						// Adds 2048 and then cuts to short. Examples: bytes 0x20, 0x01 give
						// 288+2048 = 2336. High byte 0x08 with low 0x00 gives 4096, which drops to
						// 1. High byte 0xFF with low 0x00 gives 65280+2048, which wraps to 1792 in
						// the short cast.
						temp = (short) (temp + 2048);
						if(temp > 4095) temp -= 4095;
						short magx1 = (short)temp;
						// mag y
						byte mag_y_l = buff[24];
						byte mag_y_h = buff[25];
						temp = 0;
						temp = mag_y_h;
						temp = (temp << 8) & 0x0000FF00;
						temp |= mag_y_l & 0x000000FF;
						temp = (short) (temp + 2048);
						if(temp > 4095) temp -= 4095;
						short magy1 = (short)temp;
						// mag z
						byte mag_z_l = buff[26];
						byte mag_z_h = buff[27];
						temp = 0;
						temp = mag_z_h;
						temp = (temp << 8) & 0x0000FF00;
						temp |= mag_z_l & 0x000000FF;
						temp = (short) (temp + 2048);
						if(temp > 4095) temp -= 4095;
						short magz1 = (short)temp;
						// Only the z magnetometer axis is mirrored against 4095.
						magz1 = (short) (4095 - magz1);
						
						/*
						 * Parse Second Remote Data.
						 */
						
						short keycode2 = (short)(buff[OFFSET + 1] & 0x000000FF);

					    // The second remote's fields follow the same layout, read OFFSET (32)
					    // bytes further on.
					    int  w2_value = buff[OFFSET + 2];
                        int  h2_value = buff[OFFSET + 3];
                        
						short  accx2 = (short) ((buff[OFFSET + 4] & 0x000000FF) | ((buff[OFFSET + 5] << 8) & 0x0000FF00));
						short  accy2 = (short) ((buff[OFFSET + 8] & 0x000000FF) | ((buff[OFFSET + 9] << 8) & 0x0000FF00));
						short  accz2 = (short) ((buff[OFFSET + 6] & 0x000000FF) | ((buff[OFFSET + 7] << 8) & 0x0000FF00));
						
						// g1l
					    byte y1l_2 = (byte) (buff[OFFSET + 10] ^ 0x13);
						short gyrox2_1 = (short)((buff[OFFSET + 11] << 8) & 0x0000FF00);
						gyrox2_1 = (short) (gyrox2_1 | (y1l_2 & 0x000000FF));
						gyrox2_1 = (short) (4095 - gyrox2_1);
						
						// g1m
						byte y2m_2 = (byte) (buff[OFFSET + 12] ^ 0x15);
					    byte y3m_2 = (byte) (buff[OFFSET + 13] ^ 0x31);
					    short gyroy2_1 = (short) ((y3m_2 << 8) & 0x0000FF00);
					    gyroy2_1 = (short) (gyroy2_1 | (y2m_2 & 0x000000FF));
					    gyroy2_1 = (short) (4095 - gyroy2_1);
					    
						short  gyroz2_1 = (short) ((buff[OFFSET + 14] & 0x000000FF) | ((buff[OFFSET + 15] << 8) & 0x0000FF00));
						gyroz2_1 = (short) (4095 - gyroz2_1);
						
						// g2x
						byte y1l_upload_2 = (byte) (buff[OFFSET + 16] ^ 0x71);
						short gyrox2_2 = (short)((buff[OFFSET + 17] << 4) & 0x00000F00);
						gyrox2_2 = (short)(gyrox2_2 | y1l_upload_2 & 0x000000FF);
						gyrox2_2 = (short) (4095 - gyrox2_2);
						
						// g2y
						byte y3m_upload_2 = (byte) (buff[OFFSET + 18] ^ 0x73);
						short gyroy2_2 = (short)((buff[OFFSET + 17] & 0x0000000F) | ((y3m_upload_2 << 4) & 0x00000FF0));
						gyroy2_2 = (short) (4095 - gyroy2_2);
						
					    // g2z
					    byte zl_upload_2 = (byte) (buff[OFFSET + 19] ^ 0x22);
						short gyroz2_2 = (short)((buff[OFFSET + 20] << 4) & 0x00000F00);
						gyroz2_2 = (short)(gyroz2_2 | zl_upload_2 & 0x000000FF);
						gyroz2_2 = (short) (4095 - gyroz2_2);
						
						// Gyrotime
						short gyrotime_2 = (short) ((buff[OFFSET + 20] & 0x0000000F) | ((buff[OFFSET + 21] << 4) & 0x00000FF0));
						
						// for magnetic field
						// mag x
						byte mag_x_l_2 = buff[OFFSET + 22];
						byte mag_x_h_2 = buff[OFFSET + 23];
						int temp_2 = 0;
						temp_2 = mag_x_h_2;
						temp_2 = (temp_2 << 8) & 0x0000FF00;
						temp_2 |= mag_x_l_2 & 0x000000FF;
						temp_2 = (short) (temp_2 + 2048);
						if(temp_2 > 4095) temp_2 -= 4095;
						short magx2_2 = (short)temp_2;
						// mag y
						byte mag_y_l_2 = buff[OFFSET + 24];
						byte mag_y_h_2 = buff[OFFSET + 25];
						temp_2 = 0;
						temp_2 = mag_y_h_2;
						temp_2 = (temp_2 << 8) & 0x0000FF00;
						temp_2 |= mag_y_l_2 & 0x000000FF;
						temp_2 = (short) (temp_2 + 2048);
						if(temp_2 > 4095) temp_2 -= 4095;
						short magy2_2 = (short)temp_2;
						// mag z
						byte mag_z_l_2 = buff[OFFSET + 26];
						byte mag_z_h_2 = buff[OFFSET + 27];
						temp_2 = 0;
						temp_2 = mag_z_h_2;
						temp_2 = (temp_2 << 8) & 0x0000FF00;
						temp_2 |= mag_z_l_2 & 0x000000FF;
						temp_2 = (short) (temp_2 + 2048);
						if(temp_2 > 4095) temp_2 -= 4095;
						short magz2_2 = (short)temp_2;
						magz2_2 = (short) (4095 - magz2_2);
						
						/*
						 * Update Remote Data.
						 */
						// check id
						if(buff[0] == 0x40){
							// Update buttons.
							uploadKey(0, keycode1);
							// Update mouse.
							uploadMouse(0, w1_value, h1_value);
							// Update ACC.
							uploadSensor(0, accx1, accy1, accz1);
							// Update GYRO1.
							uploadSensor(1, gyrox1, gyroy1, gyroz1);
							// Update GYRO2.
							uploadSensor(2, gyrox2, gyroy2, gyroz2);
							// Mag.
							uploadSensor(3, magx1, magy1, magz1);
							// Update Gyro time.
							uploadSensor(4, gyrotime, gyrotime, gyrotime);
							
							// Stamped after uploading, so that the 0x41 branch and getWifiRemoteId
							// see that the first slot was fed within the last second.
							_remote_updateTime_0 = System.currentTimeMillis();
						}  else if (buff[0] == 0x41)  {
							// A 0x41 report takes the second slot only while a 0x40 report arrived
							// under a second ago. Example: 300 ms ago sends it to index 1 and
							// slots 5–9, while 1500 ms ago sends it to index 0 and slots 0–4.
							if (System.currentTimeMillis() - _remote_updateTime_0 < 1000) {
								// Update buttons.
								uploadKey(1, keycode2);
								// Update mouse.
								uploadMouse(1, w2_value, h2_value);
								// Update ACC.
								uploadSensor(5, accx2, accy2, accz2);
								// Update GYRO1.
								uploadSensor(6, gyrox2_1, gyroy2_1, gyroz2_1);
								// Update GYRO2.
								uploadSensor(7, gyrox2_2, gyroy2_2, gyroz2_2);
								// Mag.
								uploadSensor(8, magx2_2, magy2_2, magz2_2);
								// Update Gyro time.
								uploadSensor(9, gyrotime_2, gyrotime_2, gyrotime_2);
							} else {
								// Update buttons.
								uploadKey(0, keycode2);
								// Update mouse.
								uploadMouse(0, w2_value, h2_value);
								// Update ACC.
								uploadSensor(0, accx2, accy2, accz2);
								// Update GYRO1.
								uploadSensor(1, gyrox2_1, gyroy2_1, gyroz2_1);
								// Update GYRO2.
								uploadSensor(2, gyrox2_2, gyroy2_2, gyroz2_2);
								// Mag.
								uploadSensor(3, magx2_2, magy2_2, magz2_2);
								// Update Gyro time.
								uploadSensor(4, gyrotime_2, gyrotime_2, gyrotime_2);
								
							}
							// The second slot's time is stamped whichever branch ran above.
							_remote_updateTime_1 = System.currentTimeMillis();
						}

					}
				}
				
				// The 10 ms pause between passes limits how often the loop polls the device and
				// native output.
				SystemClock.sleep(10);
			}
			
			// Clean up.
			if (bConnected) {
				// Reached only after _TUsbTEnable is cleared. A connection still open is released
				// here.
				if (_Connection != null) {
					_Connection.releaseInterface(_Intf);
					_Connection.close();
					_Connection = null;
				}
			}
			Log.i("USB check","Thread exit;");
		}
	};

	/**
	 * Each of the three dialogs finishes the activity when OK is pressed. Unknown IDs return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case DIALOG_ID_NO_SERVER_PATH:{
			AlertDialog.Builder builder_server = new AlertDialog.Builder(this);
			builder_server.setTitle(getString(R.string.gl2jni_Warring));
			builder_server.setMessage(getString(R.string.gl2jni_Server_WarringLog1));
			builder_server.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int whichButton) {
		            finish();
		          }
		        });
			dialog = builder_server.create();
		}break;
		case DIALOG_ID_UPDATE_SERVER_REBOOT:{
			AlertDialog.Builder builder_Reboot = new AlertDialog.Builder(this);
			builder_Reboot.setTitle(getString(R.string.gl2jni_Warring));
			builder_Reboot.setMessage(getString(R.string.gl2jni_Server_WarringLog2));
			builder_Reboot.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int whichButton) {
		            finish();
		          }
		        });
			dialog = builder_Reboot.create();
		}break;
		
		case DIALOG_ID_NO_DATA:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.gl2jni_Warring));
			builder.setMessage(getString(R.string.gl2jni_U_WarringLog3));
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int whichButton) {
		            finish();
		          }
		        });
			dialog = builder.create();
		}break;
		default:break;
		}
		return dialog;
	}
	

	/**
	 * Sets state to 1 and stores apkPath in thirdApp. onCreate and onResume later reset these.
	 */
	public static void StartAPP(String apkPath) {
		Log.e("3DiJoy", "Enter StartAPP");
		state = 1;
		thirdApp = apkPath;
	}
	
	/**
	 * Marks state 2, the value onDestroy also sets.
	 */
	public static void ExitHall() {
		state = 2;
		Log.i("3DiJoy", "ExitHall");
	}

	/*********************Env Var******************************************************************/
	public static boolean Evn_Test()
	{
		// Logs the Environment directory and media-state constants, the current external storage
		// state and four standard directories, then returns false.
		Log.w("3DiJoy", Environment.DIRECTORY_ALARMS);
		Log.w("3DiJoy", Environment.DIRECTORY_DCIM);
		Log.w("3DiJoy", Environment.DIRECTORY_DOWNLOADS);
		Log.w("3DiJoy", Environment.DIRECTORY_MOVIES);
		Log.w("3DiJoy", Environment.DIRECTORY_MUSIC);
		Log.w("3DiJoy", Environment.DIRECTORY_NOTIFICATIONS);
		Log.w("3DiJoy", Environment.DIRECTORY_PICTURES);
		Log.w("3DiJoy", Environment.DIRECTORY_PODCASTS);
		Log.w("3DiJoy", Environment.DIRECTORY_RINGTONES);
		
		
		Log.e("3DiJoy", Environment.MEDIA_BAD_REMOVAL);
		Log.e("3DiJoy", Environment.MEDIA_CHECKING);
		Log.e("3DiJoy", Environment.MEDIA_MOUNTED);
		Log.e("3DiJoy", Environment.MEDIA_MOUNTED_READ_ONLY);
		Log.e("3DiJoy", Environment.MEDIA_NOFS);
		Log.e("3DiJoy", Environment.MEDIA_REMOVED);
		Log.e("3DiJoy", Environment.MEDIA_SHARED);
		Log.e("3DiJoy", Environment.MEDIA_UNMOUNTABLE);
		Log.e("3DiJoy", Environment.MEDIA_UNMOUNTED);

        // This local variable shadows the static state field, so the game state is left untouched.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_BAD_REMOVAL.equalsIgnoreCase(state)) {
            Log.w("3DiJoy","Media Remote before Unmount");
        }
        if (Environment.MEDIA_CHECKING.equalsIgnoreCase(state)) {
            Log.w("3DiJoy","Media present and being disk-check");
        }
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
            Log.w("3DiJoy","Media present and mounted and can be read/write");
            
        }
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equalsIgnoreCase(state)) {
            Log.w("3DiJoy","Media present and mounted and can be read.");
        }
        if (Environment.MEDIA_NOFS.equalsIgnoreCase(state)) {
            Log.w("3DiJoy","Media present but filesytem not support.");
        }
        if (Environment.MEDIA_REMOVED.equalsIgnoreCase(state)) {
            Log.w("3DiJoy","Media not present ");
        }
        if (Environment.MEDIA_SHARED.equalsIgnoreCase(state)) {
            Log.w("3DiJoy","Media present and not mount. and share.");
        }
        if (Environment.MEDIA_UNMOUNTABLE.equalsIgnoreCase(state)) {
            Log.w("3DiJoy","Media present but can not mount ");
        }
        if (Environment.MEDIA_UNMOUNTED.equalsIgnoreCase(state)) {
            Log.w("3DiJoy","Media present but not mount ");
        }
        
        File file = null ;
        String s_name = null;
        String s_name1 = null;
        
        file = Environment.getDataDirectory();
        s_name = file.getAbsolutePath();
        Log.w("Ray Info: Data Direct", s_name);
        s_name1 = file.getName();
        Log.w("Ray Info:", s_name1);
        
        file = Environment.getDownloadCacheDirectory();
        s_name = file.getAbsolutePath();
        Log.w("Ray Info: Download Direct", s_name);
        s_name1 = file.getName();
        Log.w("Ray Info:", s_name1); 
        
        file = Environment.getExternalStorageDirectory();
        s_name = file.getAbsolutePath();
        Log.w("Ray Info: External Storage Direct", s_name);
        s_name1 = file.getName();
        Log.w("Ray Info:", s_name1);
        
        file = Environment.getRootDirectory();
        s_name = file.getAbsolutePath();
        Log.w("Ray Info: Root Direct", s_name);
        s_name1 = file.getName();
        Log.w("Ray Info:", s_name1);
        
		return false;
	}
	
	// Load Libraries.
	static {
        // Loaded once, when the class is initialized, before any native method of this class can
        // run.
        System.loadLibrary("gnustl_shared"); 
        System.loadLibrary("rcSu");
        System.loadLibrary("simpleAudio");
        System.loadLibrary("appWindow");
    }
	
	/**
	 * Counts the USB slots fed within the last 1000 ms (0, 1 or 2) and picks a socket remote's
	 * slot from that count. It returns -1 when there is no room.
	 */
	public int getWifiRemoteId(int controlid) {
		int remote_number = 0;
		if (System.currentTimeMillis() - _remote_updateTime_0 < 1000) {
			remote_number += 1;
		}
		
		if (System.currentTimeMillis() - _remote_updateTime_1 < 1000) {
			remote_number += 1;
		}
		
		int ret = -1;
		// For controlid 0: no USB remote active gives 0, one gives 1, both give -1.
		switch (controlid) {
		case 0:
			if (remote_number < 2) {
				ret = remote_number;
			}
			break;
		case 1:
			// Force remote 1 after 0 connected.
			if (_wifi_remote_state[0] == 1) {
				// With socket remote 0 connected, remote 1 gets slot 1 only when no USB remote is
				// active. Otherwise it gets -1. Any controlid other than 0 or 1 also gets -1.
				if (remote_number == 0) {
					ret = 1;
				}
			} else if (_wifi_remote_state[0] == 0) {
				// 0 is disconnected.
				if (remote_number < 2) {
					ret = remote_number;
				}
			}
			break;
		}
		
		return ret;
	}

	/**
	 * Only the connect and disconnect states change _wifi_remote_state. Its two entries cover
	 * indexes 0 and 1.
	 */
	@Override
	public void onUpdateConnState(int index, int state) {
		if(state == SocketConnect.RemoteStateConnect){
			System.out.println("连接状态： 设备" + index + "已连接");
			_wifi_remote_state[index] = 1;
		} else if (state == SocketConnect.RemoteStateDisconnect) {
			System.out.println("连接状态： 设备" + index + "连接断开 ");	
			_wifi_remote_state[index] = 0;
		}
	}


	/**
	 * The socket data carries one gyro triple, so it is sent to both GYRO slots of the chosen
	 * remote.
	 */
	@Override
	public void onUpdateSensorData(int index, MotionData a_xData) {
		// A result of -1 drops this sample without uploading anything.
		int iRemote = getWifiRemoteId(index);
		
		if (iRemote == 0) {
			// Update buttons.
			uploadKey(0, a_xData.keycode);
			// Update mouse.
			uploadMouse(0, a_xData.mousex, a_xData.mousey);
			// Update ACC.
			uploadSensor(0, a_xData.accx, a_xData.accy, a_xData.accz);
			// Update GYRO1.
			uploadSensor(1, a_xData.gyrox, a_xData.gyroy, a_xData.gyroz);
			// Update GYRO2.
			uploadSensor(2, a_xData.gyrox, a_xData.gyroy, a_xData.gyroz);
			// Mag.
			uploadSensor(3, a_xData.megx, a_xData.megy, a_xData.megz);
			// Update Gyro time.
			uploadSensor(4, a_xData.gyroTime, a_xData.gyroTime, a_xData.gyroTime);
			
			Log.i("USB check", "1 Gyro: " + a_xData.gyrox + "  " + a_xData.gyroy + "  " + a_xData.gyroz + "  " + a_xData.gyroTime);
		} else if (iRemote == 1) {
			// Update buttons.
			uploadKey(1, a_xData.keycode);
			// Update mouse.
			uploadMouse(1, a_xData.mousex, a_xData.mousey);
			// Update ACC.
			uploadSensor(5, a_xData.accx, a_xData.accy, a_xData.accz);
			// Update GYRO1.
			uploadSensor(6, a_xData.gyrox, a_xData.gyroy, a_xData.gyroz);
			// Update GYRO2.
			uploadSensor(7, a_xData.gyrox, a_xData.gyroy, a_xData.gyroz);
			// Mag.
			uploadSensor(8, a_xData.megx, a_xData.megy, a_xData.megz);
			// Update Gyro time.
			uploadSensor(9, a_xData.gyroTime, a_xData.gyroTime, a_xData.gyroTime);
			
			Log.i("USB check", "2 Gyro: " + a_xData.gyrox + "  " + a_xData.gyroy + "  " + a_xData.gyroz + "  " + a_xData.gyroTime);
		}
	}
	
	
	/**
	 * HomeSDK controller events cause no action. Game input arrives through key events, the USB
	 * thread and the socket listener.
	 */
	@Override
	public void onCtrlMotionEvent(Controller controller, MotionEvent event) {
		
		
	}

	@Override
	public void onCtrlKeyEvent(Controller controller, KeyEvent event) {
		
		
	}

	@Override
	public void onCtrlUpdate(Controller controller) {
		
		
	}

	@Override
	public void onOffline(Controller controller) {
		
		
	}

	@Override
	public void onAskToJoin(Controller controller) {
		
		
	}

	@Override
	public void onLogout(Controller controller) {
		
		
	}

	@Override
	public void onDisComplete(List<Controller> controllers) {
		
		
	}

	@Override
	public void onDataRecv(Controller controller, byte[] arg1) {
		
		
	}

	@Override
	public void onGameStart() {
		
		
	}

	@Override
	public void onGameHelpOpen(boolean arg0) {
		
		
	}

	@Override
	public void onGameEnd() {
		
		
	}

	/**
	 * The result is handled on the main looper, where the toasts, the preference write and finish
	 * run.
	 */
	@Override
	public void onPayResult(PayResultInfo payResult) {
		Log.d("commonGL2JNIActivity", "payResult = "+ payResult.getPayResult());
		final int payResut = payResult.getPayResult();
		
		Handler mHandler = new Handler(getMainLooper()); 
		mHandler.post(new Runnable(){
			public void run(){
			try {
				// 0 stores the purchase. 1 (failed) and 2 (cancelled) close the game. Other codes
				// are ignored.
				switch (payResut) {
				case 0:
					Toast.makeText(getApplicationContext(), R.string.pay_success, Toast.LENGTH_LONG).show();
			        // commit writes synchronously. The next onCreate reads hasPay as true and
			        // skips the trial timer.
			        sharedPreferences.edit().putBoolean("hasPay", true).commit();
					break;
				case 1:
					Toast.makeText(getApplicationContext(), R.string.pay_failed, Toast.LENGTH_LONG).show();
					finish();
					break;
				case 2:
					Toast.makeText(getApplicationContext(), R.string.pay_cancel, Toast.LENGTH_LONG).show();
					finish();
					break;
				default:
					break;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}}});
		
		
	}

	@Override
	public void onIsAniming(boolean arg0) {
		
		
	}
	
	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity.
	 * Any message opens the purchase dialog and its content is ignored.
	 */
	Handler handler = new Handler() {

        public void handleMessage(Message msg) {
        	final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(commonGL2JNIActivity.this).inflate(R.layout.buy_alertdialog, null);
        	final Dialog buyDialog = new AlertDialog.Builder(commonGL2JNIActivity.this).create();
        	// Not cancelable, so only OK or Cancel close it.
        	buyDialog.setCancelable(false);
        	buyDialog.show();
    		// The custom layout is set after show(), once the AlertDialog has built its window, so
    		// it replaces the default alert content.
    		buyDialog.getWindow().setContentView(layout);
        	Button btnOK = (Button) layout.findViewById(R.id.dialog_ok);
        	btnOK.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			Toast.makeText(getApplicationContext(), "ok", Toast.LENGTH_SHORT).show();
        			buyDialog.dismiss();
        			// Fills the shared mPaymentInfo each time before paying. The outcome comes
        			// back through onPayResult.
        			mPaymentInfo.setBillingIndex("1");
        			mPaymentInfo.setPropertyId("001");
        			mPaymentInfo.setUseSms("1");
        			mPaymentInfo.setCpparam(null);
    				mHomeSDK.pay(mPaymentInfo, commonGL2JNIActivity.this);
        		}
        	});
    		
    		Button btnCancel = (Button) layout.findViewById(R.id.dialog_cancel);
    		btnCancel.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Toast.makeText(getApplicationContext(), "cancel", Toast.LENGTH_SHORT).show();
    				buyDialog.dismiss();
    				// Declining the purchase closes the game.
    				finish();
    			}
    		});
        	
        };
    };
    
    private PaymentInfo mPaymentInfo=new PaymentInfo();
	SharedPreferences sharedPreferences;
	
    /**
     * time counts timer ticks of one second. experienceTime is the tick count at which the
     * purchase dialog appears.
     */
    int time;
    int experienceTime=390;
    private void showBuyAlert() {
    	
		// The first tick runs immediately and makes time 1. The tick at 389 s makes it 390 and
		// fires the dialog, and then the task cancels itself.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				time++;
				Log.e("commonGL2JNIActivity", ""+time);
				if (time >= experienceTime) {
					Message msg = handler.obtainMessage();
					msg.sendToTarget();
					// Cancelling the task stops further ticks, so the dialog is requested only
					// once per call.
					this.cancel();
				}
			}
		}, 0, 1000);
	}
}
