// Stand-in for the platform's SWCDataServiceHelper: queries one entity of the stand-in DataStore.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class SWCDataServiceHelper {
    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The stored records meeting every filter, whole: the field list is not narrowed. */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }
}
