/*
 * Decides where the game data should live, copies the RichmanOffline asset tree there when no
 * startup.cfg is found, then sets LoadActivity.enable_boot. It checks the app's internal data
 * folder first. With external storage mounted, it then checks the external files folder, or the
 * storage root. A copy needs more than 23 MB free, and external storage is tried before internal.
 * Without room, error_code is set and the thread returns without enabling boot. The copy helpers
 * read assets through LoadActivity.pointer, so the activity must be set when this runs.
 */
package com.CybeNix.RichmanOffline;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class SupportThread extends Thread {
	@Override
	public void run(){
		// If startup.cfg is already in internal data, nothing is copied and the thread goes
		// straight to enabling boot.
		File Data_file = new File("/data/data/com.CybeNix.RichmanOffline/data/startup.cfg");
		if(!Data_file.exists())
		{
			Log.e("Nimbleworks", "Data not exist in data.");
			String Data_path;
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
                	File path = Environment.getExternalStorageDirectory();
                	// pointer can be null once the activity is gone, and getExternalFilesDir can
                	// return null; either way the storage root is used.
                	if(LoadActivity.pointer != null) {
                		File ExternalFilespath = LoadActivity.pointer.getApplicationContext().getExternalFilesDir(null);
                		Log.e("Nimbleworks", "getExternalFilesDir.");
                		if(ExternalFilespath != null) {
                			Log.e("Nimbleworks", "ExternalFilesDir find.");
                			path = ExternalFilespath;
                		}
                	}
                	
                	Data_path = path.getPath()+"/com.CybeNix.RichmanOffline/";
	                	File Data_file2 = new File(Data_path+"data/startup.cfg");
	                	if(!Data_file2.exists())
	                	{
	                		StatFs statfs = new StatFs(path.getPath());
	                		long blocSize = statfs.getBlockSize();
	                		long availaBlock = statfs.getAvailableBlocks();
	                		long disSize = blocSize*availaBlock/1024/1024;						//占用空间是按照MB来算
	                		// Free space in whole MB. For example, 4096-byte blocks with 6144 free
	                		// give 24 MB, which passes; 5888 free blocks give exactly 23, which
	                		// fails.
	                		if(disSize > 23)
	                		{
	                			Log.e("Nimbleworks", "Data not exist in ExternalStorage. Creat it!");
	                			File Data_file3 = new File(Data_path);
	                			if(!Data_file3.exists())
	                				Data_file3.mkdir();
	                			Log.e("Nimbleworks", "Data_path:"+Data_path);
	                			LoadActivity.CopyAssetsPath("RichmanOffline",Data_path);
	                		}else//External无空间了
	                		{
	                                File path1 = Environment.getDataDirectory();
	                                StatFs statfs2 = new StatFs(path1.getPath());
	                                long blocSize1 = statfs2.getBlockSize();
	                                long availaBlock1 = statfs2.getAvailableBlocks();
                            		long disSize1 = blocSize1*availaBlock1/1024/1024;				//占用空间是按照MB来算
                            		if(disSize1 > 23)
                            		{
                            			Data_path = "/data/data/com.CybeNix.RichmanOffline/";
                            			Log.e("Nimbleworks", "Data_path:"+Data_path);
                            			LoadActivity.CopyAssetsPath("RichmanOffline",Data_path);
                            		}else//内部内存。也无空间了
                            		{
                            			// Returning here leaves enable_boot false, so
                            			// LoadActivity's poll shows dialog 2 instead of starting
                            			// the game.
                            			LoadActivity.error_code = 2;
                            			return;
                            		}
	                		}
	                	}
			}else	//无存储媒介
			{
				File path = Environment.getDataDirectory();
				StatFs statfs = new StatFs(path.getPath());
				long blocSize = statfs.getBlockSize();
				long availaBlock = statfs.getAvailableBlocks();
				long disSize = blocSize*availaBlock/1024/1024;								//占用空间是按照MB来算
				if(disSize > 23)
				{
					Data_path = "/data/data/com.CybeNix.RichmanOffline/";
					Log.e("Nimbleworks", "Data_path:"+Data_path);
					LoadActivity.CopyAssetsPath("RichmanOffline",Data_path);
				}else //内部内存已经寸了
				{
					LoadActivity.error_code = 1;
					return;
				}
			}
		}else	//果然已经拷贝了
			Log.e("Nimbleworks", "Data already exist.");

		// Reached on every path except the two error returns, including after copies whose
		// failures were only printed.
		LoadActivity.enable_boot = true;
	}
}
