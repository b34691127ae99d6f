/*
 * A Function with two shared instances: mode 0 renders a map entry with a String key as "key :
 * value", and any other mode returns a WorkItem's runtime simple class name.
 */
package unnamed;

import java.util.Arrays;
import java.util.Map;

public final class MapEntryStringifier extends BaseKind implements Function {
    /**
     * Both shared instances pass kind 1 to BaseKind and differ only in mode.
     */
    public static final MapEntryStringifier entryFormatter = new MapEntryStringifier(1, 0);
    public static final MapEntryStringifier classNameFormatter = new MapEntryStringifier(1, 1);
    public final int mode;

    public MapEntryStringifier(int kind, int mode) {
        super(kind);
        this.mode = mode;
    }

    @Override
    public final Object apply(Object argument) {
        switch (mode) {
            case 0: {
                Map.Entry entry = (Map.Entry)argument;
                // Forces a NullPointerException on a null entry before any formatting.
                entry.getClass();
                String key = (String)entry.getKey();
                Object value = entry.getValue();
                StringBuilder sb = new StringBuilder();
                sb = sb.append(key).append(" : ");
                // Object arrays are expanded so their elements print, e.g. key "k" with {"a","b"}
                // gives "k : [a, b]" instead of an array identity string.
                if (value instanceof Object[])
                {
                    value = Arrays.toString((Object[])value);
                }
                return sb.append(value).toString();
            }
            default: {
                WorkItem workItem = (WorkItem)argument;
                return workItem.getClass().getSimpleName();
            }
        }
    }
}
