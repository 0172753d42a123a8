/*
 * Holds one drawing command decoded from a loosely typed map as a flat record. Its nullable fields
 * cover every operation kind, each kind reads only the fields it needs, and keys missing from the
 * map stay null. fromMaps converts a list in order, and PdfOperationRenderer consumes the results
 * through applyOperation.
 */
package pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PdfOperation {
  /**
   * Decides which other fields are read: drawLine uses x0, y0, x1 and y1, while drawText needs
   * text, textSize and bold to be non-null.
   */
  public PdfOperationType operation;
  public String color;
  public Float strokeWidth;
  public Float sx;
  public Float sy;
  public Float dx;
  public Float dy;
  public String imageName;
  public Float x0;
  public Float y0;
  public Float x1;
  public Float y1;
  public Float width;
  public Float height;
  public String text;
  public Float textSize;
  public String font;
  public Boolean bold;
  public Boolean rightAlign;

  public PdfOperation(
      PdfOperationType operation, String color, Float strokeWidth, Float sx, Float sy, Float dx, Float dy, String imageName,
      Float x0, Float y0, Float x1, Float y1, Float width, Float height, String text, Float textSize, String font, Boolean bold, Boolean rightAlign
  ) {
    this.operation = operation;
    this.color = color;
    this.strokeWidth = strokeWidth;
    this.sx = sx;
    this.sy = sy;
    this.dx = dx;
    this.dy = dy;
    this.imageName = imageName;
    this.x0 = x0;
    this.y0 = y0;
    this.x1 = x1;
    this.y1 = y1;
    this.width = width;
    this.height = height;
    this.text = text;
    this.textSize = textSize;
    this.font = font;
    this.bold = bold;
    this.rightAlign = rightAlign;
  }

  static public List<PdfOperation> fromMaps(List<Map> maps) {
    List<PdfOperation> ops = new ArrayList<>();

    // An empty list yields an empty result; one bad map aborts the whole conversion with the
    // exception from fromMap.
    for (Map map : maps) {
      ops.add(fromMap(map));
    }

    return ops;
  }

  static public PdfOperation fromMap(Map map) {
    // The enum constant is looked up by exact name from the "name" entry: an unknown name throws
    // IllegalArgumentException and a missing one throws NullPointerException. Numeric entries must
    // be boxed Double and are narrowed to float, so an Integer value fails the cast with
    // ClassCastException. Strings and booleans are cast as they are.
    return new PdfOperation(
        PdfOperationType.valueOf((String)map.get("name")),
        map.get("color") == null ? null : (String) map.get("color"),
        map.get("strokeWidth") == null ? null : ((Double)map.get("strokeWidth")).floatValue(),
        map.get("sx") == null ? null : ((Double)map.get("sx")).floatValue(),
        map.get("sy") == null ? null : ((Double)map.get("sy")).floatValue(),
        map.get("dx") == null ? null : ((Double)map.get("dx")).floatValue(),
        map.get("dy") == null ? null : ((Double)map.get("dy")).floatValue(),
        map.get("imageName") == null ? null : (String) map.get("imageName"),
        map.get("x0") == null ? null : ((Double)map.get("x0")).floatValue(),
        map.get("y0") == null ? null : ((Double)map.get("y0")).floatValue(),
        map.get("x1") == null ? null : ((Double)map.get("x1")).floatValue(),
        map.get("y1") == null ? null : ((Double)map.get("y1")).floatValue(),
        map.get("width") == null ? null : ((Double)map.get("width")).floatValue(),
        map.get("height") == null ? null : ((Double)map.get("height")).floatValue(),
        map.get("text") == null ? null : (String) map.get("text"),
        map.get("textSize") == null ? null : ((Double)map.get("textSize")).floatValue(),
        map.get("font") == null ? null : (String) map.get("font"),
        map.get("bold") == null ? null : (Boolean)map.get("bold"),
        map.get("rightAlign") == null ? null : (Boolean)map.get("rightAlign")
    );
  }

  @Override
  public String toString() {
    // Strings are quoted, and null fields print as null.
    final StringBuffer sb = new StringBuffer("PDFOperation{");
    sb.append("name=").append(operation);
    sb.append(", color='").append(color).append('\'');
    sb.append(", strokeWidth=").append(strokeWidth);
    sb.append(", sx=").append(sx);
    sb.append(", sy=").append(sy);
    sb.append(", dx=").append(dx);
    sb.append(", dy=").append(dy);
    sb.append(", imageName='").append(imageName).append('\'');
    sb.append(", x0=").append(x0);
    sb.append(", y0=").append(y0);
    sb.append(", x1=").append(x1);
    sb.append(", y1=").append(y1);
    sb.append(", width=").append(width);
    sb.append(", height=").append(height);
    sb.append(", text='").append(text).append('\'');
    sb.append(", textSize=").append(textSize);
    sb.append(", font='").append(font).append('\'');
    sb.append(", bold=").append(bold);
    sb.append(", rightAlign=").append(rightAlign);
    sb.append('}');
    return sb.toString();
  }
}
