/*
 * Empty abstract base through which subclasses implement WorkItem; it adds no state or behavior.
 */
package unnamed;

public abstract class AbstractTask implements WorkItem {
}
