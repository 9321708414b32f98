package kd.bos.isc.service.job;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import kd.bos.isc.util.dt.D;
import kd.bos.stub.Host;

/** Reads the iscb job tables, and waits on them, for the job tests. */
public final class JobRows {

	public static List<Object[]> rows(String sql, Object... params) {
		return Host.call(cn -> Host.query(cn, sql, Arrays.asList(params)));
	}

	/** A column of a job's row; null when there is no row. */
	public static Object col(long jobId, String column) {
		List<Object[]> r = rows("SELECT " + column + " FROM t_iscb_job_inst WHERE fid=?", jobId);
		return r.isEmpty() ? null : r.get(0)[0];
	}

	public static String state(long jobId) {
		return (String) col(jobId, "fstate");
	}

	public static void until(BooleanSupplier done, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			D.sleep(20);
		}
	}

	/** Waits until the job is in that state; a null state waits until its row is gone. */
	public static void await(long jobId, String state, int seconds) {
		until(() -> Objects.equals(state, state(jobId)), seconds);
	}
}
