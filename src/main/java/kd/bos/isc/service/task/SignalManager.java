/*
 * Tracks which task ids are running on the current thread and lets any node cancel them
 * cooperatively. sendCancelSignal stores a cancel marker in a local bounded cache and broadcasts
 * it to all nodes, this one included. Running code calls checkCancelSignal, which throws
 * TaskCancelException when any task registered on its thread has a marker. registerTask clears a
 * stale marker and adds the id to the thread's ordered set. unregisterTask removes the id from
 * that set and broadcasts removal of any marker. Sub-task threads copy the parent's ids with
 * registerOnSubTaskBegin, so cancelling the root also stops them.
 */
package kd.bos.isc.service.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.data.LocalCache;
import kd.bos.isc.util.except.TaskCancelException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;

public class SignalManager {
	
	/**
	 * Insertion order matters here, because rootTask returns the first id registered on the
	 * thread.
	 */
	private static final ThreadLocal<LinkedHashSet<String>> tasks = new ThreadLocal<>();
	
	private static final LocalCache<String, Signal> signalCache = new LocalCache<>(128);
	
	public static void checkCancelSignal() throws TaskCancelException {
	    // Fast path: when the local cache holds no signals at all, the thread-local set is never
	    // read.
	    if (signalCache.isEmpty()) {
	        return;
	    }
	    Set<String> set = tasks.get();
        if (set != null) {
            for (String taskId : set) {
                checkCancelSignal(taskId);
            }
        }
	}

	private static void checkCancelSignal(String taskId) {
        Signal signal;
        try {
            signal = signalCache.get(taskId);
        } catch(Throwable e) {
            log.warn(e);
            return;
        }
		if(signal != null && Signal.CANCEL.equals(signal.signal)) {
			throw new TaskCancelException(String.format(ResManager.loadKDString("根据“%s”的撤销请求，当前任务已终止。",
					"SignalManager_2", "bos-isc-service"), signal.userName));
		}
	}
	
	public static void sendCancelSignal(String taskId) {
		String name = RequestContext.get().getUserName();
		putCancelSignal(taskId, name);
		BroadcastService.broadcastMessageContainSelf(SignalManager.class.getName(), "innerSaveCancelSignal", new Object[] { taskId, name });
	}

	public static void innerSaveCancelSignal(String taskId, String name) {
		putCancelSignal(taskId, name);
	}
	
	private static void removeSignal(String taskId) {
	    try {
	        // Broadcasts only when a marker was actually present locally, which avoids cluster
	        // traffic in the usual case where no cancel was sent.
	        if (signalCache.remove(taskId) != null) {
	            BroadcastService.broadcastMessageContainSelf(SignalManager.class.getName(), "innerRemoveSignal", new Object[] { taskId });
	        }
	    } catch(Throwable e) {
	        log.warn(e);
	    }
	}

	public static void innerRemoveSignal(String taskId) {
		signalCache.remove(taskId);
	}

	private static void putCancelSignal(String taskId, String name) {
		signalCache.put(taskId, new Signal(name, Signal.CANCEL));
	}

	public static void unregisterTask(String taskId) {
		if (taskId != null) {
			innerUnregisterTask(taskId);
			removeSignal(taskId);
		}
	}
	
	private static void innerUnregisterTask(String taskId) {
        Set<String> set = tasks.get();
        if (set != null) {
            set.remove(taskId);
            if (set.isEmpty()) {
                tasks.remove();
            }
        }
	}

	public static void registerTask(String taskId) {
		if (taskId != null) {
		    innerRegisterTask(taskId);
		}
	}

	public static void registerBackTask(String taskId) {
		if (taskId != null) {
			registerTask(taskId);
		}
	}

	private static void innerRegisterTask(String taskId) {
		//清除信号
		signalCache.remove(taskId);

		LinkedHashSet<String> set = tasks.get();
		if (set == null) {
			set = new LinkedHashSet<>();
			tasks.set(set);
		} else if (set.size() > 100) {
		    set.clear();
		    log.warn("疑似内存泄漏, 执行中任务注册数超过了100个.");
		}
		set.add(taskId);
	}

	public static List<String> currentTasks() {
	    Set<String> set = tasks.get();
		if (set == null) {
			return Collections.emptyList();
		}
		return new ArrayList<>(set);
	}

    public static String rootTask() {
        Set<String> set = tasks.get();
        if (set == null) {
            return null;
        }
        return set.iterator().next();
    }

    public static void registerOnSubTaskBegin(List<String> taskIds) {
        // Replaces whatever this thread had registered before; unregisterOnSubTaskEnd then drops
        // the whole set.
        tasks.set(new LinkedHashSet<>(taskIds));
    }

    public static void unregisterOnSubTaskEnd() {
        tasks.remove();
    }

	private static final class Signal {
		private static final String CANCEL = "cancel";
		private String userName;
		private String signal;
		
		private Signal(String userName, String signal) {
			this.userName = userName;
			this.signal = signal;
		}
	}
	
	private static final Log log = LogFactory.getLog(TaskManager.class);

}
