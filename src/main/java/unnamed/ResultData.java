package unnamed;

public final class ResultData {
    public Object results;
}
