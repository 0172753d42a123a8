/*
 * Puts JPEG images into a PDF written by Android's PdfDocument by appending an incremental update.
 * addImage draws a placeholder bitmap n pixels wide and 1 high, n being one more than the images
 * already added, and files the image source under key n. After the document is written to a file,
 * appendImages reads startxref, walks the xref sections back through /Prev and finds each
 * placeholder image object by its width. It then appends a replacement object with the same object
 * number, a new xref table, trailer and startxref, reporting progress and polling cancellation
 * through ProgressListener.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pdf.ImageFormat;

public class PdfWriter {

    /**
     * Shared by every addImage call; with anti-aliasing, bitmap filtering and dithering off, the
     * placeholder is drawn without smoothing or dithering.
     */
    private static final Paint PAINT = new Paint();

    static {
        PAINT.setAntiAlias(false);
        PAINT.setColorFilter(null);
        PAINT.setFilterBitmap(false);
        PAINT.setDither(false);
    }

    /**
     * Placeholder width, as a decimal string, mapped to the image that replaces it; keys run 1, 2,
     * 3 in order of addImage calls.
     */
    private Map<String, ImageSource> images = new HashMap<>();
    private List<Bitmap> bitmaps = new ArrayList<>();

    private void writeStartXref(FileOutputStream out, long startxref) throws IOException {
        // Each %%%% in the format yields %%, so the output ends with startxref, the offset and
        // %%EOF.
        String s = String.format(Locale.US, "startxref\n%d\n%%%%EOF", startxref);
        out.write(s.getBytes(Charset.forName("ascii")));
    }

    /**
     * Writes one image object per entry of images from startOffset on and returns two xref entries
     * per image: its new length object and the reused placeholder entry. Length objects are
     * numbered from startObjNum + 1 upward. Returns null once the callback reports cancellation,
     * leaving any partial output for the caller to cut off.
     */
    private List<XrefEntry> writeImages(FileOutputStream out, long startOffset, int startObjNum, Map<String, XrefEntry> xref, Map<String, ImageSource> images, ProgressListener callback) throws IOException {
        List<XrefEntry> toc = new ArrayList<>();
        long   offset     = startOffset;
        int    objNum     = startObjNum;
        for (String key : images.keySet()) {
            if(callback != null && callback.isCancelled())
                return null;
            PdfWriter.ImageSource image = images.get(key);
            Log.i("PdfInf", String.format("%s = %s", key, image));
            // The placeholder's entry from the old xref; its number and generation are reused so
            // the new object supersedes the placeholder, and its offset is moved to the new copy.
            XrefEntry       place = xref.get(key);
            int             number = place.objectNumber;
            int             gen    = place.generation;

            place.offset = offset;
            // The stream length is unknown until the image is written, so the dictionary points at
            // an indirect object with the next free number, written after the stream.
            String lengthRef = String.format(Locale.US, "%d 0", ++objNum);

            // 1. write header
            String header = String.format(Locale.US, "\n%d %d obj\n<< /Filter /DCTDecode\n /Type /XObject\n /Subtype /Image /Width %d /Height %d \n/BitsPerComponent 8 \n/ColorSpace /DeviceRGB \n/Length %s R >> stream\n", number, gen, image.getWidth(), image.getHeight(), lengthRef);
            out.write(header.getBytes(Charset.forName("ascii")));

            // 2. write content
            long streamStart = out.getChannel().position();
            image.writeTo(out);
            // Flushing before reading the channel position makes streamEnd count every byte the
            // source wrote; the difference is the length object's value.
            out.flush();
            long streamEnd = out.getChannel().position();

            // 3. write footer
            out.write("\nendstream\nendobj\n".getBytes(Charset.forName("ascii")));
            // The length object follows endobj, and this offset goes into the new xref under the
            // number taken above.
            long lengthStart = out.getChannel().position();
            String lengthObj   = String.format(Locale.US, "%s obj\n%d\nendobj\n", lengthRef, streamEnd - streamStart);
            out.write(lengthObj.getBytes(Charset.forName("ascii")));

            toc.add(new XrefEntry(objNum, 0, "n", lengthStart));
            toc.add(place);
            offset = out.getChannel().position();

            // With two entries per image, toc.size() / 2 counts the images written, and the total
            // leaves one step for the xref and trailer: 3 images report 1/4, 2/4, 3/4, and
            // appendImages reports 4/4.
            if(callback != null)
                callback.onProgress(toc.size() / 2, images.size() + 1);
        }

        return toc;
    }

    /**
     * Keys were lowercased by parseDictionary. Uppercasing the first letter restores names such as
     * Size, Prev and Root, and id is restored as ID. Values are written as the raw strings.
     */
    private void writeTrailer(FileOutputStream out, Map<String, String> trailer) throws IOException {
        StringBuilder trailerObject = new StringBuilder();
        trailerObject.append("trailer\n<<\n");

        for (String key : trailer.keySet()) {
            trailerObject.append('/');
            trailerObject.append(key.equals("id") ? "ID" : key.toUpperCase().charAt(0) + key.substring(1));
            trailerObject.append(' ');
            trailerObject.append(trailer.get(key));
            trailerObject.append('\n');
        }

        trailerObject.append(">>\n");
        out.write(trailerObject.toString().getBytes(Charset.forName("ascii")));
    }

    /**
     * Writes each entry as its own one-entry subsection with a ten-digit offset and five-digit
     * generation, so object 12 at offset 3456 becomes 12 1 then 0000003456 00000 n. Returns where
     * the xref starts, which becomes the new startxref.
     */
    private long writeXref(FileOutputStream out, List<XrefEntry> toc) throws IOException {
        long xref = out.getChannel().position();
        out.write("xref\n".getBytes());
        for (XrefEntry e : toc) {
            String xrefLine = String.format(Locale.US, "%d 1\n%010d %05d n \n", e.objectNumber, e.offset, e.generation);
            out.write(xrefLine.getBytes());
        }
        return xref;
    }

    /**
     * Runs the whole path on one page holding a green 100×100 bitmap at JPEG quality 80, writing
     * it to a temp file and appending the image; returns false if the temp file can't be made or
     * any step throws.
     */
    public static boolean selfTest() {
        PdfWriter              wr  = new PdfWriter();
        PdfDocument            doc = new PdfDocument();
        PdfDocument.PageInfo   pageInfo = new PdfDocument.PageInfo.Builder(595,842,1).create();
        PdfDocument.Page       page = doc.startPage(pageInfo);
        Canvas                 cv  = page.getCanvas();

        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas bcv = new Canvas(bmp);
        Paint  pt  = new Paint();
        pt.setColor(Color.GREEN);
        bcv.drawPaint(pt);

        Matrix mx = new Matrix();

        wr.addImage(cv, new BitmapImage(bmp, 80), mx);
        doc.finishPage(page);
        File fout = null;
        try {
            fout = File.createTempFile("rnr",null);
        } catch (IOException e) {
            return false;
        }

        try (OutputStream out = new FileOutputStream(fout)){
            doc.writeTo(out);
            doc.close();

            wr.appendImages(fout.getPath(), null);
            fout.deleteOnExit();
        } catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Reads the xref section at offset, then scans each object's opening bytes for a placeholder
     * image and puts its entry into out (a new map if null) under the placeholder's width. Returns
     * the largest object number the section's subsection headers cover.
     */
    private int readXref(FileInputStream in, long offset, Map<String, ImageSource> images, Map<String, XrefEntry> out) throws IOException, PdfParseException {
        in.getChannel().position(offset);
        BufferedReader reader = new BufferedReader(new FileReader(in.getFD()));

        Map<String, XrefEntry> xref;
        if (out == null){
            xref = new HashMap<>();
        } else {
            xref = out;
        }

        List<XrefEntry> entries = new ArrayList<>();
        String  line;
        // 0 waits for the xref keyword, 1 expects a subsection header, 2 reads entries, and -1,
        // set by trailer, ignores all later lines.
        int     mode = 0;
        int     entriesLeft = 0;
        int     objNumber = 0;
        int     largestObjNumber = 0;

        while(null != (line = reader.readLine()))
        {
            if (mode == 0 && line.startsWith("xref"))
            {
                mode = 1;
            }
            else if (line.startsWith("trailer"))
            {
                mode = -1;
            }
            else if (mode == 1)
            {
                String[] parts = line.split(" ");
                objNumber = Integer.parseInt(parts[0].trim());
                entriesLeft = Integer.parseInt(parts[1].trim());
                // A header such as 0 12 covers objects 0 through 11, so 11 is the largest.
                largestObjNumber = Math.max(largestObjNumber, objNumber + entriesLeft - 1);
                mode = 2;
            }
            else if (mode == 2 && entriesLeft > 0)
            {
                String[] parts  = line.split(" ");
                long position   = Long.parseLong(parts[0].trim());
                int  generation = Integer.parseInt(parts[1].trim());
                String type       = parts[2].trim();

                entriesLeft--;
                // Entries in a subsection take consecutive numbers from the header's first number.
                entries.add(new XrefEntry(objNumber++, generation, type, position));
                if (entriesLeft == 0){
                    mode = 1;
                }
            }
        }

        // Sorting by offset lets each entry's successor mark where its object ends; signum keeps a
        // large long difference from overflowing the int cast.
        Collections.sort(entries, new Comparator<XrefEntry>() {
            @Override
            public int compare(XrefEntry o, XrefEntry o2) {
                return (int) Math.signum(o.offset - o2.offset);
            }
        });

        // End marker at the xref offset, so the last object ends where the xref table begins; the
        // loop stops before reaching it.
        entries.add(new XrefEntry(-1,-1,null,offset));

        ByteBuffer buf = ByteBuffer.allocate(1024); // a reasonable size for a preamble
        String data;

        for(int i=0; i < entries.size() - 1; i++)
        {
            XrefEntry entry = entries.get(i);
            XrefEntry next  = entries.get(i+1);
            ((Buffer) buf).clear();

            in.getChannel().position(entry.offset);
            in.getChannel().read(buf, entry.offset);
            data = new String(buf.array(), Charset.forName("ascii"));
            // At most 1024 bytes are read and then cut at the next entry's offset, so the text
            // holds no part of the following object and the dictionary must lie within those
            // bytes.
            String obj = data.substring(0, Math.min(data.length(), (int)(next.offset - entry.offset)));
            Log.i("obj", obj);
            // Lowercasing lets /XObject, /Image, /Width and /Height match the lowercase searches
            // below.
            obj = obj.toLowerCase(Locale.ENGLISH);

            if (!( obj.contains("/xobject") && obj.contains("/image") ))
                continue;

            int width  = obj.indexOf("width");
            int height = obj.indexOf("height");
            if (width < 0 || height < 0)
                continue;

            String widthN = readNumberAfter(obj, width, "width");
            String heightN = readNumberAfter(obj, height, "height");

            // Only objects one pixel high are placeholders, and their width is the key that
            // addImage assigned.
            if (heightN.equals("1") == false)
                continue;

            // A width among the added keys maps that key to this object's xref entry; any other
            // width throws PdfParseException.
            Object ref = images.get(widthN);
            if (ref != null)
            {
                xref.put(widthN, entry);
            }
            else
            {
                throw new PdfParseException("Found the same placeholder image twice");
            }
        }

        return largestObjNumber;
    }

    /**
     * Index of the first whitespace character at or after from, or -1 if there is none.
     */
    private int indexOfWhitespace(String s, int from) {
        int sz = s.length();
        for(int i=from;  i<sz;  ++i)
            if (Character.isWhitespace(s.charAt(i)))
                return i;
        return -1;
    }

    /**
     * Reads the last 100 bytes and parses the number between the last startxref, whose 9
     * characters are skipped, and the last %%EOF; either marker missing from that window throws
     * PdfParseException.
     */
    private long readStartXref(FileInputStream in) throws IOException, PdfParseException {
        FileChannel     ch = in.getChannel();
        ByteBuffer      bb = ByteBuffer.allocate(100);
        String          eof;
        ch.read(bb, in.getChannel().size() - bb.capacity());
        eof = new String(bb.array(), Charset.forName("ascii"));

        int sx = eof.lastIndexOf("startxref");
        int mx = eof.lastIndexOf("%%EOF");
        if (sx < 0 || mx < 0)
            throw new PdfParseException();

        return Long.parseLong(eof.substring(sx + 9, mx).trim());
    }

    /**
     * Reads the digits after anchor that follow exactly one whitespace character, stopping at the
     * first other character. For width 37 /height 1 it returns 37; with no whitespace, or two,
     * right after the anchor, it returns an empty string.
     */
    private String readNumberAfter(String data, int indexOfAnchor, String anchor) {
        final int start     = 0;
        final int read      = 1;

        int dsz = data.length();
        int mode = start;
        int i = indexOfAnchor + anchor.length();

        StringBuilder value = new StringBuilder(5);

        while (i < dsz)
        {
            char c = data.charAt(i++);
            if (mode == start && Character.isWhitespace(c))
            {
                mode = read;
            } else
            if (mode != start && Character.isDigit(c))
            {
                value.append(c);
            } else
            {
                break;
            }
        }

        return value.toString().trim();
    }

    private TrailerInfo readTrailer(FileInputStream in, long startXref, Map<String, ImageSource> images) throws IOException, PdfParseException {
        return readTrailerChain(in, startXref, images, null);
    }

    /**
     * Reads the xref section at startXref and its trailer, then recurses into the /Prev section,
     * so one xref map gathers placeholder entries from the whole chain.
     */
    private TrailerInfo readTrailerChain(FileInputStream in, long startXref, Map<String, ImageSource> images, Map<String, XrefEntry> xref) throws IOException, PdfParseException {

        if (xref == null){
            xref = new HashMap<>();
        }


        int prevLargestObjNumber = readXref(in, startXref, images, xref);
        String data = readTrailerText(in, startXref);
        Map<String, String> trailer = parseDictionary(data);

        if (trailer.get("prev") != null)
        {
            long prevStartXref = Long.parseLong(trailer.get("prev"));
            TrailerInfo recursion = readTrailerChain(in, prevStartXref, images, xref);
            if (recursion != null){
                prevLargestObjNumber = Math.max(prevLargestObjNumber, recursion.size);
            }
        }

        // Every added image must have had its placeholder found in the sections read so far, or
        // PdfParseException is thrown.
        if (xref.size() != images.size()){
            throw new PdfParseException();
        }
        // At the outermost call this is the newest trailer, whose entries appendImages reuses for
        // the new one.
        return new TrailerInfo(xref, trailer, prevLargestObjNumber);
    }

    /**
     * Collects lines from the one starting with trailer up to, not including, the first line
     * containing startxref, giving parseDictionary the trailer dictionary.
     */
    private String readTrailerText(FileInputStream in, long startXref) throws IOException {
        in.getChannel().position(startXref);
        BufferedReader reader   = new BufferedReader(new FileReader(in.getFD()));
        StringBuilder  data     = new StringBuilder();
        String         line;
        boolean        took     = false;

        while(null != (line = reader.readLine()))
        {
            if(line.startsWith("trailer"))
                took = true;
            else if(line.contains("startxref"))
                break;
            if(took)
                data.append(line).append('\n');
        }

        return data.toString();
    }

    /**
     * Parses the text between the first << and the first >> as /Key value pairs split on /,
     * lowercasing keys and trimming values: /Size 12 /Root 1 0 R maps size to 12 and root to 1 0
     * R. A piece with no whitespace after its key throws PdfParseException.
     */
    private Map<String, String> parseDictionary(String in) throws PdfParseException {
        Map<String, String> out = new HashMap<>();
        int starts = in.indexOf("<<");
        int stops = in.indexOf(">>");

        if (starts < 0 || stops < 0)
            throw new PdfParseException();

        String data = in.substring(starts+2, stops);
        String[] entries = data.split("/");

        for(int i=0; i < entries.length; i++)
        {
            if (entries[i].trim().length() == 0)
                continue;
            int split = indexOfWhitespace(entries[i], 0);
            if(split < 0)
                throw new PdfParseException();

            out.put(entries[i].substring(0, split).trim().toLowerCase(Locale.ENGLISH), entries[i].substring(split).trim());
        }

        return  out;
    }

    /**
     * Returns false if the callback cancels and true otherwise; with no images added the file is
     * not touched and progress reports 1/1. The input stream is closed before the file is opened
     * for appending.
     */
    public Boolean appendImages(String filename, PdfWriter.ProgressListener callback) throws IOException, PdfParseException {
        if(images.size() == 0)
        {
            if (callback != null)
                callback.onProgress(1,1);

            return true;
        }

        // 0. obtain trailer
        File fi = new File(filename);
        TrailerInfo trailer;
        long startXref;
        try (FileInputStream in = new FileInputStream(fi)) {
            startXref = readStartXref(in);

            trailer = readTrailer(in, startXref, images);
        }

        // 1. (create output stream)
        long             end = fi.length();
        // end, the original file length, is the offset of the first appended object and the point
        // the file is cut back to on cancel.
        List<XrefEntry>  toc;
        long xref;
        try (FileOutputStream output =  new FileOutputStream(fi, true)) // true = append
        {
            // 2. write images
            toc = writeImages(output, end, trailer.size, trailer.xref, images, callback);
            // Cancelled: the images already appended are cut off, so the file is left as it was.
            if(toc == null)
            {
                output.getChannel().truncate(end);
                return false; // abort
            }

            // 3. write new xref
            xref = writeXref(output, toc);

            // 3.5. set trailer pointers
            trailer.trailer.put("prev", Long.toString(startXref));
            // /Prev points back at the old xref so readers still reach the earlier sections. /Size
            // is one past the highest object number: with highest 10 and 2 images, the length
            // objects become 11 and 12 and /Size is 13, as toc.size() - images.size() counts those
            // length objects.
            trailer.trailer.put("size", Integer.toString(trailer.size + 1 + (toc.size() - images.size())));

            // 4. write trailer
            writeTrailer(output, trailer.trailer);

            // 5. write startxref & %%EOF
            writeStartXref(output, xref);
        }

        if (callback != null)
            callback.onProgress(images.size() + 1, images.size() + 1);

        return true;
    }

    /**
     * mx maps the unit square to where the image appears on the page. Each placeholder's width is
     * unique, which is how appendImages later tells the images apart, and width 3 is scaled by 1/3
     * so every placeholder covers the unit square before mx.
     */
    public void addImage(Canvas cv, ImageSource imageRes, Matrix mx) {
        int width   = images.size() + 1;
        Bitmap bmp  = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);

        for (int i=0; i < width; i++){
            bmp.setPixel(i, 0, 0xff55aa44);
        }

        // placeholder of width n x 1 pixel, scaled back to one unit before the caller's transform
        Matrix phold = new Matrix();
        phold.postScale(1.0f / width,1.0f);
        phold.postConcat(mx);

        cv.drawBitmap(bmp, phold, PAINT);

        images.put(Integer.toString(width), imageRes);
        bitmaps.add(bmp);
    }

    /**
     * The header written for each image declares DCTDecode, 8 bits per component and DeviceRGB, so
     * writeTo must write JPEG data; the width and height go into the image dictionary.
     */
    public interface ImageSource {
        void writeTo(FileOutputStream out) throws IOException;
        int  getHeight();
        int  getWidth();
    }

    private static class TrailerInfo {
        Map<String, XrefEntry> xref;
        Map<String, String> trailer;
        /**
         * Largest object number across the xref chain, not the trailer's /Size value; new object
         * numbers count up from it.
         */
        int size;

        TrailerInfo(Map<String, XrefEntry> xref, Map<String, String> trailer, int size) {
            this.xref = xref;
            this.trailer  = trailer;
            this.size = size;
        }
    }

    /**
     * One cross-reference entry; readXref also uses one with number -1 and a null type as an end
     * marker.
     */
    private static class XrefEntry    {
        int objectNumber;
        int generation;
        String type;
        long offset;

        public XrefEntry(int objectNumber, int generation, String type, long offset) {
            this.objectNumber   = objectNumber;
            this.generation     = generation;
            this.type           = type;
            this.offset         = offset;
        }
    }

    static class BitmapImage implements PdfWriter.ImageSource
    {
        private final int quality;
        private final Bitmap bitmap;

        public BitmapImage(Bitmap bmp, int quality) {
            this.bitmap = bmp;
            this.quality = quality;
        }

        @Override
        public void writeTo(FileOutputStream out)
        {
            // JPEG output matches the DCTDecode filter in the image header.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }

        @Override
        public int getHeight()
        {
            return bitmap.getHeight();
        }

        @Override
        public int getWidth()
        {
            return bitmap.getWidth();
        }
    }


    public static class FileImage implements PdfWriter.ImageSource
    {
        private final File file;
        private final int quality, width, height;


        /**
         * Decodes only the bounds, so width and height are known without loading pixels; the file
         * is read again when writeTo runs.
         */
        public FileImage(File file, int quality)
        {
            this.file    = file;
            this.quality = quality;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds    = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            width  = options.outWidth;
            height = options.outHeight;
        }


        /**
         * Copies in 1024-byte chunks until read returns -1, then returns true; read or write
         * failures propagate as IOException.
         */
        public static boolean copyStream(InputStream is, OutputStream os) throws IOException
        {
            byte []     buf = new byte[1024];
            int         nr;

            while(true) {
                if(-1 == (nr = is.read(buf)))
                    return true;

                os.write(buf, 0, nr);
            }
        }


        @Override
        public void writeTo(FileOutputStream dest) throws IOException
        {
            // JPEG files are copied byte for byte, as DCTDecode takes JPEG data directly; anything
            // else is decoded and recompressed at quality.
            if(ImageFormat.isJpegFile(file.getAbsolutePath())) {
                try (FileInputStream is = new FileInputStream(file)) {
                    copyStream(is, dest);
                }

                Log.d("FileImageRes", "toJPG: copied image " + file);
            } else {
                Log.d("FileImageRes", "toJPG: processed image " + file);

                BitmapFactory.decodeFile(file.getAbsolutePath(), new BitmapFactory.Options()).
                   compress(Bitmap.CompressFormat.JPEG, quality, dest);
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            if(!(obj instanceof FileImage))
                return false;

            // Equality depends only on the absolute path; quality plays no part.
            return ((FileImage)obj).file.getAbsolutePath().equals(file.getAbsolutePath());
        }


        @Override
        public int getHeight()
        {
            return height;
        }

        @Override
        public int getWidth()
        {
            return width;
        }
    }

    public static class PdfParseException extends Exception
    {

        public PdfParseException()
        {
        }

        public PdfParseException(String message)
        {
            super(message);
        }

    }

    public interface ProgressListener
    {
        // called when either finished or when progress % can change; always [1..1] if no progress is made
        void onProgress(int value, int total);

        /**
         * Polled before each image is written; true makes appendImages cut the file back to its
         * old length and return false.
         */
        boolean isCancelled();
    }
}
