// Stand-in for the platform: queries over an entity's records.
package kd.bos.servicehelper;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.ids(ORM.table(entityName), filters, null, 1).isEmpty();
    }
}
