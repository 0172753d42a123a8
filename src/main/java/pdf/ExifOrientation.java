/*
 * Maps an EXIF orientation to a Matrix: applyOrientation fills one the caller owns, and rotate
 * builds its own, returns the input unchanged when it stays identity, and otherwise redraws the
 * whole bitmap through it.
 */
package pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Turns images upright by their EXIF orientation tag (1 to 8).
 */
public final class ExifOrientation {
  private ExifOrientation() {
  }

  /**
   * Sets the flip or rotation that orientation 2 to 8 asks for, about the origin, so the caller
   * shifts the result back into place; 1 or an unknown value sets none.
   */
  public static void applyOrientation(int orientation, Matrix matrix) {
    switch (orientation) {
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        matrix.setScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        matrix.setRotate(180);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        matrix.setScale(1, -1);
        break;
      case ExifInterface.ORIENTATION_TRANSPOSE:
        // setRotate replaces the matrix and postScale then mirrors the turned result, so these two
        // calls must keep this order.
        matrix.setRotate(90);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        matrix.setRotate(90);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        matrix.setRotate(-90);
        matrix.postScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        matrix.setRotate(-90);
        break;
      // Reset clears whatever a reused matrix held, as the set calls above do.
      default:
        matrix.reset();
    }
  }

  /**
   * Returns the bitmap turned upright, or the same bitmap when the orientation turns nothing.
   */
  public static Bitmap rotate(Bitmap bitmap, int orientation) {
    Matrix matrix = new Matrix();
    applyOrientation(orientation, matrix);
    if (matrix.isIdentity()) {
      return bitmap;
    }
    // createBitmap moves the transformed bounds back to the origin, so a 40 by 20 bitmap turned 90
    // comes out 20 by 40.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }
}
