package kd.bos.isc.service.job;

/**
 * Lifecycle states of a job, each reporting whether it is final and whether it is still waiting.
 * CREATED, WAITING and READY are waiting. RUNNING is neither. FAILED, COMPLETE and TERMINATED are
 * final. No state is both final and waiting.
 */
public enum JobState {

	CREATED {
		@Override
		public boolean isFinal() {
			return false;
		}

		@Override
		public boolean isWaiting() {
			return true;
		}
	},
	WAITING {
		@Override
		public boolean isFinal() {
			return false;
		}

		@Override
		public boolean isWaiting() {
			return true;
		}
	},
	READY {
		@Override
		public boolean isFinal() {
			return false;
		}

		@Override
		public boolean isWaiting() {
			return true;
		}
	},
	RUNNING {
		@Override
		public boolean isFinal() {
			return false;
		}

		@Override
		public boolean isWaiting() {
			return false;
		}
	},
	FAILED {
		@Override
		public boolean isFinal() {
			return true;
		}

		@Override
		public boolean isWaiting() {
			return false;
		}
	},
	COMPLETE {
		@Override
		public boolean isFinal() {
			return true;
		}

		@Override
		public boolean isWaiting() {
			return false;
		}
	},
	TERMINATED {
		@Override
		public boolean isFinal() {
			return true;
		}

		@Override
		public boolean isWaiting() {
			return false;
		}
	};

	abstract public boolean isFinal();

	abstract public boolean isWaiting();

}
