/*
 * Supplies the Deferred that DatabaseUtil.collect starts once and then awaits.
 */
package unnamed;

/**
 * Starts the job whose value collect waits for.
 */
public interface ExecutionContext {
    Deferred start();
}
