package model;

/**
 * A document that a DocumentProcessor maps to another.
 */
public class Document {
}
