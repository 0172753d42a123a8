/*
 * Fixes which int code ImageFormat.detectType gives for leading byte patterns held in memory, and
 * checks isJpegFile on real files written by TestImages.
 */
package pdf;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.TestImages;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageFormatTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Detects the type, and checks that the stream still starts at its first byte. */
  private static int detect(byte[] data) throws IOException {
    // BufferedInputStream supports mark and reset, which a stream left at its start after peeking
    // needs.
    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(data));
    int type = ImageFormat.detectType(in);
    // A Java byte is signed, so 0xFF is -1 until masked to 255, the value read returns.
    assertEquals(data[0] & 0xff, in.read());
    return type;
  }

  private static int detect(String data) throws IOException {
    // US_ASCII turns each char, escapes included, into one byte.
    return detect(data.getBytes(US_ASCII));
  }

  @Test
  public void detectsEachTypeBySignature() throws IOException {
    assertEquals(4, detect(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0}));
    assertEquals(9, detect("FUJIFILMCCD-RAW 0201"));
    assertEquals(12, detect("\0\0\0\030ftypmif1\0\0\0\0mif1heic"));
    assertEquals(12, detect("\0\0\0\030ftypavif\0\0\0\0avifmif1"));
    // All three share the ftyp layout; the two listing mif1 give 12, the one with only heic brands
    // gives 0.
    assertEquals(0, detect("\0\0\0\030ftypheic\0\0\0\0heicheic"));
    assertEquals(13, detect(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}));
    assertEquals(14, detect("RIFF\0\0\0\0WEBPVP8 "));
    // RIFF alone is not enough: WAVE where WEBP stands gives 0.
    assertEquals(0, detect("RIFF\0\0\0\0WAVEfmt "));
  }

  @Test
  public void onlyReadableJpegFilesAreJpeg() throws IOException {
    assertTrue(ImageFormat.isJpegFile(TestImages.image(folder.getRoot(), "a.jpg", 2, 2, 0, 0, 0)));
    assertFalse(ImageFormat.isJpegFile(TestImages.image(folder.getRoot(), "a.png", 2, 2, 0, 0, 0)));
    // A readable PNG is not JPEG, and a missing file answers false rather than throwing.
    assertFalse(ImageFormat.isJpegFile(new File(folder.getRoot(), "missing.jpg").getPath()));
  }
}
