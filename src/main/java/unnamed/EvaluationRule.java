/*
 * Marker interface with no methods; NotificationFilter.getRule returns this type.
 */
package unnamed;

public interface EvaluationRule {
}
