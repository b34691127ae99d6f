/*
 * Abstract base holding an int kind that is fixed at construction.
 */
package unnamed;

public abstract class BaseKind {
    public final int kind;

    public BaseKind(int kind) {
        this.kind = kind;
    }
}
