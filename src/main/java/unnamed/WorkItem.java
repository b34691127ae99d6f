package unnamed;

public interface WorkItem {
}
