/*
 * Identifies an image container from its leading bytes. detectType copies up to 5000 bytes from
 * the stream under a mark, rewinds, and tests the copy against each signature check in a fixed
 * order, returning a type code or 0. Most checks compare fixed byte ranges. isHeif instead walks
 * the first box with ByteOrderedDataInputStream, a DataInput that counts consumed bytes against
 * the length available at construction and decodes multi-byte values in a chosen byte order.
 */
package pdf;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Arrays;

public abstract class ImageFormat {
  public static final boolean LOG_ENABLED = Log.isLoggable("ExifInterface", Log.DEBUG);
  public static final byte[] JPEG_SOI = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
  public static final byte[] FTYP_BOX = {0x66, 0x74, 0x79, 0x70};
  public static final byte[] MIF1_BRAND = {0x6d, 0x69, 0x66, 0x31};
  public static final byte[] HEIC_BRAND = {0x68, 0x65, 0x69, 0x63};
  public static final byte[] AVIF_BRAND = {0x61, 0x76, 0x69, 0x66};
  public static final byte[] AVIS_BRAND = {0x61, 0x76, 0x69, 0x73};
  public static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
  public static final byte[] RIFF_MARKER = {82, 73, 70, 70};
  public static final byte[] WEBP_MARKER = {87, 69, 66, 80};

  public static int detectType(BufferedInputStream is) throws IOException {
    // If the stream is short, the bytes past its end stay zero, so the prefix checks below fail to
    // match instead of reading out of range.
    byte[] signatureCheckBytes = new byte[5000];
    // The mark limit equals the buffer size, so reset puts the caller's stream back where it was
    // and later readers see the same bytes.
    is.mark(5000);
    is.read(signatureCheckBytes);
    is.reset();

    // Checks run in this fixed order and the first match decides the code; 0 means none matched.
    if (isJpeg(signatureCheckBytes)) {
      return 4;
    } else if (isRaf(signatureCheckBytes)) {
      return 9;
    } else if (isHeif(signatureCheckBytes)) {
      return 12;
    } else if (isPng(signatureCheckBytes)) {
      return 13;
    } else if (isWebp(signatureCheckBytes)) {
      return 14;
    }
    return 0;
  }

  public static boolean isHeif(byte[] signatureCheckBytes) throws IOException {
    long offset = 0;
    // The box starts with its size followed by its type.
    long boxSize = 0;
    ByteOrderedDataInputStream signatureInputStream = null;
    try {
      signatureInputStream = new ByteOrderedDataInputStream(signatureCheckBytes);

      boxSize = signatureInputStream.readInt();
      offset += 4;

      byte[] box = new byte[4];
      signatureInputStream.read(box);
      offset += 4;
      if (!Arrays.equals(box, FTYP_BOX)) {
        return false;
      }

      // A size of 1 means the actual size follows as a 64-bit value.
      if (boxSize == 1) {
        boxSize = signatureInputStream.readLong();
        offset += 8;
        // Sixteen is the smallest valid extended box: 4 bytes of size, 4 of type and 8 of extended
        // size.
        if (boxSize < 16) {
          return false;
        }
      }

      // Only the part of the box inside the buffer is scanned. Example: boxSize 24 with offset 8
      // leaves 16 bytes, which is four entries; a boxSize of 0 gives -8 and fails the check below.
      long bytesRemainingToRead = (boxSize > signatureCheckBytes.length ? signatureCheckBytes.length : boxSize) - offset;
      if (bytesRemainingToRead < 8) {
        return false;
      }

      boolean containsMif1 = false;
      boolean containsHeic = false;
      boolean containsAvif = false;

      // The rest of the box holds 4-byte entries: the major brand, the minor version and the
      // compatible brands. We look for mif1 and heic/avif brands, ignoring the minor version.
      byte[] brand = new byte[4];

      // Integer division drops a trailing partial entry, so 18 remaining bytes still yield four
      // reads.
      for (int i = 0; i < bytesRemainingToRead / 4L; i++) {
        if (signatureInputStream.read(brand) != 4) {
          return false;
        }
        if (i == 1) {
          // Ignore the minor version of the file.
          continue;
        }
        if (Arrays.equals(brand, MIF1_BRAND)) {
          containsMif1 = true;
        } else if (Arrays.equals(brand, HEIC_BRAND)) {
          containsHeic = true;
        } else if (Arrays.equals(brand, AVIF_BRAND) || Arrays.equals(brand, AVIS_BRAND)) {
          containsAvif = true;
        }
        // Returns as soon as both kinds of brand have been seen, in either order; entry 0, the
        // major brand, counts the same as any compatible brand.
        if (containsMif1 && (containsHeic || containsAvif)) {
          return true;
        }
      }
    } catch (Exception e) {
      // Any exception, such as EOFException from an array shorter than the header, is swallowed
      // and the method returns false.
      if (LOG_ENABLED) Log.d("ExifInterface", "Exception parsing HEIF file type box.", e);
    } finally {
      if (signatureInputStream != null) {
        signatureInputStream.close();
      }
    }
    return false;
  }

  public static boolean isJpegFile(final String fileName) {
    try (final FileInputStream in = new FileInputStream(fileName); final BufferedInputStream bin = new BufferedInputStream(in, 5000)) {
      // The buffer size matches detectType's 5000-byte mark, so the whole probe fits in one
      // buffer; 4 is the code detectType returns when isJpeg matches. A missing or unreadable file
      // gives false instead of an exception.
      return 4 == detectType(bin);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * The array must hold at least JPEG_SOI.length bytes or this throws
   * ArrayIndexOutOfBoundsException; detectType's 5000-byte buffer always does. isPng and isRaf
   * have the same precondition for their own signature lengths.
   */
  public static boolean isJpeg(byte[] signatureCheckBytes) {
    for (int i = 0; i < JPEG_SOI.length; ++i) {
      if (signatureCheckBytes[i] != JPEG_SOI[i]) {
        return false;
      }
    }
    return true;
  }

  public static boolean isPng(byte[] signatureCheckBytes) {
    for (int i = 0; i < PNG_SIGNATURE.length; ++i) {
      if (signatureCheckBytes[i] != PNG_SIGNATURE[i]) {
        return false;
      }
    }
    return true;
  }

  public static boolean isRaf(byte[] signatureCheckBytes) {
    // Encoded with the platform default charset on each call and compared as a prefix of the
    // buffer.
    byte[] IDENTIFIER = "FUJIFILMCCD-RAW".getBytes();
    for (int i = 0; i < IDENTIFIER.length; ++i) {
      if (signatureCheckBytes[i] != IDENTIFIER[i]) {
        return false;
      }
    }
    return true;
  }

  public static boolean isWebp(byte[] signatureCheckBytes) {
    for (int i = 0; i < RIFF_MARKER.length; ++i) {
      if (signatureCheckBytes[i] != RIFF_MARKER[i]) {
        return false;
      }
    }
    for (int i = 0; i < WEBP_MARKER.length; ++i) {
      // The four bytes after RIFF_MARKER are skipped, so WEBP_MARKER is compared at offsets 8
      // through 11.
      if (signatureCheckBytes[i + RIFF_MARKER.length + 4] != WEBP_MARKER[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Implements DataInput over any InputStream. It counts consumed bytes in position and uses
   * byteOrder for multi-byte reads. Reads that check bounds throw EOFException once position would
   * pass length.
   */
  public static class ByteOrderedDataInputStream extends InputStream implements DataInput {
    public static final ByteOrder LITTLE_ENDIAN = ByteOrder.LITTLE_ENDIAN;
    public static final ByteOrder BIG_ENDIAN = ByteOrder.BIG_ENDIAN;

    public DataInputStream dataInputStream;
    public InputStream inputStream;
    public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    /**
     * Fixed at construction from available(), so it is exact for a ByteArrayInputStream but can be
     * less than a stream's real size.
     */
    public final int length;
    public int position;

    public ByteOrderedDataInputStream(byte[] bytes) throws IOException {
      this(new ByteArrayInputStream(bytes));
    }

    public ByteOrderedDataInputStream(InputStream in) throws IOException {
      this(in, ByteOrder.BIG_ENDIAN);
    }

    ByteOrderedDataInputStream(InputStream in, ByteOrder byteOrder) throws IOException {
      inputStream = in;
      dataInputStream = new DataInputStream(in);
      length = dataInputStream.available();
      position = 0;
      // Marks the start with a read limit of the full length; DataInputStream passes the mark to
      // the wrapped stream.
      this.dataInputStream.mark(length);
      this.byteOrder = byteOrder;
    }

    @Override
    public int available() throws IOException {
      return dataInputStream.available();
    }

    @Override
    public int read() throws IOException {
      ++position;
      return dataInputStream.read();
    }

    @Override
    public boolean readBoolean() throws IOException {
      ++position;
      return dataInputStream.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
      ++position;
      // The bound check runs before the read, and a stream that returns -1 early is caught by the
      // second check.
      if (position > length) {
        throw new EOFException();
      }
      int b = dataInputStream.read();
      if (b < 0) {
        throw new EOFException();
      }
      return (byte) b;
    }

    @Override
    public char readChar() throws IOException {
      position += 2;
      return dataInputStream.readChar();
    }

    @Override
    public double readDouble() throws IOException {
      return Double.longBitsToDouble(readLong());
    }

    @Override
    public float readFloat() throws IOException {
      return Float.intBitsToFloat(readInt());
    }

    @Override
    public void readFully(byte[] buffer) throws IOException {
      // The whole buffer is counted against length first; a short read after that throws
      // IOException rather than EOFException.
      position += buffer.length;
      if (position > length) {
        throw new EOFException();
      }
      if (dataInputStream.read(buffer, 0, buffer.length) != buffer.length) {
        throw new IOException("Couldn't read up to the length of buffer");
      }
    }

    @Override
    public int readInt() throws IOException {
      position += 4;
      if (position > length) {
        throw new EOFException();
      }
      int ch1 = dataInputStream.read();
      int ch2 = dataInputStream.read();
      int ch3 = dataInputStream.read();
      int ch4 = dataInputStream.read();
      if ((ch1 | ch2 | ch3 | ch4) < 0) {
        throw new EOFException();
      }
      // Example: bytes 00 00 00 18 give 24 big-endian and 402653184 little-endian. A most
      // significant byte of 0x80 or more yields a negative int.
      if (byteOrder == ByteOrderedDataInputStream.LITTLE_ENDIAN) {
        return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1);
      } else if (byteOrder == ByteOrderedDataInputStream.BIG_ENDIAN) {
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
      }
      throw new IOException("Invalid byte order: " + byteOrder);
    }

    @Override
    public String readLine() {
      Log.d("ExifInterface", "Currently unsupported");

      return null;
    }

    @Override
    public long readLong() throws IOException {
      position += 8;
      if (position > length) {
        throw new EOFException();
      }
      int ch1 = dataInputStream.read();
      int ch2 = dataInputStream.read();
      int ch3 = dataInputStream.read();
      int ch4 = dataInputStream.read();
      int ch5 = dataInputStream.read();
      int ch6 = dataInputStream.read();
      int ch7 = dataInputStream.read();
      int ch8 = dataInputStream.read();
      if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0) {
        throw new EOFException();
      }
      // The bytes are cast to long before shifting, because an int shifted by 32 or more has its
      // shift distance wrapped and would lose the high bytes.
      if (byteOrder == ByteOrderedDataInputStream.LITTLE_ENDIAN) {
        return (((long) ch8 << 56) + ((long) ch7 << 48) + ((long) ch6 << 40) + ((long) ch5 << 32) + ((long) ch4 << 24) + ((long) ch3 << 16) + ((long) ch2 << 8) + (long) ch1);
      } else if (byteOrder == ByteOrderedDataInputStream.BIG_ENDIAN) {
        return (((long) ch1 << 56) + ((long) ch2 << 48) + ((long) ch3 << 40) + ((long) ch4 << 32) + ((long) ch5 << 24) + ((long) ch6 << 16) + ((long) ch7 << 8) + (long) ch8);
      }
      throw new IOException("Invalid byte order: " + byteOrder);
    }

    @Override
    public short readShort() throws IOException {
      position += 2;
      if (position > length) {
        throw new EOFException();
      }
      int ch1 = dataInputStream.read();
      int ch2 = dataInputStream.read();
      if ((ch1 | ch2) < 0) {
        throw new EOFException();
      }
      if (byteOrder == ByteOrderedDataInputStream.LITTLE_ENDIAN) {
        return (short) ((ch2 << 8) + ch1);
      } else if (byteOrder == ByteOrderedDataInputStream.BIG_ENDIAN) {
        // The sum is cast to short, so bytes FF FF read as -1 here while readUnsignedShort returns
        // 65535 for the same input.
        return (short) ((ch1 << 8) + ch2);
      }
      throw new IOException("Invalid byte order: " + byteOrder);
    }

    @Override
    public String readUTF() throws IOException {
      position += 2;
      return dataInputStream.readUTF();
    }

    @Override
    public int readUnsignedByte() throws IOException {
      ++position;
      return dataInputStream.readUnsignedByte();
    }

    @Override
    public int readUnsignedShort() throws IOException {
      position += 2;
      if (position > length) {
        throw new EOFException();
      }
      int ch1 = dataInputStream.read();
      int ch2 = dataInputStream.read();
      if ((ch1 | ch2) < 0) {
        throw new EOFException();
      }
      if (byteOrder == ByteOrderedDataInputStream.LITTLE_ENDIAN) {
        return ((ch2 << 8) + ch1);
      } else if (byteOrder == ByteOrderedDataInputStream.BIG_ENDIAN) {
        return ((ch1 << 8) + ch2);
      }
      throw new IOException("Invalid byte order: " + byteOrder);
    }

    @Override
    public void readFully(byte[] buffer, int offset, int length) throws IOException {
      position += length;
      if (position > this.length) {
        throw new EOFException();
      }
      if (dataInputStream.read(buffer, offset, length) != length) {
        throw new IOException("Couldn't read up to the length of buffer");
      }
    }

    @Override
    public int skipBytes(int n) throws IOException {
      // Never skip past the end of the available data.
      int toSkip = Math.min(n, length - position);
      int total;
      int cur;

      // DataInputStream.skipBytes may skip fewer bytes than asked, so this loops until toSkip is
      // reached or a call skips nothing. When position already exceeds length, toSkip is negative
      // and nothing is skipped.
      for (total = 0; total < toSkip; total += cur) {
        cur = dataInputStream.skipBytes(toSkip - total);
        if (cur <= 0) {
          break;
        }
      }

      // Only bytes actually skipped are counted, so position stays in step with the stream.
      position += total;
      return total;
    }
  }
}
