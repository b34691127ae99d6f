package unnamed;

import java.util.Map;

public final class ValueHolder extends ResultEntry {
    public Map value;
}
