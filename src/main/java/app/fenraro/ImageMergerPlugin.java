/*
 * Serves two calls from the "image_merger" channel: reading an image's pixel size and EXIF
 * orientation, and merging a required bottom image with an optional top image into a JPEG file. d
 * builds the channel and hands it this object, h hands it null, and t dispatches on the method
 * name. For a merge, each source is decoded downsampled and rotated by its EXIF tag when its
 * extension is jpg or jpeg. The sources are then stretched onto one ARGB canvas, bottom first, and
 * compressed to the output path.
 */
package app.fenraro;

import B1.j_2;
import B1.k_2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.ExifInterface;

import pdf.ExifOrientation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class ImageMergerPlugin implements w1.a_2, k_2.c_2 {
    /**
     * Created in d and only read in h, so h must run after d or it dereferences null.
     */
    private k_2 channel;

    /**
     * Pixel dimensions from a bounds-only decode; BitmapFactory sets them to -1 when the file
     * cannot be decoded.
     */
    public static class ImageSize {
        private final int width;
        private final int height;

        public ImageSize(int width, int height) {

            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return this.height;
        }

        public int getWidth() {
            return this.width;
        }
    }

    /**
     * Doubles a power-of-two factor while both halved source sides divided by it stay at or above
     * the request. Example: 4000x3000 against 1000x1000 halves to 2000x1500; factor 2 gives 1000
     * and 750, which fails, so 2 is returned. A negative source side, or two negative requests,
     * returns 1.
     */
    public static int calculateInSampleSize(int width, int height, int requestedWidth, int requestedHeight) {
        int inSampleSize = 1;

        if (width >= 0 && height >= 0) {
            if (requestedWidth >= 0 || requestedHeight >= 0) {

                if (height > requestedHeight || width > requestedWidth) {
                    final int halfHeight = height / 2;
                    final int halfWidth  = width / 2;

                    while ((halfHeight / inSampleSize) >= requestedHeight && (halfWidth / inSampleSize) >= requestedWidth) {
                        inSampleSize *= 2;
                    }
                }

                return inSampleSize;
            }
        }

        return 1;
    }

    /**
     * Stretches the whole bitmap into a rectangle at the origin, using its own width or height for
     * any null target axis; aspect ratio is not kept.
     */
    private void drawScaled(Canvas canvas, Bitmap bitmap, Integer targetWidth, Integer targetHeight) {
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, targetWidth != null ? targetWidth : bitmap.getWidth(), targetHeight != null ? targetHeight : bitmap.getHeight()),
                null);
    }

    /**
     * Takes the text after the last dot of the final path segment, so "/a.b/photo.JPG" gives "JPG"
     * and "/a.b/photo" gives the default.
     */
    public static String getFileExtension(String path, String defaultValue) {
        if (path == null)
            return defaultValue;

        String name = new File(path).getName();

        if (!isBlank(path) && name.contains("."))
            return name.substring(name.lastIndexOf(".") + 1);

        return defaultValue;
    }

    public static ImageSize getImageSize(File imageFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        return new ImageSize(options.outWidth, options.outHeight);
    }

    private int valueOrDefault(Integer num, int def) {
        return num != null ? num : def;
    }

    private static Bitmap decodeSampledBitmap(String path, int maxSize) {
        File file = new File(path);
        ImageSize imageSize = getImageSize(file);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds are read first because the sample size needs the full-resolution size; maxSize is
        // used for both requested sides.
        options.inSampleSize = calculateInSampleSize(imageSize.getWidth(), imageSize.getHeight(), maxSize, maxSize);

        // decodeFile returns null when the file cannot be decoded, and the merge caller checks for
        // that.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A path without an extension defaults to "png" and is never rotated; lower-casing lets
        // "JPG" match.
        String extension = getFileExtension(path, "png").toLowerCase(Locale.US);

        if (!extension.endsWith("jpg") && !extension.endsWith("jpeg"))
            return bitmap;

        try {
            return ExifOrientation.rotate(bitmap, new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException unused) {
            return bitmap;
        }
    }

    public static boolean isBlank(String path) {
        return path == null || path.trim().isEmpty();
    }

    // Registers this handler on the "image_merger" channel.
    @Override
    public void d(w1.a_2.b_2 binding) {
        channel = new k_2(binding.b(), "image_merger");
        channel.e(this);
    }

    // Removes the channel handler.
    @Override
    public void h(w1.a_2.b_2 binding)
    {
        channel.e(null);
    }

    // Dispatches the channel's method calls.
    @Override
    public void t(j_2 call, k_2.d_2 result)
    {
        if (call.a.equals("getImageProperties")) {

            final String path = (String) call.a("path");

            if (!new File(path).exists()) {
                result.b("FileNotFound", path, null);
            } else {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                final HashMap hashMap = new HashMap();
                hashMap.put("width", options.outWidth);
                hashMap.put("height", options.outHeight);

                int orientation;
                try {
                    // A missing tag and an IOException both give ORIENTATION_UNDEFINED instead of
                    // failing the call.
                    orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                } catch (IOException unused) {
                    orientation = ExifInterface.ORIENTATION_UNDEFINED;
                }
                hashMap.put("orientation", orientation);
                result.a(hashMap);
            }
        } else if (call.a.equals("mergeImages")) {
            final Integer width = (Integer) call.a("width");
            final Integer height = (Integer) call.a("height");

            // The sampling target is the larger requested side, with 4094 used for a missing one.
            // Width 1200 and height 900 give 1200, but width 800 with no height gives 4094.
            final int maxDimension = Math.max(valueOrDefault(width, 4094), valueOrDefault(height, 4094));
            String topImagePath = (String) call.a("topImagePath");
            String bottomImagePath = (String) call.a("bottomImagePath");
            String outputPath = (String) call.a("outputPath");

            final int quality = valueOrDefault((Integer) call.a("quality"), 80);

            // The top image is skipped when its path is null; the bottom image is always decoded.
            final Bitmap topBitmap = topImagePath == null ? null : decodeSampledBitmap(topImagePath, maxDimension);
            final Bitmap bottomBitmap = decodeSampledBitmap(bottomImagePath, maxDimension);

            // An image that is missing or doesn't decode is reported with its path as message.
            if (bottomBitmap == null || (topImagePath != null && topBitmap == null)) {
                result.b("FileNotFound", bottomBitmap == null ? bottomImagePath : topImagePath, null);
                return;
            }

            // Canvas size per axis is the requested value, or else the bottom bitmap's sampled and
            // rotated size.
            Bitmap mergedBitmap = Bitmap.createBitmap(valueOrDefault(width, bottomBitmap.getWidth()), valueOrDefault(height, bottomBitmap.getHeight()), Bitmap.Config.ARGB_8888);

            // Try-with-resources closes the stream on every path; an output path that cannot be
            // opened throws FileNotFoundException here.
            try (FileOutputStream fileOutputStream = new FileOutputStream(outputPath)) {

                Canvas canvas = new Canvas(mergedBitmap);

                // Bottom is drawn before top so the top image covers it, and both are stretched to
                // the same target.
                drawScaled(canvas, bottomBitmap, width, height);

                if (topBitmap != null)
                    drawScaled(canvas, topBitmap, width, height);

                // Always JPEG whatever outputPath's extension is, so alpha is dropped.
                mergedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);

                result.a(null);

            } catch (FileNotFoundException e) {
                result.b("FileNotFound", e.getMessage(), null);
            } catch (IOException e) {
                result.b("FileNotFound", e.getMessage(), null);
            } finally {
                // Sources are recycled after success and after failure alike.
                if (topBitmap != null)
                    topBitmap.recycle();

                bottomBitmap.recycle();
            }
        } else {
            // Any other method name falls through to result.c().
            result.c();
        }
    }
}
