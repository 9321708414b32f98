/*
 * Submits one job that is also its own factory, scheduled an hour ahead so it stays CREATED and
 * never runs, then reads its row back through OrmUtil and the ORM. The 200-character parameter and
 * a 201-character stack trace check that long texts are read back as strings from the tag columns.
 */
package kd.bos.isc.service.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.service.task.TaskManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

public class JobRowTest {
	static final String BIZ = "iscb";
	/**
	 * Zero-padded to width 200: 199 zeros followed by 7.
	 */
	static final String PARAM = String.format("%0200d", 7);

	static class NoJob extends Job implements JobFactory {
		NoJob() {
			super(BIZ, "row", 77, BIZ, 0, 0);
		}

		public String getParam() {
			return PARAM;
		}

		public JobFactory getFactory() {
			return this;
		}

		public void run() {
		}

		public String getType() {
			return "t3_row";
		}

		public String getOwnerEntity() {
			return null;
		}

		/**
		 * Returns null; with the start an hour away this test never has the job restored.
		 */
		public Job restore(String biz, long id, String title, long ownerId, String app, int priority, long mutex, String param) {
			return null;
		}
	}

	@Test
	public void submittedRowIsReadBackBySqlAndLongTextsAsStrings() {
		Host.boot();
		TaskManager.start(BIZ, 20, 1000);
		NoJob job = new NoJob();
		// 3600000 ms is one hour ahead.
		JobManager.start(BIZ, new JobFactory[]{job}).submit(job, new Timestamp(System.currentTimeMillis() + 3600000));
		assertEquals("CREATED", OrmUtil.load(BIZ, job.getId()).get("fstate"));
		JobInfo info = OrmUtil.getJobsWithOwnerId(BIZ, 77).get(0);
		assertEquals(job.getId(), info.getId());
		assertEquals(job, info.getFactory());

		// Appending "!" makes 201 characters.
		OrmUtil.saveStackTrace(job, PARAM + "!");
		assertEquals(PARAM + "!", OrmUtil.loadStackTrace(BIZ, job.getId()));
		DynamicObject row = BusinessDataServiceHelper.loadSingle(job.getId(), "iscb_job_inst");
		assertEquals(PARAM, row.get("param_tag"));
		assertEquals(PARAM + "!", row.get("remark_tag"));
	}
}
