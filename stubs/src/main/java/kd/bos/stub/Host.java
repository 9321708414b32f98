// Stand-in for the platform: boots the host (database, tables of every form, form designs, administrator, context).
package kd.bos.stub;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Host {
    private static boolean booted;

    /** Work on a connection. */
    public interface Work<T> {
        T run(Connection cn) throws SQLException;
    }

    /**
     * Opens the database, creates the tables of every form on the classpath, stores each form's
     * file in t_meta_formdesign, seeds the administrator (bos_user 1), then sets the thread's
     * RequestContext. The database part runs once.
     */
    public static void boot() {
        synchronized (Host.class) {
            if (!booted) {
                call(new Work<Void>() {
                    public Void run(Connection cn) throws SQLException {
                        createTables(cn);
                        return null;
                    }
                });
                if (FormMeta.get("bos_user") != null
                        && !QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("id", "=", 1L)})) {
                    DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bos_user");
                    admin.set("id", 1L);
                    admin.set("number", "administrator");
                    admin.set("name", "administrator");
                    SaveServiceHelper.save(new DynamicObject[]{admin});
                }
                booted = true;
            }
        }
        RequestContext.init();
    }

    private static void createTables(Connection cn) throws SQLException {
        execute(cn, "CREATE SEQUENCE IF NOT EXISTS t_stub_id_seq START WITH 1000000", null);
        execute(cn, "CREATE TABLE IF NOT EXISTS t_meta_formdesign (fnumber VARCHAR(200) PRIMARY KEY, fdata CLOB)", null);
        for (FormMeta meta : FormMeta.all()) {
            execute(cn, "MERGE INTO t_meta_formdesign (fnumber, fdata) KEY(fnumber) VALUES (?, ?)", Arrays.<Object>asList(meta.getKey(), meta.getXml()));
            if (meta.getTable() == null) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(meta.getKey());
            createTable(cn, type, "fid");
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    EntityType item = ((EntryProp) p).getItemType();
                    createTable(cn, item, "fentryid");
                    execute(cn, "ALTER TABLE " + item.getAlias() + " ADD COLUMN IF NOT EXISTS fid BIGINT DEFAULT 0", null);
                    execute(cn, "ALTER TABLE " + item.getAlias() + " ADD COLUMN IF NOT EXISTS fseq INT DEFAULT 0", null);
                }
            }
        }
    }

    private static void createTable(Connection cn, EntityType type, String key) throws SQLException {
        for (Map.Entry<String, List<DynamicProperty>> t : ORM.columns(type).entrySet()) {
            execute(cn, "CREATE TABLE IF NOT EXISTS " + t.getKey() + " (" + (t.getKey().equals(type.getAlias()) ? key : "fid") + " BIGINT PRIMARY KEY)", null);
            for (DynamicProperty p : t.getValue()) {
                execute(cn, "ALTER TABLE " + t.getKey() + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + p.getDbType(), null);
            }
        }
    }

    /** A new connection (autoCommit true) to the database of isc.db.url. */
    public static Connection getConnection() {
        try {
            return DriverManager.getConnection(System.getProperty("isc.db.url", "jdbc:h2:mem:isc;DB_CLOSE_DELAY=-1"), "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new id for a record or an entry row. */
    public static long newId() {
        return call(new Work<Long>() {
            public Long run(Connection cn) throws SQLException {
                return ((Number) query(cn, "SELECT NEXT VALUE FOR t_stub_id_seq", null).get(0)[0]).longValue();
            }
        });
    }

    /** Runs work on the thread's transaction, or on a connection of its own committed at the end. */
    public static <T> T call(Work<T> work) {
        try {
            Connection tx = TX.currentConnection();
            if (tx != null) {
                return work.run(tx);
            }
            Connection cn = getConnection();
            try {
                cn.setAutoCommit(false);
                T result = work.run(cn);
                cn.commit();
                return result;
            } catch (SQLException | RuntimeException e) {
                cn.rollback();
                throw e;
            } finally {
                cn.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The rows of a query, CLOBs read as text. */
    public static List<Object[]> query(Connection cn, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = prepare(cn, sql, params);
        try {
            ResultSet rs = ps.executeQuery();
            List<Object[]> rows = new ArrayList<Object[]>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    row[i] = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
                }
                rows.add(row);
            }
            return rows;
        } finally {
            ps.close();
        }
    }

    public static int execute(Connection cn, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = prepare(cn, sql, params);
        try {
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private static PreparedStatement prepare(Connection cn, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }
}
