/*
 * Validates imported collaboration task rules in two passes. The first pass checks each rule's
 * scene and subscribed business event and gathers create-org ids, business-object ids and the
 * collaboration-rule ids grouped by type. Three batch lookups are then built from those sets: rule
 * ids usable per org, each rule's subscribed event, and the audited current version of each
 * business object. The second pass compares every entry against these lookups. Errors are attached
 * to the failing data entity rather than thrown, so one rule can collect several messages.
 */
package kd.swc.hpdi.opplugin.validator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class TaskRuleImportValidator extends AbstractValidator {
    @Override
    public void validate() {
        final ExtendedDataEntity[] dataList = this.getDataEntities();
        Set<Long> createOrgIdSet = new HashSet<>(16);
        Map<String, List<Long>> idMap = new HashMap<>(16);
        Set<Long> boIdSet = new HashSet<>(16);
        for (final ExtendedDataEntity extendedDataEntity : dataList) {
            // Scene and subscriber checks need no database lookup, so they run inside the first
            // pass while the ids are being gathered.
            this.validateScene(extendedDataEntity);
            this.validateSub(extendedDataEntity);
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            createOrgIdSet.add(dataEntity.getLong("createorg.id"));
            boIdSet.add(dataEntity.getLong("boid"));
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // Rules with no entries add nothing to idMap, but their org and boid are already
            // recorded for the subscriber-change check.
            if(CollectionUtils.isEmpty(entryEntity)){
                continue;
            }
            TaskRuleHelper.getCollaRuleIdByType(idMap, dataEntity);
        }
        // All lookups are built once for the whole batch, so the number of queries does not grow
        // with the number of imported rows.
        Map<Long, Set<Long>> usableCollaRuleIdMap = getUsableCollaRuleIdMap(createOrgIdSet, idMap);
        // 获取协作规则的下资料
        Map<String, Map<Long, DynamicObject>> collaRuleInfoMap = TaskRuleHelper.queryCollaRuleInfo(idMap,"msgsubscriber.id");
        Map<Long, DynamicObject> hisObject = this.getHisObject(boIdSet);
        for (final ExtendedDataEntity extendedDataEntity : dataList) {
            this.validateCollaRule(usableCollaRuleIdMap,hisObject, extendedDataEntity, collaRuleInfoMap);
        }
    }



    /**
     * Loads the audited (status C) current-version records whose id appears among the imported
     * boids and keys them by id, so a boid finds the approved version of the same business object.
     * An empty id set returns an empty map without querying.
     */
    private Map<Long, DynamicObject> getHisObject(Set<Long> boIdSet) {
        if (CollectionUtils.isEmpty(boIdSet)) {
            return Collections.emptyMap();
        }
        // Falls back to the task-rule form when the validator has no entity key.
        String formId = this.getEntityKey();
        if (StringUtils.isEmpty(formId)) {
            formId = "hpdi_taskrule";
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(formId);
        DynamicObject[] data = helper.query("id,boid,msgsubscriber.id", new QFilter[]{
                new QFilter("id", "in", boIdSet),
                new QFilter("status", "=", "C"),
                new QFilter("iscurrentversion", "=", "1")
        });
        if (data == null || data.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject datum : data) {
            result.put(datum.getLong("id"), datum);
        }
        return result;
    }



    /**
     * 校验协作规则
     *
     * @param hisObject
     * @param extendedDataEntity
     * @param collaRuleInfoMap   协作规则信息
     */
    private void validateCollaRule(
            Map<Long, Set<Long>> usableCollaRuleIdMap, Map<Long, DynamicObject> hisObject,
            ExtendedDataEntity extendedDataEntity, Map<String, Map<Long, DynamicObject>> collaRuleInfoMap) {
        // Runs three checks for each rule: an audited rule may not change its subscribed event,
        // each referenced collaboration rule must be usable by the rule's create org, and each
        // rule must subscribe to the same event as the task rule.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        long msgSubId = dataEntity.getLong("msgsubscriber.id");
        long createOrgId = dataEntity.getLong("createorg.id");
        long boId = dataEntity.getLong("boid");
        DynamicObject hisObj = hisObject.get(boId);
        // A subscriber id of 0 means the imported row names no subscriber, so the change check is
        // skipped. The check also applies only when an audited version exists.
        if (hisObj != null && msgSubId != 0) {
           if (hisObj.getLong("msgsubscriber.id") != msgSubId) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "不允许修改已审核数据的“已订阅业务事件”，请重新填写后再试。",
                        "TaskRuleImportValidator_4", "swc-hpdi-opplugin"));
            }
        }
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        // Entries without a collaboration rule are skipped, and an error is added for each failing
        // entry, so one rule can receive the same message more than once.
        for (DynamicObject entry : entryEntity) {
            DynamicObject collaRule = entry.getDynamicObject("collarule");
            if (collaRule==null) {
                continue;
            }
            long collaRuleId = collaRule.getLong("id");
            // When the create org has no usable rules at all, the empty default set makes every
            // referenced rule fail this check.
            Set<Long> usableCollaRuleIds = usableCollaRuleIdMap.getOrDefault(createOrgId, new HashSet<>(16));
            if (!usableCollaRuleIds.contains(collaRuleId)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "只允许引入“使用组织”等于协作任务编排的“创建组织”的协作规则。",
                        "TaskRuleImportValidator_1", "swc-hpdi-opplugin"));
            }
            // An empty business type cannot be matched against collaRuleInfoMap, which is keyed by
            // type. A type or rule id missing from that map skips the subscriber comparison
            // without an error.
            String collaruletype = entry.getString("collaruletype");
            if (StringUtils.isEmpty(collaruletype)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "暂不支持该业务类型，请重新选择。",
                        "TaskRuleImportValidator_5", "swc-hpdi-opplugin"));
            } else {
                Map<Long, DynamicObject> collaRuleInfos = collaRuleInfoMap.get(collaruletype);
                if (collaRuleInfos != null) {
                    DynamicObject collaRuleInfo = collaRuleInfos.get(collaRuleId);
                    if(collaRuleInfo!=null){
                        long subId = collaRuleInfo.getLong("msgsubscriber.id");
                        if (msgSubId != subId) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                    "该协作规则与协作任务编排的“已订阅业务事件”不一致，不允许引入，请重新填写后再试。",
                                    "TaskRuleImportValidator_3", "swc-hpdi-opplugin"));
                        }
                    }
                }
            }
        }
    }



    /**
     * Rules whose scene has no application number pass. Otherwise the number must be hpdi or hsas,
     * compared without regard to case.
     */
    private void validateScene(final ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String bizAppId = dataEntity.getString("scene.bizappid.number");
        if (SWCStringUtils.isEmpty(bizAppId)) {
            return;
        }
        if (!"hpdi".equalsIgnoreCase(bizAppId) && !"hsas".equalsIgnoreCase(bizAppId)) {
            //属性：对象AppId不为hpdi或hsas
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "只允许引入“所属应用”为薪资数据集成或薪资核算的场景，请重新填写后再试。",
                    "TaskRuleImportValidator_0", "swc-hpdi-opplugin"));
        }
    }


    private void validateSub(final ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String subStatus = dataEntity.getString("msgsubscriber.substatus");

        long subscribeBd = dataEntity.getLong("msgsubscriber.subscribebd.id");

        String enable = dataEntity.getString("msgsubscriber.enable");

        // Only a subscriber with substatus 1, enable 1 and subscribe-type id 107010 passes. A
        // missing subscriber reads as empty strings and 0, so it always gets the error.
        if ("1".equals(subStatus) && "1".equals(enable) && 107010L == subscribeBd) {
            return;
        }
        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                "只允许引入订阅方业务类型为算发薪管理，且已订阅并可用的“已订阅业务事件”，请重新填写后再试。",
                "TaskRuleImportValidator_2", "swc-hpdi-opplugin"));
    }



    /**
     * Builds a map from create org to the collaboration-rule ids that org may use. It queries each
     * business-type entity code for each org, limited to the collected ids, so with two types and
     * three orgs it runs six queries.
     */
    private static Map<Long,Set<Long>> getUsableCollaRuleIdMap(Set<Long> createOrgIdSet, Map<String, List<Long>> idMap) {
        Map<Long,Set<Long>> usableCollaRuleIdMap = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> entity : idMap.entrySet()) {
            String entityCode = entity.getKey();
            if(StringUtils.isEmpty(entityCode)){
                continue;
            }
            for (Long orgId : createOrgIdSet) {
                DynamicObjectCollection queryBaseData = BaseDataServiceHelper.queryBaseData(entityCode,
                        orgId,new QFilter("id","in",entity.getValue()), "id");
                if(CollectionUtils.isEmpty(queryBaseData)){
                    continue;
                }
                // An org appears in the map only if at least one query for it returned rows, which
                // is why the caller reads this map with a default.
                Set<Long> usableCollaRuleIds = usableCollaRuleIdMap.computeIfAbsent(orgId, item -> new HashSet<>(16));
                Set<Long> queryIdSet = queryBaseData.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
                if(!CollectionUtils.isEmpty(queryIdSet)){
                    usableCollaRuleIds.addAll(queryIdSet);
                }
            }
        }
        return usableCollaRuleIdMap;
    }
}
