/*
 * Validates a collaboration task rule on save. The rule fails if any Salary Management
 * (hpdi_collarulecdm) entry is manually verified. Every referenced collaboration rule is loaded by
 * type, and each must exist, be enabled and be audited. The payroll activities of all referenced
 * rules are gathered so that an activity used by more than one rule can be reported once, in a
 * single combined message.
 */
package kd.swc.hpdi.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;

public class TaskRuleSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validateEnable(dataEntity);
        }
    }

    private void validateEnable(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        if(null==data){
            return;
        }
        DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
        // A rule with no entries has nothing to check and passes.
        if(entryEntity==null || entryEntity.size()==0){
            return;
        }
        for (DynamicObject obj:entryEntity){
            if("hpdi_collarulecdm".equals(obj.getString("collaruletype")) && obj.getBoolean("ismanualverify")){
                addErrorMessage(dataEntity, ResManager.loadKDString("业务类型为“薪酬管理”，不允许手工核定，请重新选择。",
                        "TaskRuleSaveValidator_4", "swc-hpdi-opplugin"));
            }
        }
        String props = "id,name,enable,status,entryentity,entryentity.payrollact,entryentity.payrollact.id,"
                + "entryentity.payrollact.name";
        // Loads each referenced collaboration rule together with its activity sub-entries in one
        // call, keyed first by rule type and then by rule id.
        Map<String, Map<Long, DynamicObject>> collaRuleDyMap = TaskRuleHelper.queryCollaRuleInfo(entryEntity, props);
        // actIds holds every activity id seen so far across all entries of this one task rule, and
        // repeatedActIds holds the ids already reported as duplicates, so duplicates are detected
        // only within a single task rule.
        Set<Long> actIds = new HashSet<>(16);
        Set<Long> repeatedActIds = new HashSet<>(16);
        StringBuilder builder = new StringBuilder();
        boolean containsSameAct = false;
        for (DynamicObject dynamicObject : entryEntity) {
            long collaRuleId = dynamicObject.getLong("collarule.id");
            String name = dynamicObject.getString("collarule.name");
            String type = dynamicObject.getString("collaruletype");
            Map<Long, DynamicObject> collaRuleMap = collaRuleDyMap.get(type);
            // An unknown type and an unknown id give the same not-found message, and both skip the
            // remaining checks for that entry.
            if(collaRuleMap==null){
                // 协作规则不存在
                addErrorMessage(dataEntity, MessageFormat.format(
                        ResManager.loadKDString("协作规则{0}不存在，请重新选择。",
                                "TaskRuleSaveValidator_3", "swc-hpdi-opplugin"), name));
                continue;
            }
            DynamicObject collaRuleDyDb = collaRuleMap.get(collaRuleId);
            if(collaRuleDyDb==null){
                // 协作规则不存在
                addErrorMessage(dataEntity, MessageFormat.format(
                        ResManager.loadKDString("协作规则{0}不存在，请重新选择。",
                                "TaskRuleSaveValidator_3", "swc-hpdi-opplugin"), name));
                continue;
            }
            // Enable and status are checked independently, so a rule that is both disabled and
            // unaudited gets two messages.
            if (!"1".equals(collaRuleDyDb.getString("enable"))) {
                //校验协作规则的启用
                addErrorMessage(dataEntity, MessageFormat.format(
                        ResManager.loadKDString("协作规则{0}不可用，请重新选择。",
                        "TaskRuleSaveValidator_0", "swc-hpdi-opplugin"), name));
            }
            if (!"C".equals(collaRuleDyDb.getString("status"))) {
                //校验协作规则的状态
                addErrorMessage(dataEntity, MessageFormat.format(
                        ResManager.loadKDString("协作规则{0}不是已审核，请重新选择。",
                                "TaskRuleSaveValidator_1", "swc-hpdi-opplugin"), name));
            }
            DynamicObjectCollection subEntryEntity = collaRuleDyDb.getDynamicObjectCollection("entryentity");
            if(null==subEntryEntity || subEntryEntity.size()<=0){
                // 如果没有子集数据那么就不用比较子集了
                continue;
            }
            for (DynamicObject obj:subEntryEntity) {
                long id = obj.getLong("payrollact.id");
                // Activity id 1010 is never counted as a duplicate. Any other id is recorded the
                // first time it is seen, and a later sighting marks it as repeated.
                if(1010L == id || !actIds.contains(id)){
                    // 集合里没有那么表示没有重复的协作规则
                    actIds.add(id);
                    continue;
                }
               //存在重复协作活动，给出提示
               if(!repeatedActIds.contains(id)){
                   if (containsSameAct) {
                      builder.append('、');
                   }
                   builder.append('“').append(obj.getString("payrollact.name")).append('”');
                   containsSameAct=true;
                }
                repeatedActIds.add(id);
            }
        }
        // The duplicates are reported together in one error after all entries have been scanned,
        // not one error per entry.
        if (containsSameAct) {
            // 存在重复的协作活动
            addErrorMessage(dataEntity, MessageFormat.format(
                    ResManager.loadKDString("协作规则设置中存在重复的协作活动{0}，请重新选择。",
                            "TaskRuleSaveValidator_2", "swc-hpdi-opplugin"), builder.toString()));
        }
    }
}
