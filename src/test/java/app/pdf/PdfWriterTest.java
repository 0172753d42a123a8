/*
 * Tests PdfWriter's two passes: addImage draws an ImageSource on a page canvas, the PdfDocument is
 * written to a file, and appendImages then rewrites that file, reporting progress and honouring
 * cancellation through a ProgressListener. Files are read as ISO-8859-1, which maps every byte to
 * one char, so binary PDF data can be searched as text.
 */
package app.pdf;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PdfWriter writer = new PdfWriter();
    /**
     * An 8 by 4 bitmap; the /Width 8 /Height 4 counts below look for this size.
     */
    private final PdfWriter.ImageSource image = new PdfWriter.BitmapImage(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), 80);
    private final List<String> progress = new ArrayList<>();

    private PdfWriter.ProgressListener listener(boolean cancelAfterFirstImage) {
        return new PdfWriter.ProgressListener() {
            @Override
            public void onProgress(int value, int total) {
                progress.add(value + "/" + total);
            }

            @Override
            public boolean isCancelled() {
                // Once any progress is recorded a cancelling listener reports cancelled, so
                // cancellation is seen right after the first report.
                return cancelAfterFirstImage && !progress.isEmpty();
            }
        };
    }

    /** Writes a one-page document with two images added on its canvas. */
    private File documentWithTwoImages() throws IOException {
        PdfDocument document = new PdfDocument();
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(100, 100, 1).create());
        // Both images go through this same writer, which appendImages later reads from; an image
        // added on a canvas outside the file makes it fail, as the last test shows.
        writer.addImage(page.getCanvas(), image, new Matrix());
        writer.addImage(page.getCanvas(), image, new Matrix());
        document.finishPage(page);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
        }
        document.close();
        return file;
    }

    private static int count(File file, String text) throws IOException {
        // split treats text as a regex, and limit -1 keeps trailing empty pieces so a match at the
        // very end counts: aXbX split on X gives three pieces, two matches.
        return new String(Files.readAllBytes(file.toPath()), ISO_8859_1).split(text, -1).length - 1;
    }

    @Test
    public void appendsImagesReportingProgress() throws Exception {
        File file = documentWithTwoImages();

        assertTrue(writer.appendImages(file.getPath(), listener(false)));
        // Two images give three reports and no images give 1/1, so the total is the image count
        // plus one.
        assertEquals(List.of("1/3", "2/3", "3/3"), progress);
        assertEquals(2, count(file, "/Width 8 /Height 4"));
        // A second startxref shows the images were appended as an incremental update after the
        // original.
        assertEquals(2, count(file, "startxref"));
    }

    @Test
    public void cancelLeavesTheFileAsItWas() throws Exception {
        File file = documentWithTwoImages();
        byte[] written = Files.readAllBytes(file.toPath());

        assertFalse(writer.appendImages(file.getPath(), listener(true)));
        assertEquals(List.of("1/3"), progress);
        assertArrayEquals(written, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void noImagesReportsOneOfOne() throws Exception {
        // The path names no file; with nothing added appendImages still succeeds.
        assertTrue(writer.appendImages(new File(folder.getRoot(), "none.pdf").getPath(), listener(false)));
        assertEquals(List.of("1/1"), progress);
    }

    @Test
    public void placeholderMissingFromTheFileFails() throws Exception {
        File file = documentWithTwoImages();
        writer.addImage(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)), image, new Matrix());

        assertThrows(PdfWriter.PdfParseException.class, () -> writer.appendImages(file.getPath(), null));
    }
}
