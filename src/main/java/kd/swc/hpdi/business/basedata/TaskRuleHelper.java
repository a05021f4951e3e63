/*
 * Loads the collaboration rules that a task rule's entries reference. Each entry names its rule
 * in collarule and the rule's entity in collaruletype, so the ids are grouped by type and each
 * type is loaded with one query.
 */
package kd.swc.hpdi.business.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaskRuleHelper {

    /**
     * Adds the rule id of each entry of the task rule to idMap under the entry's rule type.
     * Entries without a rule are skipped.
     */
    public static void getCollaRuleIdByType(Map<String, List<Long>> idMap, DynamicObject dataEntity) {
        addCollaRuleIds(idMap, dataEntity.getDynamicObjectCollection("entryentity"));
    }

    private static void addCollaRuleIds(Map<String, List<Long>> idMap, DynamicObjectCollection entryEntity) {
        for (DynamicObject entry : entryEntity) {
            DynamicObject collaRule = entry.getDynamicObject("collarule");
            if (collaRule == null) {
                continue;
            }
            idMap.computeIfAbsent(entry.getString("collaruletype"), type -> new ArrayList<>(16))
                    .add(collaRule.getLong("id"));
        }
    }

    /**
     * Loads the rules of idMap type by type and keys them by type and then by rule id.
     */
    public static Map<String, Map<Long, DynamicObject>> queryCollaRuleInfo(Map<String, List<Long>> idMap, String props) {
        Map<String, Map<Long, DynamicObject>> result = new HashMap<>(16);
        idMap.forEach((type, ids) -> {
            Map<Long, DynamicObject> ruleMap = new HashMap<>(16);
            DynamicObject[] rules = new SWCDataServiceHelper(type).query("id," + props,
                    new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject rule : rules) {
                ruleMap.put(rule.getLong("id"), rule);
            }
            result.put(type, ruleMap);
        });
        return result;
    }

    /**
     * Loads the rules that the entries of one task rule reference, keyed by type and then by rule id.
     */
    public static Map<String, Map<Long, DynamicObject>> queryCollaRuleInfo(DynamicObjectCollection entryEntity, String props) {
        Map<String, List<Long>> idMap = new HashMap<>(16);
        addCollaRuleIds(idMap, entryEntity);
        return queryCollaRuleInfo(idMap, props);
    }
}
