/*
 * Null-safe equality of two ComponentNames: two nulls are equal, and a null never equals a
 * non-null.
 */
package unnamed;

import android.content.ComponentName;

import java.util.Objects;

public final class ComponentNames {
    private ComponentNames() {}

    public static boolean isSameComponent(ComponentName a, ComponentName b) {
        return Objects.equals(a, b);
    }
}
