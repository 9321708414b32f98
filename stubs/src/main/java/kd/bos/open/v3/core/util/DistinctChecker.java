// Stand-in for the platform: the checker passed to counts and queries (records come back once each here).
package kd.bos.open.v3.core.util;

public class DistinctChecker {
    public static final DistinctChecker INSTANCE = new DistinctChecker();
}
