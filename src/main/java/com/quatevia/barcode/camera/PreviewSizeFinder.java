/*
 * Chooses, from a legacy camera's supported preview sizes, the one closest to a requested width
 * and height. It returns null when there is no camera or no size.
 */
package com.quatevia.barcode.camera;

import android.hardware.Camera;

import java.util.List;

public class PreviewSizeFinder {

    final static String TAG = CameraController.class.getSimpleName();

    //Used for Legacy Camera Driver
    public static CameraController.PreviewSize getClosestPreviewSize(Camera camera, int maxWidth, int maxHeight){

        DebugLog.verbose(TAG, "getClosestPreviewSize(" + maxWidth + ", " + maxHeight +")");

        if( camera == null )
            return null;

        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if( sizes == null || sizes.size() == 0 )
            return null;

        double minDiff = Double.MAX_VALUE;
        Camera.Size closest = null;

        for(Camera.Size thisSize : sizes){

           DebugLog.verbose(TAG, "Found preview size " + thisSize.width + " x " + thisSize.height);

           // Closeness is the sum of width and height gaps. For a 1280x720 request, 1280x960
           // scores 0+240=240 and 1920x1080 scores 640+360=1000, so 1280x960 wins.
           double distance = Math.abs(thisSize.height - maxHeight) + Math.abs(thisSize.width - maxWidth);
           // With strict less-than, the first size in the list is kept when two tie.
           if( distance < minDiff ) {
                minDiff = distance;
                closest = thisSize;
           }
        }

        // closest can't be null here: the list is non-empty, and the first finite distance is
        // always below Double.MAX_VALUE.
        return new CameraController.PreviewSize(closest.width, closest.height);

    }
}
