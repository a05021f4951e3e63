/*
 * Runs a collaboration task in the background: its rules are executed one by one in seq order
 * with the task's message, and the task and each rule row record how the run went. Rows that
 * have already succeeded are not run again. A failed row whose stopexecafterfail is set stops the
 * run, leaving the rows after it as they were.
 */
package kd.swc.hpdi.business.msgreceive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.cloudcolla.CollaRuleExecutor;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;

public class TaskCenterExecuteAsyncHelper {
    private static final TaskCenterExecuteAsyncHelper INSTANCE = new TaskCenterExecuteAsyncHelper();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "hpdi-taskcenter-execute");
        thread.setDaemon(true);
        return thread;
    });

    public static TaskCenterExecuteAsyncHelper getInstance() {
        return INSTANCE;
    }

    public void executeTask(DynamicObject task, CoreHRMessageContentEntity msg, String taskExecManner) {
        executor.execute(() -> run(task, msg, taskExecManner));
    }

    private void run(DynamicObject task, CoreHRMessageContentEntity msg, String taskExecManner) {
        List<DynamicObject> rows = new ArrayList<>(task.getDynamicObjectCollection("entryentity"));
        rows.sort(Comparator.comparingInt(row -> row.getInt("seq")));
        List<String> failures = new ArrayList<>();
        for (DynamicObject row : rows) {
            if ("D".equals(row.getString("taskexecutestatusent"))) {
                continue;
            }
            row.set("taskexecutetime", new Date());
            row.set("taskexecmanner", taskExecManner);
            String failure = execute(row, msg);
            row.set("taskexecutestatusent", failure == null ? "D" : "E");
            row.set("executefailmsgent", failure == null ? "" : failure);
            if (failure != null) {
                failures.add(failure);
                if (row.getBoolean("stopexecafterfail")) {
                    break;
                }
            }
        }
        // Every row that is not D either failed or was left after a failure, so a task that is
        // not wholly D always has a failure text.
        task.set("taskexecutestatus", failures.isEmpty() ? "D" : "E");
        task.set("executefailmsg", String.join("；", failures));
        task.set("taskexecutenum", task.getInt("taskexecutenum") + 1);
        SaveServiceHelper.update(new DynamicObject[]{task});
    }

    /**
     * Executes the row's rule with the message and returns null, or the failure's text.
     */
    private String execute(DynamicObject row, CoreHRMessageContentEntity msg) {
        DynamicObject collaRule = row.getDynamicObject("collarule");
        if (collaRule == null) {
            return ResManager.loadKDString("协作规则没有可用的最新版本，无法执行。",
                    "TaskCenterExecuteAsyncHelper_0", "swc-hpdi-business");
        }
        try {
            CollaRuleExecutor.execute(row.getString("collaruleclass"), collaRule, msg);
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }
}
