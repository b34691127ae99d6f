/*
 * The callback that collect hands its value to, together with the frame, so an emit that suspends
 * can resume it later.
 */
package unnamed;

/**
 * Receives each collected value; returns SUSPENDED when it resumes the frame later.
 */
public interface Collector {
    Object emit(Object value, BaseContinuation frame);
}
