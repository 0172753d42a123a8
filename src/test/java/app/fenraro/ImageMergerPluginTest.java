/*
 * Drives ImageMergerPlugin through its messenger: each test writes fixtures with TestImages.image
 * into a TemporaryFolder, calls methods through ImageMergerExample.call, and checks the Reply text
 * or value, or decodes the files written. The binding goes to d before every test; only
 * pluginAnswersOnlyItsMethodsWhileAttached also passes it to h.
 */
package app.fenraro;

import static app.TestImages.assertNear;
import static app.TestImages.image;
import static org.junit.Assert.assertEquals;

import B1.k_2;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import w1.a_2;

@RunWith(RobolectricTestRunner.class)
public class ImageMergerPluginTest {
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for every test, so each test starts with its own messenger,
     * binding and plug-in.
     */
    private final k_2.b_2 messenger = new k_2.b_2();
    private final a_2.b_2 binding = new a_2.b_2(messenger);
    private final ImageMergerPlugin plugin = new ImageMergerPlugin();

    @Before
    public void attach() {
        plugin.d(binding);
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException and a
     * non-String key ClassCastException.
     */
    private ImageMergerExample.Reply call(String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return ImageMergerExample.call(messenger, method, args);
    }

    private String output(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    @Test
    public void imagePropertiesGiveSizeAndOrientation() throws Exception {
        String png = image(folder.getRoot(), "a.png", 30, 20, RED, RED, 0);
        String jpeg = image(folder.getRoot(), "b.jpg", 40, 10, RED, RED, 6);

        assertEquals(Map.of("width", 30, "height", 20, "orientation", 0), call("getImageProperties", "path", png).value);
        // The JPEG tagged 6 reports its stored 40 by 10 size, unswapped, with the tag as
        // orientation; the PNG reports 0.
        assertEquals(Map.of("width", 40, "height", 10, "orientation", 6), call("getImageProperties", "path", jpeg).value);
        // A missing input answers with code FileNotFound and its path as the message.
        assertEquals("error FileNotFound: " + output("none.png"), call("getImageProperties", "path", output("none.png")).text);
    }

    @Test
    public void mergeDrawsTopOverBottomAtTheGivenSize() throws Exception {
        String bottom = image(folder.getRoot(), "bottom.png", 40, 20, RED, RED, 0);
        String top = image(folder.getRoot(), "top.jpg", 20, 10, BLUE, BLUE, 0);

        assertEquals("success: null", call("mergeImages", "bottomImagePath", bottom, "topImagePath", top, "outputPath", output("m.jpg")).text);
        Bitmap merged = BitmapFactory.decodeFile(output("m.jpg"));
        assertEquals(40, merged.getWidth());
        // With no size given the output keeps the bottom's 40 width; the 20 by 10 top covers (5,5)
        // but not (35,15).
        assertNear(BLUE, merged.getPixel(5, 5));
        assertNear(RED, merged.getPixel(35, 15));

        call("mergeImages", "bottomImagePath", bottom, "topImagePath", top, "outputPath", output("s.jpg"), "width", 60, "height", 30, "quality", 90);
        Bitmap stretched = BitmapFactory.decodeFile(output("s.jpg"));
        assertEquals(60, stretched.getWidth());
        assertEquals(30, stretched.getHeight());
        // At 60 by 30 even the far corner (55,25) is blue, so the top image is scaled with the
        // output rather than kept at 20 by 10.
        assertNear(BLUE, stretched.getPixel(55, 25));
    }

    @Test
    public void mergeTurnsJpegUpright() throws Exception {
        String turned = image(folder.getRoot(), "turned.jpg", 40, 20, RED, GREEN, 6);

        call("mergeImages", "bottomImagePath", turned, "outputPath", output("u.jpg"));
        Bitmap upright = BitmapFactory.decodeFile(output("u.jpg"));
        // Orientation 6 turns the stored 40 by 20 into 20 by 40, moving the red left half to the
        // top and the green to the bottom.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        assertNear(RED, upright.getPixel(10, 5));
        assertNear(GREEN, upright.getPixel(10, 35));
    }

    @Test
    public void errorsAreReplied() throws Exception {
        String bottom = image(folder.getRoot(), "bottom.png", 4, 4, RED, RED, 0);

        // An output in a missing directory also fails as FileNotFound; only the text before the
        // first colon is compared.
        assertEquals("error FileNotFound", call("mergeImages", "bottomImagePath", bottom, "outputPath", output("no/m.jpg")).text.split(":")[0]);
        assertEquals("error FileNotFound: " + output("none.png"), call("mergeImages", "bottomImagePath", output("none.png"), "outputPath", output("m.jpg")).text);
        assertEquals("error FileNotFound: " + output("none.jpg"), call("mergeImages", "bottomImagePath", bottom, "topImagePath", output("none.jpg"), "outputPath", output("m.jpg")).text);
    }

    @Test
    public void pluginAnswersOnlyItsMethodsWhileAttached() {
        // An unknown method gets not implemented, even while attached.
        assertEquals("not implemented", call("rotate").text);
        plugin.h(binding);
        assertEquals("not implemented", call("getImageProperties", "path", output("none.png")).text);
    }

    @Test
    public void sampleSizeAndExtensionRules() {
        // 4000 by 3000 samples by 2 for a 1000 target and by 4 for 500; a source no larger than
        // the target, or a size of -1, keeps 1.
        assertEquals(2, ImageMergerPlugin.calculateInSampleSize(4000, 3000, 1000, 1000));
        assertEquals(4, ImageMergerPlugin.calculateInSampleSize(4000, 3000, 500, 500));
        assertEquals(1, ImageMergerPlugin.calculateInSampleSize(800, 600, 1000, 1000));
        assertEquals(1, ImageMergerPlugin.calculateInSampleSize(-1, -1, 1000, 1000));

        // The extension comes from the last dot in the file name only: c.tar.gz gives gz, while
        // /a.b/c, whose dot is in a directory, falls back to the default like null.
        assertEquals("gz", ImageMergerPlugin.getFileExtension("/a.b/c.tar.gz", "png"));
        assertEquals("png", ImageMergerPlugin.getFileExtension("/a.b/c", "png"));
        assertEquals("png", ImageMergerPlugin.getFileExtension(null, "png"));
    }
}
