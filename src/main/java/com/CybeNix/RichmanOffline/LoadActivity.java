/*
 * Shows a loading screen while a SupportThread copies the game's asset tree to storage, then
 * starts the game activity. A Handler runnable polls on the main thread every 100 ms. A nonzero
 * error_code shows the matching warning dialog; enable_boot with the activity in the foreground
 * starts the commonGL2JNIActivity component; either outcome ends the polling. The static copy
 * helpers read assets through the static pointer, so onCreate sets it before onStart starts the
 * thread. A newer instance finishes the previous one, so only one can launch the game.
 */
package com.CybeNix.RichmanOffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoadActivity extends Activity {
	/**
	 * Set by SupportThread once the data is in place, and cleared after the launch so the game is
	 * started only once per run.
	 */
	static public boolean enable_boot = false;
	/**
	 * Written by SupportThread (1 or 2) and passed straight to showDialog as the dialog id; 0
	 * means no error.
	 */
	static public int error_code = 0;
	static public LoadActivity pointer = null;
	static private SupportThread copy_thread = null;
	private boolean copy_boot = true;
	/**
	 * False while paused, so a finished copy waits for onResume instead of launching the game from
	 * the background; the polling goes on meanwhile.
	 */
	private boolean start_boot = true;
	private Handler _handler = new Handler();
	private Runnable _runnable = new Runnable() {
		@Override
		public void run() {
			// Example: error_code 2 gives showDialog(2), built by case 2 below, whose OK finishes
			// the activity. No repost follows, so the error is shown once.
			if(error_code != 0) {
				showDialog(error_code);
			} else if (enable_boot && start_boot) {
				Intent intent = new Intent();
				Log.i("Nimbleworks", "Now start the GL2JNIActivity");
				ComponentName comp = new ComponentName(
						"com.CybeNix.RichmanOffline",
						"com.CybeNix.common.commonGL2JNIActivity");
				intent.setComponent(comp);
				startActivity(intent);
				Log.i("Nimbleworks", "GL2JNIActivity started");
				enable_boot = false;
			} else {
				_handler.postDelayed(_runnable, 100);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Statics outlive the activity within the process, so they are reset before a new copy run
		// starts. A run still going from an older instance (recreated, for example by rotation) is not
		// started again: it sets the flags for this one.
		copy_boot = copy_thread == null || !copy_thread.isAlive();
		if (copy_boot) {
			error_code = 0;
			enable_boot = false;
		}
		setContentView(R.layout.main);
		// The old instance's flag and pending runnable are cleared before it is finished, so only
		// this instance can still start the game.
		if (pointer != null && pointer != this) {
			Log.e("LoadActivity", "finish()");
			pointer.start_boot = false;
			pointer._handler.removeCallbacks(pointer._runnable);
			pointer.finish();
		}
		pointer = this;
		_handler.post(_runnable);
	}

	@Override
	protected void onStart() {
		Log.e("LoadActivity", "onStart()");
		super.onStart();
		// By now pointer is this instance, which the copy helpers need for getAssets. Clearing the
		// flag keeps a later onStart, after a return from the background, from copying again.
		if (copy_boot) {
			(copy_thread = new SupportThread()).start();
			copy_boot = false;
		}
	}

	@Override
	protected void onPause() {
		Log.e("LoadActivity", "onPause()");
		super.onPause();
		start_boot = false;
	}

	@Override
	protected void onResume() {
		Log.e("LoadActivity", "onResume()");
		super.onResume();
		start_boot = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.w("LoadActivity",
				String.format("KeyDown. KeyCode:[%d]", keyCode));
		return true;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.w("LoadActivity", String.format("KeyUp. KeyCode:[%d]", keyCode));
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id){
		case 1:
			AlertDialog.Builder builder_U1 = new AlertDialog.Builder(this);
			builder_U1.setTitle(getString(R.string.gl2jni_Warring));
			builder_U1.setMessage(getString(R.string.gl2jni_U_WarringLog1));
			builder_U1.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
			dialog = builder_U1.create();
			break;
		case 2:
			AlertDialog.Builder builder_U2 = new AlertDialog.Builder(this);
			builder_U2.setTitle(getString(R.string.gl2jni_Warring));
			builder_U2.setMessage(getString(R.string.gl2jni_U_WarringLog2));
			builder_U2.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
			dialog = builder_U2.create();
			break;
		case 3:
			AlertDialog.Builder builder_U3 = new AlertDialog.Builder(this);
			builder_U3.setTitle(getString(R.string.gl2jni_Warring));
			builder_U3.setMessage(getString(R.string.gl2jni_U_WarringLog4));
			builder_U3.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
			dialog = builder_U3.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Recursively copies an asset folder into an existing directory. It returns false only when
	 * the target is missing or is not a directory. A listing failure is printed and still returns
	 * true, and nested results are not checked, so callers cannot tell whether everything was
	 * copied.
	 */
	public static boolean CopyAssetsPath(String AssetsPath, String ObjectPath)
	{
		File ObjPath = new File(ObjectPath);
		if((!ObjPath.exists()) || (!ObjPath.isDirectory()))
		{
			Log.e("Nimbleworks", "Object Path not found or not Dir:"+ObjectPath);
			return false;
		}
		
		Log.e("Orvel", "Object Path is: " + ObjectPath);
		// Because the method is static, it reads assets through pointer, which must be non-null.
		AssetManager am = pointer.getAssets();
		String[] FileOrDirName;
		try {
			FileOrDirName = am.list(AssetsPath);
			for(int i = 0;i<FileOrDirName.length;i++)
			{
				if(isAssetsDirs(AssetsPath+"/"+FileOrDirName[i]))
				{
					File N_DIR = new File(ObjectPath+"/"+FileOrDirName[i]);
					if(!N_DIR.exists())
					{
						Log.i("Nimbleworks", String.format("Will Create Dir:[%s]",ObjectPath+"/"+FileOrDirName[i]));
						N_DIR.mkdir();
					}
					CopyAssetsPath(AssetsPath+"/"+FileOrDirName[i],ObjectPath+"/"+FileOrDirName[i]);
					Log.i("Orvel","N_DIR.exists() = " +N_DIR.exists());
				}else
				{
					Log.i("Orvel",String.format("File Or Dir:[%s]",FileOrDirName[i]));
					int lastIndexOfDot = FileOrDirName[i].lastIndexOf('.');
					if(lastIndexOfDot == -1)
						Log.i("Orvel","lastIndexOfDot == -1");
					int fileNameLength = FileOrDirName[i].length();
					// Files lose their extension: "x/data.bin" is written as ObjectPath + "/data"; a
					// file without one keeps its name.
					String filename = lastIndexOfDot == -1 ? FileOrDirName[i] : FileOrDirName[i].substring(0, lastIndexOfDot);
					Log.i("Orvel","file name is:" + filename);
					
					CopyAssets(AssetsPath+"/"+FileOrDirName[i],ObjectPath+"/"+filename);

					// With no dot, lastIndexOfDot + 1 is 0, so the whole name counts as the
					// extension; the value is only logged.
					String fileextent = FileOrDirName[i].substring( lastIndexOfDot+1 ,fileNameLength);
					Log.i("Orvel","file extent is:" + fileextent);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Logs the entries of an asset folder, then reads up to 1444 bytes of the motionpark asset; a
	 * missing asset is silently ignored.
	 */
	public void ListAssetsFile(String AssetsPath)
	{
		AssetManager am = getAssets();
		String[] FileOrDirName;
		try {
			FileOrDirName = am.list(AssetsPath);
			Log.e("Nimbleworks",String.format("In Assets Path: [%s]. There is:[%d] file or Dir",AssetsPath,FileOrDirName.length));
			for(int i = 0;i<FileOrDirName.length;i++)
			{
				Log.e("Nimbleworks",String.format("File Or Dir:[%s]",FileOrDirName[i]));
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			byte[] buffer = new byte[1444];  
			InputStream inStream = am.open("motionpark");
			inStream.read(buffer);
			Log.e("Nimbleworks", String.format("Read it:[%s]", buffer));
		}catch (FileNotFoundException e)
		{
		}catch (IOException e) {
			Log.e("Nimbleworks", "Open motionpark error");
			String s = e.toString();
			String m = e.getMessage();
			Log.e("Nimbleworks", s+m);
			e.printStackTrace();
		}
		return;
	}
	// An asset path that cannot be opened as a file is treated as a directory
	public static boolean isAssetsDirs(String fileOrDirName)
	{
		boolean ret = true;
		AssetManager am = pointer.getAssets();
		try {
			am.open(fileOrDirName).close();
			ret = false;
		} catch (FileNotFoundException e) {
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Copies one asset to newPath in 1444-byte chunks, replacing any existing file, and
	 * try-with-resources closes both streams. Any exception, such as a missing asset or an
	 * unwritable path, is printed and swallowed, so callers cannot see a failed or partial copy.
	 */
	public static void CopyAssets(String AssetsPath,String newPath)
	{
		 AssetManager am = pointer.getAssets();
		 try (InputStream inStream = am.open(AssetsPath);
		      FileOutputStream fs = new FileOutputStream(newPath)) {
			 int bytesum = 0;
	         int byteread = 0;
	         byte[] buffer = new byte[1444];
	         while ( (byteread = inStream.read(buffer)) != -1)
	         {
	             bytesum += byteread;
	             fs.write(buffer, 0, byteread);
	         }
	     }
	     catch (Exception e)
	     { 
	         System.out.println("error");
	         e.printStackTrace(); 
	     }
	}

	
}
