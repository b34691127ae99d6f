/*
 * Arrays.asList over a clone: the list has a fixed size, and later changes to the caller's array
 * do not show in it.
 */
package unnamed;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

public final class IntentListBuilder {
    private IntentListBuilder() {}

    public static List<Intent> of(Intent[] intents) {
        return Arrays.asList(intents.clone());
    }
}
