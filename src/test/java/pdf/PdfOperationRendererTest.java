/*
 * Renders lists of operation maps to PDF files in a TemporaryFolder and searches the output, read
 * as ISO-8859-1, for exact content-stream text: drawing and state operators on two pages,
 * operations the renderer refuses, images placed upright both from files and through a renderer
 * built with (false, true), and the array measureTextHeights returns.
 */
package pdf;

import static app.TestImages.image;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfOperationRendererTest {
  private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;
  /**
   * A 200 by 100 page; numbers are Double because fromMap rejects an Integer, as
   * refusesWhatItCannotDraw shows.
   */
  private static final Map<String, Object> PAGE = Map.of("name", "newPage", "width", 200.0, "height", 100.0);

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private String render(List<Map> maps) throws Exception {
    File pdf = new File(folder.getRoot(), "out/doc.pdf");
    PdfOperationRenderer.render(pdf.getPath(), PdfOperation.fromMaps(maps));
    return new String(Files.readAllBytes(pdf.toPath()), ISO_8859_1);
  }

  @Test
  public void rendersPagesOfDrawingOperations() throws Exception {
    String pdf = render(List.of(
        PAGE,
        Map.of("name", "setColor", "color", "FF0000FF"),
        Map.of("name", "setStrokeWidth", "strokeWidth", 2.0),
        Map.of("name", "drawLine", "x0", 0.0, "y0", 0.0, "x1", 10.0, "y1", 10.0),
        Map.of("name", "drawRect", "x0", 10.0, "y0", 10.0, "width", 20.0, "height", 5.0),
        Map.of("name", "save"),
        Map.of("name", "translate", "dx", 5.0, "dy", 6.0),
        Map.of("name", "scale", "sx", 2.0, "sy", 3.0),
        Map.of("name", "fillRect", "x0", 1.0, "y0", 1.0, "width", 2.0, "height", 2.0),
        Map.of("name", "restore"),
        Map.of("name", "drawText", "text", "Total", "x0", 0.0, "y0", 50.0, "width", 100.0, "textSize", 12.0, "bold", true, "rightAlign", true),
        PAGE,
        Map.of("name", "fill"),
        Map.of("name", "drawText", "text", "Two", "x0", 0.0, "y0", 0.0, "textSize", 12.0, "bold", false)));

    // Element 0 is the width of Total; right alignment in the 100-wide box starts the text at 100
    // minus it, and the cast keeps the integer part that leads the printed number, so width 33.4
    // gives 66.
    double width = PdfOperationRenderer.measureTextHeights(List.of("Total"), null, 12f, true)[0];
    assertTrue(pdf.contains("/Count 2"));
    // setColor sets fill (rg) and stroke (RG) alike, and the paint state is written before each
    // shape.
    assertTrue(pdf.contains("0 0 1 rg 0 0 1 RG 2 w \n0 0 m 10 10 l S"));
    assertTrue(pdf.contains("10 10 20 5 re S"));
    // save and restore become q and Q, translate and scale each a cm in call order, and fillRect
    // fills with f.
    assertTrue(pdf.contains("q \n1 0 0 1 5 6 cm \n2 0 0 3 0 0 cm \n0 0 1 rg 0 0 1 RG 2 w \n1 1 2 2 re f \nQ"));
    assertTrue(pdf.contains("/F2 12 Tf 1 0 0 -1 " + (int) (100 - width)));
    assertTrue(pdf.contains("(Total) Tj"));
    // fill on the second page paints its whole 200 by 100 area.
    assertTrue(pdf.contains("0 0 200 100 re f"));
    // Bold text uses /F2 and regular /F1; the 1 0 0 -1 text matrix flips y.
    assertTrue(pdf.contains("/F1 12 Tf 1 0 0 -1 0 "));
  }

  @Test
  public void refusesWhatItCannotDraw() {
    PdfOperation layout = PdfOperation.fromMap(Map.of("name", "drawTextLayout"));
    assertThrows(UnsupportedOperationException.class, () -> new PdfOperationRenderer().applyOperation(layout));
    assertThrows(IllegalArgumentException.class, () -> PdfOperation.fromMap(Map.of("name", "drawCircle")));
    assertThrows(ClassCastException.class, () -> PdfOperation.fromMap(Map.of("name", "scale", "sx", 2)));
    // Rendering to a bare relative name fails with IOException even with no operations.
    assertThrows(IOException.class, () -> PdfOperationRenderer.render("doc.pdf", List.of()));
  }

  @Test
  public void embedsImagesUprightAtTheirPlace() throws Exception {
    String photo = image(folder.getRoot(), "photo.jpg", 40, 20, RED, GREEN, 6);
    String logo = image(folder.getRoot(), "logo.png", 10, 10, BLUE, BLUE, 0);

    String pdf = render(List.of(
        PAGE,
        Map.of("name", "drawImage", "imageName", photo, "x0", 10.0, "y0", 20.0),
        Map.of("name", "drawImage", "imageName", logo, "x0", 100.0, "y0", 20.0)));

    // The JPEG file is copied as is and the PNG re-encoded, each over its placeholder.
    assertTrue(pdf.contains(new String(Files.readAllBytes(Paths.get(photo)), ISO_8859_1)));
    // Three pieces mean exactly two DCTDecode streams.
    assertEquals(3, pdf.split("<< /Filter /DCTDecode", -1).length);
    // The photo, stored 40 wide and 20 high with orientation 6, stands 20 wide and 40 high at 10, 20.
    assertTrue(pdf.contains("0 40 20 0 10 20 cm"));
    // The logo matrix scales y by -10 and shifts by the height, 20 + 10 = 30, so the flipped image
    // still covers y 20 to 30.
    assertTrue(pdf.contains("10 0 0 -10 100 30 cm"));
  }

  @Test
  public void withoutRasterizingDrawsTheDecodedImageUpright() throws Exception {
    String photo = image(folder.getRoot(), "photo.jpg", 40, 20, RED, GREEN, 6);
    PdfOperationRenderer renderer = new PdfOperationRenderer(false, true);
    renderer.applyOperation(PdfOperation.fromMap(PAGE));
    renderer.applyOperation(PdfOperation.fromMap(Map.of("name", "drawImage", "imageName", photo, "x0", 10.0, "y0", 20.0)));
    File pdf = new File(folder.getRoot(), "doc.pdf");
    renderer.writeFile(pdf.getPath());

    String text = new String(Files.readAllBytes(pdf.toPath()), ISO_8859_1);
    // Here the photo is stored already turned, 20 wide and 40 high.
    assertTrue(text.contains("/Width 20 /Height 40"));
    // The same flip as the logo: y offset 20 + 40 = 60.
    assertTrue(text.contains("20 0 0 -40 10 60 cm"));
  }

  @Test
  public void measuresTextWidthsThenLineHeight() {
    double[] regular = PdfOperationRenderer.measureTextHeights(List.of("", "Total", "Total due"), null, 12f, false);

    // Three texts give four values: widths in order, 0 for the empty one, then a line height
    // between 12 and 24 at size 12.
    assertEquals(4, regular.length);
    assertEquals(0, regular[0], 0);
    assertTrue(regular[1] > 0 && regular[2] > regular[1]);
    assertTrue(regular[3] > 12 && regular[3] < 24);
  }
}
