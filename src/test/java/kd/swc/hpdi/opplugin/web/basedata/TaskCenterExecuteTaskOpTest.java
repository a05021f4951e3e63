/*
 * Tests the operation that executes collaboration tasks. Each test seeds rules and tasks into the
 * in-memory DataStore, runs executeTasks with an execution manner and task ids, and waits for the
 * task with awaitTask. It then checks the task's status, failure message and run count, the status
 * of each entry row, and the hsas_collaruleexecution records that rule execution leaves behind.
 * The seed saves, for each of CDM and HSAS, rule 10 or 20 with flag "1" and rule 11 or 21 with
 * flag "0". Task rows refer to 11 and 21, and a successful run is expected to move them to 10 and
 * 20.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import static host.HpdiExample.CDM;
import static host.HpdiExample.HSAS;
import static host.HpdiExample.TASK;
import static host.HpdiExample.awaitTask;
import static host.HpdiExample.executeTasks;
import static host.HpdiExample.record;
import static host.HpdiExample.row;
import static host.HpdiExample.rule;
import static host.HpdiExample.save;
import static host.HpdiExample.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaskCenterExecuteTaskOpTest {
    /**
     * A two-entry message array. A task given 2 is expected to dispatch only the second entry, and
     * a task given 3 finds no entry and fails.
     */
    private static final String MESSAGES = "[{\"empnumber\":\"001\"},{\"empnumber\":\"002\"}]";
    private final DynamicObject org = record("bos_org", "id", 100L);
    private final DynamicObject subscriber = record("hpdi_msgsubscriber", "id", 500L);
    private final DynamicObject act = record("hsas_payrollact", "id", 2001L);
    private final DynamicObject cdmOld = rule(CDM, 11L, 10L, "0", "核定协作", org, subscriber, act);
    private final DynamicObject hsasOld = rule(HSAS, 21L, 20L, "0", "算薪协作", org, subscriber, act);

    @BeforeEach
    void seed() {
        // DataStore is static, so without clearing it records from earlier tests would show up in
        // later queries, such as query(TASK).
        DataStore.clear();
        save(rule(CDM, 10L, 10L, "1", "核定协作", org, subscriber, act), cdmOld,
                rule(HSAS, 20L, 20L, "1", "算薪协作", org, subscriber, act), hsasOld);
    }

    /**
     * Reads one key from each entry row, in row order. A dotted key such as "collarule.id" reads
     * through the referenced record, and the stub's getString gives "" when the key is missing.
     */
    private static List<String> statuses(DynamicObject task, String key) {
        DynamicObjectCollection rows = task.getDynamicObjectCollection("entryentity");
        return rows.stream().map(row -> row.getString(key)).toList();
    }

    @Test
    void executesPendingRulesAtTheirCurrentVersionWithTheSeqMessage() throws InterruptedException {
        save(task(1L, 2, "B", MESSAGES, row(1, CDM, cdmOld, false), row(2, HSAS, hsasOld, false)));
        // The empty list for the single task means no validator refused it.
        assertEquals(List.of(), executeTasks("auto", 1L).values().iterator().next());
        DynamicObject task = awaitTask(1L);
        assertEquals("D", task.getString("taskexecutestatus"));
        // A successful run counts 1; the failing runs in later tests keep 0.
        assertEquals(1, task.getInt("taskexecutenum"));
        assertEquals(List.of("D", "D"), statuses(task, "taskexecutestatusent"));
        assertEquals(List.of("auto", "auto"), statuses(task, "taskexecmanner"));
        assertEquals(List.of("10", "20"), statuses(task, "collarule.id"));
        List<String> executed = DataStore.query("hsas_collaruleexecution").stream()
                .map(execution -> execution.getLong("collarule") + execution.getString("msgcontent")).toList();
        // Each value is the rule id followed by the message content, so "10{"empnumber":"002"}"
        // means rule 10 received the second message.
        assertEquals(List.of("10{\"empnumber\":\"002\"}", "20{\"empnumber\":\"002\"}"), executed);
    }

    @Test
    void validatorsRefuseExecutingSucceededAndDisabledTasks() {
        DynamicObject disabled = task(3L, 1, "B", MESSAGES);
        disabled.set("enable", "0");
        // Task 1 has status C, task 2 has D, and task 3 is B but disabled, so each should meet a
        // different validator message.
        save(task(1L, 1, "C", MESSAGES), task(2L, 1, "D", MESSAGES), disabled);
        Map<DynamicObject, List<String>> errors = executeTasks("manual", 1L, 2L, 3L);
        // The messages are compared in the order the returned map gives them: tasks 1, 2, 3.
        assertEquals(List.of(List.of("协作任务执行中，不允许重复执行。"), List.of("协作任务已执行成功，不允许重复执行。"),
                List.of("协作任务已禁用，不允许执行。")), List.copyOf(errors.values()));
        // Refused tasks keep the status they had before the run.
        assertEquals(List.of("C", "D", "B"), DataStore.query(TASK).stream().map(task -> task.getString("taskexecutestatus")).toList());
    }

    @Test
    void taskWithoutItsMessageFailsAndIsNotDispatched() throws InterruptedException {
        // Task 1 asks for the third of two messages, and task 2 has content that is not JSON. Both
        // are expected to fail with the same message and to dispatch nothing.
        save(task(1L, 3, "B", MESSAGES, row(1, CDM, cdmOld, false)),
                task(2L, 1, "E", "not json", row(1, CDM, cdmOld, false)));
        executeTasks("manual", 1L, 2L);
        for (long taskId = 1L; taskId <= 2L; taskId++) {
            DynamicObject task = awaitTask(taskId);
            assertEquals("E", task.getString("taskexecutestatus"));
            assertEquals("该协作任务的已订阅业务事件中没有任何有效数据。", task.getString("executefailmsg"));
            assertEquals(0, task.getInt("taskexecutenum"));
        }
        assertEquals(List.of(), DataStore.query("hsas_collaruleexecution"));
    }

    @Test
    void ruleWithoutCurrentVersionStopsTheRun() throws InterruptedException {
        // Rule 31 points to 30, which is never saved, so it has no current version.
        DynamicObject orphan = rule(HSAS, 31L, 30L, "0", "废弃协作", org, subscriber, act);
        save(orphan, task(1L, 1, "E", MESSAGES, row(2, CDM, cdmOld, false), row(1, HSAS, orphan, true)));
        executeTasks("manual", 1L);
        DynamicObject task = awaitTask(1L);
        assertEquals("E", task.getString("taskexecutestatus"));
        assertEquals("协作规则没有可用的最新版本，无法执行。", task.getString("executefailmsg"));
        // The HSAS row, numbered 1, fails first, and the CDM row, numbered 2, stays at B because
        // the run stops.
        assertEquals(List.of("B", "E"), statuses(task, "taskexecutestatusent"));
        // The failing row's rule reference is cleared rather than left on the old version.
        assertNull(task.getDynamicObjectCollection("entryentity").get(1).getDynamicObject("collarule"));
    }

    @Test
    void rowAlreadySucceededIsKept() throws InterruptedException {
        DynamicObject disabled = rule(HSAS, 30L, 30L, "1", "停用协作", org, subscriber, act);
        disabled.set("enable", "0");
        DynamicObject done = row(1, HSAS, disabled, false);
        Date doneAt = new Date(0L);
        done.set("taskexecutestatusent", "D");
        done.set("taskexecutetime", doneAt);
        // The task starts at E, so a failed task can be run again.
        save(disabled, task(1L, 1, "E", "{\"empnumber\":\"003\"}", done, row(2, CDM, cdmOld, false)));
        executeTasks("manual", 1L);
        DynamicObject task = awaitTask(1L);
        assertEquals("D", task.getString("taskexecutestatus"));
        // The skipped row keeps its earlier time, epoch 0.
        assertEquals(doneAt, task.getDynamicObjectCollection("entryentity").get(0).get("taskexecutetime"));
        // The single execution record comes from the CDM row and carries the task's single-object
        // message.
        assertEquals("{\"empnumber\":\"003\"}", DataStore.query("hsas_collaruleexecution").get(0).getString("msgcontent"));
    }
}
