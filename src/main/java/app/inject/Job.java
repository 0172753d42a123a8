package app.inject;

/**
 * The work that DocumentProcessor.prepare makes from a Request.
 */
public class Job {
}
