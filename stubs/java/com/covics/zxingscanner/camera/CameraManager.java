// Stand-in for zxingscanner's CameraManager: only the size of the scan frame.
package com.covics.zxingscanner.camera;

public class CameraManager {
    public static int MAX_FRAME_WIDTH = 480;
    public static int MAX_FRAME_HEIGHT = 360;
}
