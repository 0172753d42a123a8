/*
 * Replays PdfOperation commands onto pages of an Android PdfDocument and writes the result to a
 * file. applyOperation changes state shared across calls: the current page and its canvas, a Paint
 * whose colour, stroke width and style persist between operations, and a TextPaint set up again
 * for each text command. Callers must issue newPage before any drawing and finish with writeFile,
 * which closes the document.
 */
package pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.media.ExifInterface;
import android.text.TextPaint;

import app.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PdfOperationRenderer {
  /**
   * True only when rasterization is not force-disabled and PdfWriter.selfTest() returns true. It
   * chooses how drawImage operations render and whether writeFile appends images.
   */
  private final boolean rasterize;
  private final boolean debugBounds;

  private final Paint paint = new Paint();
  private final TextPaint textPaint = createTextPaint();
  private final Matrix matrix = new Matrix();
  private final PdfWriter pdfWriter = new PdfWriter();

  PdfDocument document = new PdfDocument();
  PdfDocument.Page page;
  int pageNumber = 0;

  private Canvas canvas;

  public PdfOperationRenderer() {
    this(false, false);
  }

  public PdfOperationRenderer(final boolean debugBounds, final boolean forceDisableRasterize) {
    this.debugBounds = debugBounds;
    this.rasterize = !forceDisableRasterize && PdfWriter.selfTest();
  }

  private void drawImage(final PdfOperation op) {
    Bitmap bmp = BitmapFactory.decodeFile(op.imageName);

    // If the EXIF data cannot be read, the decoded bitmap is drawn as stored, unrotated, at its
    // pixel size.
    try {
      final ExifInterface exifInterface = new ExifInterface(op.imageName);
      int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

      bmp = ExifOrientation.rotate(bmp, orientation);
    } catch (IOException e) {
      // ignore
    }
    canvas.drawBitmap(bmp, op.x0, op.y0, paint);
  }

  private void drawRotatedImage(final PdfOperation op) {
    PdfWriter.FileImage img = new PdfWriter.FileImage(new File(op.imageName), 75);
    float w = img.getWidth();
    float h = img.getHeight();

    try {
      final ExifInterface exifInterface = new ExifInterface(op.imageName);
      int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

      // The matrix field is shared across calls, so it is cleared before the orientation is
      // applied.
      matrix.reset();
      ExifOrientation.applyOrientation(orientation, matrix);

      // Maps the image bounds through the orientation, then shifts so the oriented box starts at
      // x0, y0.
      RectF r = new RectF(0f, 0f, w, h);
      matrix.mapRect(r);
      // Prepending the scale makes the matrix map a unit square onto the oriented w-by-h box.
      matrix.preScale(w, h);
      // Example: if the orientation leaves the mapped box at left -h and top 0, the translation
      // adds h, so its left edge lands on x0.
      matrix.postTranslate(op.x0 - r.left, op.y0 - r.top);
    } catch (IOException e) {
      // Without EXIF data the image is placed unrotated at x0, y0.
      matrix.setScale(w, h);
      matrix.postTranslate(op.x0, op.y0);
    }

    pdfWriter.addImage(canvas, img, matrix);
  }

  private static TextPaint createTextPaint() {
    TextPaint tp = new TextPaint();

    tp.setHinting(Paint.HINTING_ON);
    tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    tp.setARGB(255, 0, 0, 0);

    return tp;
  }

  /**
   * Uses a fresh renderer with default settings, so pages are numbered from 1.
   */
  public static void render(String fileName, List<PdfOperation> ops) throws IOException, PdfWriter.PdfParseException {
    PdfOperationRenderer renderer = new PdfOperationRenderer();

    for (PdfOperation op : ops) {
      renderer.applyOperation(op);
    }

    renderer.writeFile(fileName);
  }

  public static double[] measureTextHeights(List<String> texts, String fontFile, float textSize, boolean bold) {
    // Entries 0 to n-1 hold the advance width measureText gives each string. The extra last entry
    // holds one line height, descent minus ascent plus leading, for the chosen size and weight.
    final double[] heights = new double[texts.size() + 1];
    final TextPaint textPaint = createTextPaint();
    textPaint.setTextSize(textSize);
    textPaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    for (int i = 0; i < texts.size(); ++i) {
      heights[i] = textPaint.measureText(texts.get(i));
    }
    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
    heights[texts.size()] = fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading;

    return heights;
  }

  void applyOperation(PdfOperation op) {
    switch (op.operation) {
      case setColor: {
        // Parsed as unsigned hex so ARGB values with the top bit set fit: "FF000000" becomes
        // -16777216, opaque black, where parseInt would overflow.
        int color = Integer.parseUnsignedInt(op.color, 16);
        paint.setColor(color);
        return;
      }
      case setStrokeWidth:
        paint.setStrokeWidth(op.strokeWidth);
        return;
      case newPage: {
        if (page != null) {
          // Any open page must be finished before startPage, because PdfDocument allows only one
          // page in progress.
          document.finishPage(page);
        }
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(op.width.intValue(), op.height.intValue(), ++pageNumber).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();
        return;
      }
      case drawImage:
        if (rasterize) {
          drawRotatedImage(op);
        } else {
          drawImage(op);
        }
        return;
      case fill:
        canvas.drawPaint(paint);
        return;
      case save:
        canvas.save();
        return;
      case restore:
        canvas.restore();
        return;
      case scale:
        canvas.scale(op.sx, op.sy);
        return;
      case translate:
        canvas.translate(op.dx, op.dy);
        return;
      case drawLine:
        canvas.drawLine(op.x0, op.y0, op.x1, op.y1, paint);
        return;
      case drawRect:
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(op.x0, op.y0, op.x0 + op.width, op.y0 + op.height, paint);
        return;
      case fillRect:
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(op.x0, op.y0, op.x0 + op.width, op.y0 + op.height, paint);
        return;
      case drawText: {
        textPaint.setTextSize(op.textSize);
        // textSize and bold are unboxed here, so a drawText operation without them throws
        // NullPointerException.
        textPaint.setTypeface(op.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float x = op.x0;
        if (op.rightAlign != null && op.rightAlign) {
          // Example: x0 10, width 100 and text measuring 30 start the text at 80, so it ends at
          // the box's right edge.
          x = op.x0 + op.width - textPaint.measureText(op.text);
        }
        // Ascent is negative, so y0 becomes the top of the text. Example: y0 100 with ascent -12
        // puts the baseline at 112.
        float y = op.y0 - fontMetrics.ascent;
        canvas.drawText(op.text, x, y, textPaint);
        if (debugBounds) {
          Rect bounds = new Rect(0, 0, 0, 0);
          textPaint.getTextBounds(op.text, 0, op.text.length(), bounds);
          bounds.offset((int) x, (int) y);
          paint.setStyle(Paint.Style.STROKE);
          canvas.drawRect(bounds, paint);
          if (op.width != null && op.height != null) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(op.x0, op.y0, op.x0 + op.width, op.y0 + op.height, paint);
          }
        }
        return;
      }
      case drawTextLayout:
        throw new UnsupportedOperationException("platform can only draw text");
    }
  }

  void writeFile(String path) throws IOException, PdfWriter.PdfParseException {
    if (page != null) {
      document.finishPage(page);
    }

    File fPath = new File(path);
    File parentDir = fPath.getParentFile();
    // A bare file name has no parent and is rejected with IOException, as is a directory that
    // cannot be created.
    if (parentDir == null || (!parentDir.exists() && !parentDir.mkdirs())) {
      throw new IOException();
    }

    try (FileOutputStream fs = new FileOutputStream(fPath)) {
      document.writeTo(fs);
    } finally {
      document.close();
    }

    // Runs only after the document has been written and closed.
    if (rasterize) {
      pdfWriter.appendImages(path, null);
    }
  }
}
