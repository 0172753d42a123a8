/*
 * Paints two halves on an ARGB_8888 bitmap, compresses it to a file, optionally tags that file
 * through ExifInterface and returns its path; assertNear then allows for the colour loss of
 * decoding.
 */
package app;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image files for the tests: the left half in one colour, the right half in another, PNG or JPEG by
 * the name, with an EXIF orientation when it is not 0.
 */
public final class TestImages {
    private TestImages() {
    }

    public static String image(File dir, String name, int width, int height, int left, int right, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(left);
        // Splitting at width / 2f gives each colour half; for width 40 the left covers x 0 to 19
        // and the right 20 to 39.
        canvas.drawRect(0, 0, width / 2f, height, paint);
        paint.setColor(right);
        canvas.drawRect(width / 2f, 0, width, height, paint);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Names not ending in .png become JPEG, which shifts colours even at quality 100.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The tag is written into the saved file, so this must follow compression.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
        }
        return file.getPath();
    }

    /** Asserts the pixel is near the colour, channel by channel, as JPEG leaves it. */
    public static void assertNear(int expected, int actual) {
        // Each channel may be off by up to 39, alpha unchecked: 0xffff0000 against 0xffe00a05
        // differs by 31, 10 and 5 and passes.
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
