// The start of this plug-in: plays the host platform's part on the stand-ins of stubs/. It seeds the stand-in
// store, runs each validator and the execute-task operation the way the platform does, and prints what they report.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hpdi.opplugin.validator.TaskRuleImportValidator;
import kd.swc.hpdi.opplugin.validator.TaskRuleSaveValidator;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillDeleteValidator;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillDiscardValidator;
import kd.swc.hpdi.opplugin.validator.verify.SummaryVerifyBillUnAuditValidator;
import kd.swc.hpdi.opplugin.web.basedata.TaskCenterExecuteTaskOp;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Collaboration-rule entity keys: CDM and HSAS are the two rule types, and they double as the
 * collaruletype and collaruleclass values on entries and rows; TASK is the collaboration task
 * entity.
 */
public class HpdiExample {
    public static final String CDM = "hpdi_collarulecdm";
    public static final String HSAS = "hpdi_collarulehsas";
    public static final String TASK = "hpdi_taskcenter";

    public static void main(String[] args) throws InterruptedException {
        // One org and one subscriber are shared by every rule and task rule below, so useorg,
        // createorg and msgsubscriber match unless a case changes one of them.
        DynamicObject org = record("bos_org", "id", 100L);
        DynamicObject subscriber = record("hpdi_msgsubscriber", "id", 500L, "substatus", "1", "enable", "1",
                "subscribebd", record("bd", "id", 107010L));
        DynamicObject act = record("hsas_payrollact", "id", 2001L, "name", "月度算薪");
        DynamicObject cdm = rule(CDM, 10L, 10L, "1", "核定协作", org, subscriber, act);
        DynamicObject hsas = rule(HSAS, 20L, 20L, "1", "算薪协作", org, subscriber, act);
        // Built like an enabled rule; only enable is switched to "0" afterwards, so it differs
        // from hsas in that one field.
        DynamicObject disabled = rule(HSAS, 30L, 30L, "1", "停用协作", org, subscriber, act);
        disabled.set("enable", "0");
        // cdmOld (id 11) and hsasOld (id 21) share boid 10 and 20 with cdm and hsas but have
        // iscurrentversion "0", so each is an older version of the same rule. HPDICloudCollaHelper
        // maps such ids to the current version.
        DynamicObject cdmOld = rule(CDM, 11L, 10L, "0", "核定协作", org, subscriber, act);
        DynamicObject hsasOld = rule(HSAS, 21L, 20L, "0", "算薪协作", org, subscriber, act);
        // The rules must be stored before any validator or task runs, because those look them up
        // in the store rather than using the objects held here.
        save(cdm, cdmOld, hsas, hsasOld, disabled);

        // goodRule has one CDM entry, scene app "hpdi" and the shared subscriber. badRule has app
        // "hr", no msgsubscriber, a manual-verify CDM entry, an HSAS entry and the disabled rule,
        // which are cases the validator tests expect to be refused.
        DynamicObject goodRule = record("hpdi_taskrule", "id", 1L, "boid", 1L, "createorg", org,
                "msgsubscriber", subscriber, "scene", record("scene", "bizappid", record("app", "number", "hpdi")),
                "entryentity", entries(record("entry", "collarule", cdm, "collaruletype", CDM)));
        DynamicObject badRule = record("hpdi_taskrule", "id", 2L, "boid", 2L, "createorg", org,
                "scene", record("scene", "bizappid", record("app", "number", "hr")), "entryentity", entries(
                        record("entry", "collarule", cdm, "collaruletype", CDM, "ismanualverify", true),
                        record("entry", "collarule", hsas, "collaruletype", HSAS),
                        record("entry", "collarule", disabled, "collaruletype", HSAS)));
        // Both records go through the save validator and then, separately, through the import
        // validator, so each printed line shows one operation's messages for one record.
        print("保存协作任务编排", validate("hpdi_taskrule", List.of(new TaskRuleSaveValidator()), goodRule, badRule));
        print("引入协作任务编排", validate("hpdi_taskrule", List.of(new TaskRuleImportValidator()), goodRule, badRule));

        // doneBill is audited (C) and links an enabled task in status D with a manual-verify row
        // in D. newBill is in status A and has no taskcenter. The three validators see the same
        // pair.
        DynamicObject doneBill = record("hpdi_summaryverifybill", "id", 1L, "billstatus", "C",
                "taskcenter", record(TASK, "enable", "1", "taskexecutestatus", "D", "entryentity", entries(
                        record("entry", "collarule", cdm, "ismanualverify", true, "taskexecutestatusent", "D"))));
        DynamicObject newBill = record("hpdi_summaryverifybill", "id", 2L, "billstatus", "A");
        print("删除核定单", validate("hpdi_summaryverifybill", List.of(new SummaryVerifyBillDeleteValidator()), doneBill, newBill));
        print("废弃核定单", validate("hpdi_summaryverifybill", List.of(new SummaryVerifyBillDiscardValidator()), doneBill, newBill));
        print("反审核核定单", validate("hpdi_summaryverifybill", List.of(new SummaryVerifyBillUnAuditValidator()), doneBill, newBill));

        // A JSON array with two elements; splitMsgReceiveLog turns an array into one message per
        // element.
        String messages = "[{\"empnumber\":\"001\"},{\"empnumber\":\"002\"}]";
        // Task 1 is pending (B) with two rows on older rule versions. Task 2 previously failed (E)
        // and its seq-1 row uses the disabled rule with stopexecafterfail set. Task 3 already
        // succeeded (D) and has no rows, so TaskCenterExecuteTaskValidator refuses it.
        save(task(1L, 2, "B", messages, row(1, CDM, cdmOld, false), row(2, HSAS, hsasOld, false)),
                task(2L, 1, "E", messages, row(1, HSAS, disabled, true), row(2, CDM, cdm, false)),
                task(3L, 1, "D", messages));
        // "manual" is the value that executeTasks puts into the operation's taskexecmanner option
        // variable.
        print("执行协作任务", executeTasks("manual", 1L, 2L, 3L));
        // Execution continues on a background thread, so each task is re-read through awaitTask
        // before printing, not taken from the objects saved above.
        for (long taskId = 1L; taskId <= 3L; taskId++) {
            DynamicObject task = awaitTask(taskId);
            System.out.printf("协作任务 %d: 状态 %s，执行次数 %d，失败原因 %s%n", taskId, task.getString("taskexecutestatus"),
                    task.getInt("taskexecutenum"), task.getString("executefailmsg"));
            for (DynamicObject row : task.getDynamicObjectCollection("entryentity")) {
                System.out.printf("  第%d行 规则 %d: 状态 %s %s%n", row.getInt("seq"), row.getLong("collarule.id"),
                        row.getString("taskexecutestatusent"), row.getString("executefailmsgent"));
            }
        }

        // These print the plug-in's message texts with row numbers and names filled in, as
        // HPDIResMgrOpPluginTest checks.
        System.out.println(HPDIResMgrOpPlugin.getMsgOfPleaseAddBizData());
        System.out.println(HPDIResMgrOpPlugin.getMsgOfNotInPayNodeTime());
        System.out.println(HPDIResMgrOpPlugin.getMsgOfBizItemNotValid(3, "基本工资"));
        System.out.println(HPDIResMgrOpPlugin.getMsgOfBizDataDimMustInput(3));
        System.out.println(HPDIResMgrOpPlugin.getMsgOfBizDataDimNoPerm(5, "部门"));
    }

    /**
     * Runs the validators over the records as the platform does, and returns each record's
     * messages in record order.
     */
    public static Map<DynamicObject, List<String>> validate(String entityKey, List<AbstractValidator> validators,
            DynamicObject... records) {
        // Every validator receives the same wrapper array, so getErrorMessages below is asked
        // about the same entity objects it validated.
        ExtendedDataEntity[] entities = Arrays.stream(records).map(ExtendedDataEntity::new)
                .toArray(ExtendedDataEntity[]::new);
        // Each record is entered with an empty list first, so records without errors still appear
        // (printed as passing), errors.get never returns null, and the LinkedHashMap keeps the
        // order of the arguments.
        Map<DynamicObject, List<String>> errors = new LinkedHashMap<>();
        for (ExtendedDataEntity entity : entities) {
            errors.put(entity.getDataEntity(), new ArrayList<>());
        }
        // Validators run in list order, and each one's messages are appended after those of the
        // validators before it.
        for (AbstractValidator validator : validators) {
            validator.setEntityKey(entityKey);
            validator.setDataEntities(entities);
            validator.validate();
            for (ExtendedDataEntity entity : entities) {
                errors.get(entity.getDataEntity()).addAll(validator.getErrorMessages(entity));
            }
        }
        return errors;
    }

    /**
     * Runs the execute-task operation over the stored tasks as the platform does: loads them with
     * the plug-in's properties, runs its validators, and hands the tasks without errors to the
     * transaction. Returns each task's validator messages.
     */
    public static Map<DynamicObject, List<String>> executeTasks(String taskExecManner, Long... taskIds) {
        // Follows the platform's order: collect the field keys, load, collect validators,
        // validate, set the option, then run before-transaction and begin-transaction on the tasks
        // that passed.
        TaskCenterExecuteTaskOp op = new TaskCenterExecuteTaskOp();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        op.onPreparePropertys(prepare);
        // Only the fields the plug-in asked for in onPreparePropertys are loaded, joined into one
        // comma-separated selector.
        DynamicObject[] tasks = new SWCDataServiceHelper(TASK).query(String.join(",", prepare.getFieldKeys()),
                new QFilter[]{new QFilter("id", "in", Arrays.asList(taskIds))});
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        op.onAddValidators(addValidators);
        Map<DynamicObject, List<String>> errors = validate(TASK, addValidators.getValidators(), tasks);
        // A task passes only when no validator reported anything for it. The lookup works because
        // validate keyed its map with these same loaded objects.
        DynamicObject[] valid = Arrays.stream(tasks).filter(task -> errors.get(task).isEmpty())
                .toArray(DynamicObject[]::new);
        // The option is set before either transaction step runs, so both steps can read it.
        op.getOption().setVariableValue("taskexecmanner", taskExecManner);
        op.beforeExecuteOperationTransaction(new BeforeOperationArgs(valid));
        op.beginOperationTransaction(new BeginOperationTransactionArgs(valid));
        return errors;
    }

    /** Reads the stored task until its background run has left C, for ten seconds at most. */
    public static DynamicObject awaitTask(long taskId) throws InterruptedException {
        // Polls for at most 10 000 ms. After the deadline the task is returned as read, even if it
        // is still C.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (true) {
            // Re-reads the stored task on every pass. Index 0 requires the task to exist; an empty
            // result throws ArrayIndexOutOfBoundsException.
            DynamicObject task = new SWCDataServiceHelper(TASK).query("",
                    new QFilter[]{new QFilter("id", "=", taskId)})[0];
            if (!"C".equals(task.getString("taskexecutestatus")) || System.currentTimeMillis() > deadline) {
                return task;
            }
            // Waits 20 ms between reads, which is about 500 reads before the deadline.
            Thread.sleep(20L);
        }
    }

    /**
     * Arguments come in key/value pairs. An odd count throws ArrayIndexOutOfBoundsException at i +
     * 1, and a key that is not a String throws ClassCastException. A repeated key is set again
     * with the later value.
     */
    public static DynamicObject record(String entityName, Object... keysAndValues) {
        DynamicObject record = new DynamicObject(entityName);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            record.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return record;
    }

    public static DynamicObjectCollection entries(DynamicObject... rows) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.addAll(Arrays.asList(rows));
        return entries;
    }

    /** An audited version of a collaboration rule with one payroll activity. */
    public static DynamicObject rule(String type, long id, long boId, String current, String name,
            DynamicObject org, DynamicObject subscriber, DynamicObject act) {
        // current is stored as iscurrentversion. Every rule is created enabled and in status C
        // with one activity entry, so a caller changes enable or status afterwards to build a
        // failing case.
        return record(type, "id", id, "boid", boId, "iscurrentversion", current, "name", name, "enable", "1",
                "status", "C", "useorg", org, "msgsubscriber", subscriber,
                "entryentity", entries(record("entry", "payrollact", act)));
    }

    public static DynamicObject task(long id, int executeSeq, String status, String msgContent, DynamicObject... rows) {
        // The received message gets subscription number "MSG-" plus the task id and action type
        // "new". taskexecutenum is not set here.
        return record(TASK, "id", id, "executeseq", executeSeq, "enable", "1", "taskexecutestatus", status,
                "orgmsgrecvcenter", record("hpdi_orgmsgrecvcenter", "msgsubno", "MSG-" + id, "msgcontent", msgContent,
                        "msgaction", record("msgaction", "actiontype", "new")),
                "entryentity", entries(rows));
    }

    public static DynamicObject row(int seq, String ruleClass, DynamicObject rule, boolean stopAfterFail) {
        // Each row starts in status B. The background run skips only rows in D, so every row built
        // here is run.
        return record("entry", "seq", seq, "collaruleclass", ruleClass, "collarule", rule,
                "stopexecafterfail", stopAfterFail, "taskexecutestatusent", "B");
    }

    public static void save(DynamicObject... records) {
        SaveServiceHelper.update(records);
    }

    private static void print(String operation, Map<DynamicObject, List<String>> errors) {
        // Prints one line per record: the operation, entity name and id, then "通过" when there are
        // no messages, or the messages joined with " | ".
        errors.forEach((record, messages) -> System.out.printf("%s %s %d: %s%n", operation, record.getEntityName(),
                record.getLong("id"), messages.isEmpty() ? "通过" : String.join(" | ", messages)));
    }
}
