// Stand-in for the platform's SaveServiceHelper: saves records into the stand-in DataStore.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {
    public static void update(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
    }
}
