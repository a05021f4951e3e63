// Stand-in for the platform's BaseDataServiceHelper: base data of the stand-in DataStore that an org may use.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entityCode, Long orgId, QFilter filter, String fields) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(DataStore.query(entityCode, new QFilter("useorg.id", "=", orgId), filter));
        return rows;
    }
}
