/*
 * Frames chain through completion: a finished inner frame resumes the outer one, and so on until a
 * frame with a null completion ends the chain. SUSPENDED is one shared object compared by
 * identity, so no real result can be taken for it.
 */
package unnamed;

/**
 * A resumable frame: resuming it runs invokeSuspend, and a result that is not SUSPENDED is handed
 * on to the completion.
 */
public abstract class BaseContinuation implements ContinuationContext {
    public static final Object SUSPENDED = new Object();
    public final ContinuationContext completion;

    public BaseContinuation(ContinuationContext completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public final void resumeWith(Object result) {
        Object outcome = invokeSuspend(result);
        if (outcome != SUSPENDED && completion != null) {
            completion.resumeWith(outcome);
        }
    }
}
