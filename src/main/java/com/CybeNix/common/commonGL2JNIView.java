package com.CybeNix.common;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL surface: an OpenGL ES 2 view whose renderer hands the surface size and each frame
 * to the native engine.
 */
public class commonGL2JNIView extends GLSurfaceView {

	public commonGL2JNIView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(new Renderer());
	}

	private static class Renderer implements GLSurfaceView.Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			commonGL2JNILib.nativeResize(width, height);
		}

		public void onDrawFrame(GL10 gl) {
			commonGL2JNILib.nativeRender();
		}
	}
}
