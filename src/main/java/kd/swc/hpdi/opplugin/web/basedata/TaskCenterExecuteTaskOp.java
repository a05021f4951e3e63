/*
 * Operation plugin that reruns collaboration tasks. It loads the SAVE_FIELDS properties and
 * registers two validators. Inside the transaction it first refreshes each entry's collaboration
 * rule to the latest version, then resets the task and its unfinished rule statuses, and then
 * picks the subscribed message that matches executeseq. It saves every entity before handing each
 * task that found a message to the async helper, together with the taskexecmanner option. A task
 * without a usable message is saved with status E and a failure text and is not dispatched.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.msgreceive.HPDICollaMsgServiceHelper;
import kd.swc.hpdi.business.msgreceive.TaskCenterExecuteAsyncHelper;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hpdi.opplugin.validator.basedate.TaskCenterExecuteDataStatusValidator;
import kd.swc.hpdi.opplugin.validator.basedate.TaskCenterExecuteTaskValidator;

/**
 * @Description 协作任务
 */
public  class TaskCenterExecuteTaskOp extends AbstractOperationServicePlugIn {

    private static Log LOGGER = LogFactory.getLog(TaskCenterExecuteTaskOp.class);

    /**
     * Every property read or written in this plugin must be listed here, because
     * onPreparePropertys adds these keys to the loaded data; dropping one leaves it unavailable to
     * the get/set calls and to the later update.
     */
    private static final String[] SAVE_FIELDS = new String[] {
            "executeseq", "enable", "taskexecutestatus", "taskrule", "taskrulev",
            "orgmsgrecvcenter.msgsubno", "orgmsgrecvcenter.msgcontent", "orgmsgrecvcenter.taskcreatestatus",
            "orgmsgrecvcenter.msgaction.actiontype", "orgmsgrecvcenter.enable", "taskexecutenum",
            "orgmsgrecvcenter.msgcontent",
            "taskexecutedate", "executefailmsg",

            "entryentity","entryentity.seq",
            "entryentity.collarule", "entryentity.collarule.sourcevid", "entryentity.collarulev",
            "entryentity.collarule", "entryentity.collarulev", "entryentity.collaruleclass",
            "entryentity.stopexecafterfail", "entryentity.taskexecutestatusent", "entryentity.executefailmsgent",
            "entryentity.taskexecutetime", "entryentity.taskexecmanner", "entryentity.taskexecuser",
            "entryentity.ismanualverify",

            "flowtype","sumverifybillid", "org"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Arrays.asList(SAVE_FIELDS));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TaskCenterExecuteTaskValidator());
        e.addValidator(new TaskCenterExecuteDataStatusValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        this.dataEntities =
                Arrays.stream(dataEntities).peek(ent -> ent.getDynamicObjectCollection("entryentity").stream()
                        .filter(dt -> dt.getString("taskexecutestatusent").equals("D")))
                        .toArray(DynamicObject[]::new);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();

        // 重置协作规则单据为最新版
        resetCollaRuleDyn(dataEntities);

        // Defaults to "manual" when the caller sets no taskexecmanner variable; the same value
        // goes to every task dispatched below.
        String taskExecManner = getOption().getVariableValue("taskexecmanner", "manual");
        // A LinkedHashMap keeps the dispatch order the same as the order of the incoming entities.
        Map<DynamicObject, CoreHRMessageContentEntity> executeData = new LinkedHashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // 重置协作任务状态， 协作规则状态
            resetTaskRunStatus(dataEntity);
            int executeSeq = dataEntity.getInt("executeseq");
            // 查询出消息订阅中分表日志，若有多条数据则取执行序号的数值进行对应消息体和协作任务的对应执行
            List<CoreHRMessageContentEntity> msgEntities =
                    HPDICollaMsgServiceHelper.getInstance().splitMsgReceiveLog(dataEntity.getDynamicObject("orgmsgrecvcenter"));
            // executeseq counts from 1, so seq 1 takes message 0. Seq 3 with only two messages
            // gives index 2, which fails the range test below, as do seq 0 (index -1) and a null
            // list.
            int index = executeSeq - 1;
            if (msgEntities == null || index < 0 || index >= msgEntities.size()) {
                String msg = ResManager.loadKDString("该协作任务的已订阅业务事件中没有任何有效数据。", "TaskCenterExecuteTaskOp_0",
                        "swc-hpdi-opplugin");
                // The failure is recorded on the task instead of being thrown, so the other tasks
                // in the batch still run; this task never enters executeData.
                dataEntity.set("taskexecutestatus", "E");
                dataEntity.set("executefailmsg", msg);
            } else {
                executeData.put(dataEntity, msgEntities.get(index));
            }
        }
        // Saving here stores the refreshed rules, the reset statuses and the E failures before any
        // task is handed to the async helper.
        SaveServiceHelper.update(dataEntities);
        LOGGER.info("[colla]: before task center execute task, executeData.size() = {}", executeData.size());
        executeData.forEach((key, value) -> {
            LOGGER.info("[colla]: mannal run colla task, msgEntity = {}", value);
            TaskCenterExecuteAsyncHelper.getInstance().executeTask(key, value, taskExecManner);
        });
    }

    /**
     * 重置单据上的协作规则为最新版
     */
    private void resetCollaRuleDyn(DynamicObject[] dataEntities) {
        // Collects rule ids per collaruleclass, for example {A: {1, 2}, B: {7}}, so the helper can
        // look up the latest versions class by class in one call.
        HPDICloudCollaHelper collaHelper = HPDICloudCollaHelper.getInstance();
        // 分别记录每种协作规则的ID
        Map<String, Set<Long>> collaRuleIdsByClass = Maps.newHashMapWithExpectedSize(4);

        Arrays.stream(dataEntities).forEach(ent -> ent.getDynamicObjectCollection("entryentity").stream().forEach(obj -> {
            Set<Long> collaRuleIds = collaRuleIdsByClass.computeIfAbsent(obj.getString("collaruleclass"),
                    k -> Sets.newHashSetWithExpectedSize(16));
            collaRuleIds.add(obj.getLong("collarule.id"));
        }));

        // 查询协作规则的最新版ID, 分组的二级key为旧版ID
        Table<String, Long, DynamicObject> latestCollaRules = collaHelper.queryMultiClassObject(collaRuleIdsByClass);

        // A null or empty result leaves every entry's rule as it was loaded.
        if (latestCollaRules == null || latestCollaRules.isEmpty()) {
            return;
        }
        // Each row's rule is replaced by the table cell keyed by its class and its current rule
        // id.
        Arrays.stream(dataEntities).forEach(ent -> ent.getDynamicObjectCollection("entryentity").stream().forEach(obj -> obj
                .set("collarule", latestCollaRules.get(obj.getString("collaruleclass"), obj.getLong("collarule.id")))));
    }

    /**
     * 从新一次执行重置协作任务及协作规则状态为根据执行的时候为执行中或待执行。
     */
    private void resetTaskRunStatus(DynamicObject dataEntity) {
        // The task itself always restarts as C with the current time and an empty failure message,
        // whatever its previous state.
        dataEntity.set("taskexecutestatus", "C");
        dataEntity.set("taskexecutedate", new Date());
        dataEntity.set("executefailmsg", "");
        DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : entryEntities) {
            String taskStatus = entity.getString("taskexecutestatusent");
            // 根据协作规则执行是否为执行成功进行重置状态。如果协作执行已成功则不进行重置。
            if ("D".equals(taskStatus)) {
                // Rows already in D keep their status, failure text, time, manner and user, so a
                // rerun does not reset rules that have already succeeded.
                continue;
            }
            // Every other row goes back to B, and its failure text, time, manner and user are
            // cleared.
            entity.set("taskexecutestatusent", "B");
            entity.set("executefailmsgent", "");
            entity.set("taskexecutetime", "");
            entity.set("taskexecmanner", null);
            entity.set("taskexecuser", null);
        }
    }

}
