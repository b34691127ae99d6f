/*
 * A named ArrayList of Intents, which DatabaseUtil creates and wraps as a mutable list type.
 */
package unnamed;

import android.content.Intent;

import java.util.ArrayList;

public final class IntentList extends ArrayList<Intent> {
}
