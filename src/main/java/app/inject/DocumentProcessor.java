/*
 * Declares turning a Request into a Job and transforming a Document.
 */
package app.inject;

import model.Document;

public interface DocumentProcessor {

    Job prepare(Request request);

    Document process(Document document);
}
