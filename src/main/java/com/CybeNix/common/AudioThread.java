/*
 * Plays audio produced by native code. run opens a 44.1 kHz, 16-bit stereo streaming AudioTrack at
 * full volume, then repeatedly asks the native ThreadOut to fill a byte buffer and writes what it
 * filled. Each pass it reads the static audioable and state fields of commonGL2JNIActivity. Once
 * audio is disabled or state becomes 1 or 2, it stops and releases the track and the thread ends.
 */
package com.CybeNix.common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioThread extends Thread {
	private AudioTrack at;
	
	public void run(){
    	byte[] out_bytes = new byte[44100];
    	boolean audio_thread = true;
    
    	Log.e("3DiJoy", "Create Audio Thread!");
    	
        int frequency = 44100;
        int channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        
        int minBufferSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding);

        at = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration, audioEncoding, minBufferSize, AudioTrack.MODE_STREAM);

        Log.e("3DiJoy", String.format("MaxVolume: [%f], MinVolume: [%f]", AudioTrack.getMaxVolume(), AudioTrack.getMinVolume()));
        at.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
        at.play();
        
        
    	while(audio_thread){
    		// states 1 and 2 end playback; state 0 streams native audio
    		if(!commonGL2JNIActivity.audioable || commonGL2JNIActivity.state == 2 || commonGL2JNIActivity.state == 1){
    			at.stop();
    			at.release();
    			audio_thread = false;
    		}else{
    			if(commonGL2JNIActivity.state == 0){
                    // The return value is used as the byte count to write, so zero means nothing
                    // is written this pass.
                    int iSize = ThreadOut(out_bytes);
                    if(iSize != 0){
	    				at.write(out_bytes, 0, iSize);
                    }
    			}
    		}
    	}
    	
    	Log.e("3DiJoy", "Exit Audio Thread");
    }
    
    private static native int ThreadOut(byte[] buff);
}
