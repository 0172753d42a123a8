/*
 * Operation kinds; fromMap matches these names exactly against the map's name entry.
 */
package pdf;

public enum PdfOperationType {
  setColor, setStrokeWidth,
  drawImage,
  drawLine, drawRect, drawText, drawTextLayout,
  fill, fillRect,
  restore, save,
  scale, translate,
  newPage;
}
