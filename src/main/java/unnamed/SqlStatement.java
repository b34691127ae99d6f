package unnamed;

/**
 * A query and its arguments, bound by 1-based index.
 */
public final class SqlStatement {
    public final String sql;
    public String[] args;

    private SqlStatement(String sql, int argCount) {
        this.sql = sql;
        this.args = new String[argCount];
    }

    public static SqlStatement acquire(String sql, int argCount) {
        return new SqlStatement(sql, argCount);
    }

    public void bindString(String value, int index) {
        args[index - 1] = value;
    }

    public void release() {
        args = new String[args.length];
    }
}
