/*
 * Writes a bitmap as a JPEG file into a folder under the shared Pictures directory and reports the
 * outcome to a SaveBitmapListener: onSave with the absolute path, or onError with a message.
 */
package seui.android.seuiAiCamera.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import seui.android.seuiAiCamera.callback.SaveBitmapListener;

public class SaveBitmapUtils {

    /**
     * 照片保存到公共图片目录下的 AICamera 文件夹
     */
    private static final String FOLDER = "AICamera";

    /**
     * Writes the bitmap as a JPEG with a new file name, then reports its path through onSave, or
     * the failure through onError.
     */
    public static void saveBitmap(Bitmap bitmap, SaveBitmapListener listener) {
        File file = null;
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER);
            // mkdirs runs only when the folder is missing; a plain file with that name also ends
            // in onError.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                listener.onError("cannot create " + dir);
                return;
            }
            // createTempFile adds a unique part after the prefix, so two saves in the same
            // millisecond still get different names.
            file = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
            boolean written;
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The JPEG quality is 90 of 100. compress reports failure by returning false, not
                // by throwing, so that case is checked below.
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            if (!written) {
                // The empty or partial file is removed, so a failed save leaves no file behind.
                file.delete();
                listener.onError("cannot compress the bitmap");
                return;
            }
        } catch (Exception e) {
            // file is still null when the failure came before createTempFile, and then there is
            // nothing to delete.
            if (file != null) {
                file.delete();
            }
            listener.onError(String.valueOf(e));
            return;
        }
        listener.onSave(file.getAbsolutePath());
    }
}
