// Stand-in for the platform: connections and the current thread's transaction (begin/commit/rollback, nestable).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.Host;

public class TX {
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<State>();

    private static class State {
        Connection cn;
        int depth;
        boolean rollbackOnly;
        final List<CommitListener> listeners = new ArrayList<CommitListener>();
    }

    /** A new connection of its own (autoCommit false); the caller commits or rolls back and closes it. */
    public static Connection __getAloneConnection(String route, boolean readOnly, String table, String... useTables) {
        Connection cn = Host.getConnection();
        try {
            cn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return cn;
    }

    public static boolean inTX() {
        return CURRENT.get() != null;
    }

    public static void addCommitListener(CommitListener listener) {
        State s = CURRENT.get();
        if (s == null) {
            throw new IllegalStateException("No transaction.");
        }
        s.listeners.add(listener);
    }

    /** Opens the thread's transaction, or enters it again. */
    public static void begin() {
        State s = CURRENT.get();
        if (s == null) {
            s = new State();
            s.cn = __getAloneConnection(null, false, null);
            CURRENT.set(s);
        }
        s.depth++;
    }

    /** Leaves the transaction; the outermost commit commits (or rolls back after an inner rollback). */
    public static void commit() {
        end(false);
    }

    public static void rollback() {
        end(true);
    }

    /** The connection of the thread's transaction, null outside one (stand-in). */
    public static Connection currentConnection() {
        State s = CURRENT.get();
        return s == null ? null : s.cn;
    }

    private static void end(boolean rollback) {
        State s = CURRENT.get();
        if (s == null) {
            throw new IllegalStateException("No transaction.");
        }
        s.rollbackOnly |= rollback;
        if (--s.depth > 0) {
            return;
        }
        CURRENT.remove();
        boolean rollbacked = s.rollbackOnly;
        try {
            if (rollbacked) {
                s.cn.rollback();
            } else {
                s.cn.commit();
            }
        } catch (SQLException e) {
            rollbacked = true;
            throw new IllegalStateException(e);
        } finally {
            try {
                s.cn.close();
            } catch (SQLException e) {
                // closed already
            }
            for (CommitListener l : s.listeners) {
                if (rollbacked) {
                    l.onRollbacked();
                } else {
                    l.onCommitted();
                }
                l.onEnded(rollbacked);
            }
        }
    }
}
