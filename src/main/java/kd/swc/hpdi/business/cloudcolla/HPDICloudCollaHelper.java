/*
 * Finds the current versions of collaboration rules. A rule version shares its boid with every
 * other version of the same rule, and the current one has iscurrentversion "1".
 */
package kd.swc.hpdi.business.cloudcolla;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HPDICloudCollaHelper {
    private static final HPDICloudCollaHelper INSTANCE = new HPDICloudCollaHelper();

    public static HPDICloudCollaHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Returns rule class → given rule id → current version of that rule. Ids with no current
     * version get no cell.
     */
    public Table<String, Long, DynamicObject> queryMultiClassObject(Map<String, Set<Long>> classIds) {
        Table<String, Long, DynamicObject> result = HashBasedTable.create();
        classIds.forEach((ruleClass, ids) -> {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(ruleClass);
            DynamicObject[] rules = helper.query("id,boid", new QFilter[]{new QFilter("id", "in", ids)});
            Map<Long, Long> boIds = new HashMap<>(16);
            for (DynamicObject rule : rules) {
                boIds.put(rule.getLong("id"), rule.getLong("boid"));
            }
            Map<Long, DynamicObject> currents = new HashMap<>(16);
            for (DynamicObject current : helper.query("id,boid,number,name,enable,status", new QFilter[]{
                    new QFilter("boid", "in", boIds.values()), new QFilter("iscurrentversion", "=", "1")})) {
                currents.put(current.getLong("boid"), current);
            }
            boIds.forEach((id, boId) -> {
                if (currents.containsKey(boId)) {
                    result.put(ruleClass, id, currents.get(boId));
                }
            });
        });
        return result;
    }
}
