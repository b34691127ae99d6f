package unnamed;

import java.util.Arrays;
import java.util.regex.Pattern;

public final class StringUtil {
    private StringUtil() {}

    public static Iterable<String> split(String value, String separator) {
        return Arrays.asList(value.split(Pattern.quote(separator), -1));
    }
}
