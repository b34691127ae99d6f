/*
 * A single-method function from one Object to another, with no constraints on either.
 */
package unnamed;

public interface Function {
    Object apply(Object argument);
}
