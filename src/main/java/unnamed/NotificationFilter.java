/*
 * Pairs an enabled flag with the EvaluationRule it carries.
 */
package unnamed;

public interface NotificationFilter {
    boolean isEnabled();
    EvaluationRule getRule();
}
