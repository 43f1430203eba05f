package performance;

public interface TPerformanceMarkInterface
{
}
