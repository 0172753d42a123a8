package shadow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Android's PDF back end, which Robolectric lacks: a Robolectric shadow of
 * PdfDocument (listed in robolectric.properties). Each page is a canvas that writes what is drawn
 * on it, with the paint's colour, style and stroke width and under the canvas transforms, as PDF
 * content; each drawn bitmap becomes a JPEG image XObject. writeTo writes a whole PDF 1.4 file
 * with a classic xref table and trailer.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PageCanvas> pages = new ArrayList<>();

    /** A handle for the document, so that close() ends it as on a phone. */
    @Implementation
    protected long nativeCreateDocument() {
        // A fixed handle of 1, whereas Android returns the address of a native PDF document.
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // Unlike Android, no check is made here for a closed document, an unfinished page or null
        // info; a null info throws NullPointerException.
        PageCanvas canvas = new PageCanvas(info.getPageWidth(), info.getPageHeight());
        pages.add(canvas);
        try {
            java.lang.reflect.Constructor<PdfDocument.Page> page =
                    PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            return page.newInstance(canvas, info);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page's content stays as it was drawn. */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    /**
     * Only what the overridden drawing calls recorded is written; other Canvas calls, clips
     * included, leave no mark. Android's closed-document and open-page checks are skipped.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // Objects 1 and 2 are the catalog and the page tree, 3 and 4 the regular and bold fonts;
        // then each page, its content and its images.
        List<byte[]> objects = new ArrayList<>();
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(null);
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
        StringBuilder kids = new StringBuilder();
        for (PageCanvas page : pages) {
            int number = objects.size() + 1;
            kids.append(number).append(" 0 R ");
            StringBuilder images = new StringBuilder();
            for (int i = 0; i < page.images.size(); i++) {
                images.append("/Im").append(i).append(' ').append(number + 2 + i).append(" 0 R ");
            }
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.width + " " + page.height + "] /Contents "
                    + (number + 1) + " 0 R /Resources << /Font << /F1 3 0 R /F2 4 0 R >> /XObject << " + images + ">> >> >>"));
            objects.add(stream("", page.content.toString().getBytes(StandardCharsets.ISO_8859_1)));
            objects.addAll(page.images);
        }
        objects.set(1, ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>"));

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(ascii("%PDF-1.4\n"));
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", file.size()));
            file.writeBytes(ascii((i + 1) + " 0 obj\n"));
            file.writeBytes(objects.get(i));
            file.writeBytes(ascii("\nendobj\n"));
        }
        int startXref = file.size();
        xref.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(startXref).append("\n%%EOF\n");
        file.writeBytes(ascii(xref.toString()));
        file.writeTo(out);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] stream(String dictionary, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ascii("<< " + dictionary + "/Length " + data.length + " >>\nstream\n"));
        out.writeBytes(data);
        out.writeBytes(ascii("\nendstream"));
        return out.toByteArray();
    }

    private static String number(float value) {
        return new BigDecimal(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * A page: the drawing calls the project makes, written as PDF content in points with y
     * pointing down from the top, as on Android. The base canvas keeps the matrix and save stack.
     */
    static final class PageCanvas extends Canvas {
        final int width, height;
        final StringBuilder content = new StringBuilder();
        final List<byte[]> images = new ArrayList<>();

        PageCanvas(int width, int height) {
            this.width = width;
            this.height = height;
            content.append("1 0 0 -1 0 ").append(height).append(" cm\n");
        }

        private void append(Object... parts) {
            for (Object part : parts) {
                content.append(part instanceof Float ? number((Float) part) : part).append(' ');
            }
            content.append('\n');
        }

        private void transform(Matrix matrix) {
            float[] v = new float[9];
            matrix.getValues(v);
            append(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y], "cm");
        }

        private void use(Paint paint) {
            // Only red, green and blue are written. Alpha, caps, joins and anti-aliasing are
            // ignored, whereas Android honours alpha.
            int c = paint.getColor();
            String rgb = number(Color.red(c) / 255f) + " " + number(Color.green(c) / 255f) + " " + number(Color.blue(c) / 255f);
            append(rgb, "rg", rgb, "RG", paint.getStrokeWidth(), "w");
        }

        private String paintOperator(Paint paint) {
            switch (paint.getStyle()) {
                case STROKE:
                    return "S";
                case FILL_AND_STROKE:
                    return "B";
                default:
                    return "f";
            }
        }

        @Override
        public int save() {
            append("q");
            return super.save();
        }

        @Override
        public void restore() {
            super.restore();
            append("Q");
        }

        @Override
        public void scale(float sx, float sy) {
            super.scale(sx, sy);
            append(sx, 0f, 0f, sy, 0f, 0f, "cm");
        }

        @Override
        public void translate(float dx, float dy) {
            super.translate(dx, dy);
            append(1f, 0f, 0f, 1f, dx, dy, "cm");
        }

        /** Fills the whole page, whatever the transforms. */
        @Override
        public void drawPaint(Paint paint) {
            Matrix inverse = new Matrix();
            // Android fills the current clip; here the clip is ignored, and nothing is drawn when
            // the matrix cannot be inverted.
            if (getMatrix().invert(inverse)) {
                append("q");
                transform(inverse);
                use(paint);
                append(0, 0, width, height, "re f Q");
            }
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            use(paint);
            append(startX, startY, "m", stopX, stopY, "l S");
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            use(paint);
            append(left, top, right - left, bottom - top, "re", paintOperator(paint));
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            drawRect(r.left, r.top, r.right, r.bottom, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            use(paint);
            // Always Helvetica or Helvetica-Bold, with characters outside ISO-8859-1 turned to
            // question marks on encoding, whereas Android embeds the paint's own font.
            String font = paint.getTypeface() != null && paint.getTypeface().isBold() ? "/F2" : "/F1";
            String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            append("BT", font, paint.getTextSize(), "Tf 1 0 0 -1", x, y, "Tm (" + escaped + ") Tj ET");
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(left, top);
            drawBitmap(bitmap, matrix, paint);
        }

        /** The image fills the unit square with its first row at the top, stretched over its pixels. */
        @Override
        public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG coding drops the bitmap's transparency, which Android's PDF output keeps.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            images.add(stream("/Type /XObject /Subtype /Image /Width " + bitmap.getWidth() + " /Height " + bitmap.getHeight()
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode ", jpeg.toByteArray()));
            Matrix placed = new Matrix(matrix);
            placed.preTranslate(0, bitmap.getHeight());
            placed.preScale(bitmap.getWidth(), -bitmap.getHeight());
            append("q");
            transform(placed);
            append("/Im" + (images.size() - 1), "Do Q");
        }
    }
}
