/*
 * Turns a JSON array of operation objects into maps for PdfOperation.fromMaps, renders them to
 * -Dout, and prints two measurements per drawText operation. The file is read whole as UTF-8.
 */
package pdf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Renders the operations of a JSON file (-Dops, an array of objects; numbers are taken as Double,
 * as PdfOperation.fromMaps expects) into a PDF (-Dout), then prints measureTextHeights for the text
 * of each drawText operation. Not run by mvn test; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfExample {
  @Test
  public void run() throws Exception {
    JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("ops"))), StandardCharsets.UTF_8));
    // Raw Map to match the list type fromMaps takes.
    List<Map> maps = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject json = array.getJSONObject(i);
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = json.get(key);
        // org.json returns 12 as an Integer, and fromMap throws ClassCastException for an Integer
        // where it wants a Double, so every number is widened here.
        map.put(key, value instanceof Number ? ((Number) value).doubleValue() : value);
      }
      maps.add(map);
    }
    List<PdfOperation> ops = PdfOperation.fromMaps(maps);
    PdfOperationRenderer.render(System.getProperty("out"), ops);

    for (PdfOperation op : ops) {
      if (op.operation == PdfOperationType.drawText) {
        // One text gives two values, its width then the line height, since measureTextHeights adds
        // one entry after the widths.
        double[] heights = PdfOperationRenderer.measureTextHeights(Collections.singletonList(op.text), op.font, op.textSize, op.bold);
        System.out.println(op.text + ": " + Arrays.toString(heights));
      }
    }
  }
}
