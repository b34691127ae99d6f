/*
 * A notification filter that carries only an enabled flag and no rule; toString shows the flag as
 * Active or New.
 */
package unnamed;

public final class EmptyState implements NotificationFilter {
    public final boolean value;

    @Override
    public final boolean isEnabled() {
        return this.value;
    }

    @Override
    public final EvaluationRule getRule() {
        // No rule is attached, so callers always get null.
        return null;
    }

    @Override
    public final String toString() {
        return "Empty{" + (this.value ? "Active" : "New") + '}';
    }

    public EmptyState(boolean active) {
        this.value = active;
    }
}
