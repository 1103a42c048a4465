/*
 * Writes NV21 camera frames as JPEG files into the app's private files directory, naming each file
 * after its save mode.
 */
package com.quatevia.barcode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.quatevia.barcode.camera.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaver {

    // Saves an NV21 frame as JPEG: the *LAST* modes overwrite one file, the *ALL* modes add a file each time
    public static void save(Context context, byte[] data, int width, int height, SaveMode saveMode) {
        String name;
        switch (saveMode) {
            case SAVEPREVIEWLASTBMP:
            case SAVEDECODESUCCESSLASTBMP:
                name = saveMode.name() + ".jpg";
                break;
            case SAVEPREVIEWALLBMP:
            case SAVEDECODESUCCESSALLBMP:
                // nanoTime gives each file a new name, so these modes keep every frame and the
                // directory grows with each call.
                name = saveMode.name() + "_" + System.nanoTime() + ".jpg";
                break;
            // Any other mode saves nothing.
            default:
                return;
        }
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
            // The whole frame is compressed at quality 90; a write failure is only logged.
            image.compressToJpeg(new Rect(0, 0, width, height), 90, out);
        } catch (IOException ex) {
            DebugLog.debug("DL.BitmapSaver", "save(" + file + "): " + ex);
        }
    }
}
