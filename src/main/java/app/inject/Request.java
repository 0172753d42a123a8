package app.inject;

/**
 * What a caller asks a DocumentProcessor to prepare.
 */
public class Request {
}
