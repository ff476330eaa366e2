package com.CybeNix.common;

public class commonGL2JNILib {

    /**
     * @param width  the current view width
     * @param height the current view height
     */
    public static native void nativeResize(int width, int height);
    public static native void nativeRender();
}
