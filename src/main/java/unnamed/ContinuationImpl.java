/*
 * Holds the saved locals and resume label of a suspended collect call; resuming stores the result,
 * sets the label's sign bit and re-enters DatabaseUtil.collect with this frame.
 */
package unnamed;

public final class ContinuationImpl extends BaseContinuation {
    public Collector savedCollector;
    public ExecutionContext savedBuilder;
    public Deferred savedJob;
    public boolean skipNull;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DatabaseUtil.collect(null, null, false, this);
    }

    public ContinuationImpl(ContinuationContext continuationContext) {
        super(continuationContext);
    }
}
