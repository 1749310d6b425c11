package seui.android.seuiAiCamera.camera;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Pictures for the camera sensor: 470x320, the frame size on Robolectric's default screen. */
class Frames {

    /** White, with boxes (left, top, right, bottom, ...) of one colour, as a PNG file. */
    static File picture(int color, int... boxes) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(470, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int i = 0; i < boxes.length; i += 4) {
            for (int y = boxes[i + 1]; y < boxes[i + 3]; y++) {
                for (int x = boxes[i]; x < boxes[i + 2]; x++) {
                    bitmap.setPixel(x, y, color);
                }
            }
        }
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
