/*
 * Static helpers: wrappers that build or wrap Intent lists, and collect, a hand-written state
 * machine that awaits a job's value and passes it to a Collector. collect's frame saves its
 * arguments, so a resumed call reads them from the frame rather than from its parameters.
 */
package unnamed;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

public final class DatabaseUtil {
    private DatabaseUtil() {}

    public static List<Intent> singletonList(Intent intent) {
        // Returns an immutable list holding just this intent.
        return Collections.singletonList(intent);
    }

    public static IntentList newIntentList() {
        return new IntentList();
    }

    public static List<Intent> toList(IntentList intents) {
        // Returns a read-only view, so later changes to intents still show through it.
        return Collections.unmodifiableList(intents);
    }

    /**
     * Starts the builder's job, waits for its value and emits it to the collector; a null value is
     * skipped when skipNull is set. Returns the collector's result, or SUSPENDED while waiting. A
     * frame whose label has the sign bit set is this function's own, resumed: the bit is cleared
     * and it goes on from that label with what the frame saved.
     */
    public static Object collect(Collector collector, ExecutionContext builder, boolean skipNull, ContinuationContext completion) {
        ContinuationImpl frame;
        // Only a ContinuationImpl can be this function's own frame; any other completion is
        // wrapped in a new frame.
        if (completion instanceof ContinuationImpl && (((ContinuationImpl) completion).label & Integer.MIN_VALUE) != 0) {
            frame = (ContinuationImpl) completion;
            frame.label &= Integer.MAX_VALUE;
        } else {
            frame = new ContinuationImpl(completion);
        }
        Object result = frame.result;
        switch (frame.label) {
            case 0:
                frame.savedCollector = collector;
                frame.savedBuilder = builder;
                frame.skipNull = skipNull;
                // The job is started only on first entry; a resumed frame reuses the saved job and
                // never starts it again.
                frame.savedJob = builder.start();
                // The label is set before runWith so that a later resume re-enters at case 1 with
                // the job's value.
                frame.label = 1;
                result = frame.savedJob.runWith(frame);
                if (result == BaseContinuation.SUSPENDED) {
                    return result;
                }
                // falls through with the value
            case 1:
                // With skipNull set, a null value ends the call with null and nothing is emitted.
                if (result == null && frame.skipNull) {
                    return null;
                }
                // Set to 2 before emit, so a suspended emit resumes straight into returning its
                // result.
                frame.label = 2;
                result = frame.savedCollector.emit(result, frame);
                if (result == BaseContinuation.SUSPENDED) {
                    return result;
                }
                // falls through with the collector's result
            case 2:
                return result;
            default:
                // Any other label means the frame holds a state this function never sets.
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
