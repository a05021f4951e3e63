/*
 * Tests the delete, discard and unaudit validators of summary verify bills through
 * HpdiExample.validate. Each bill nests its collaboration task, with enable, status and rows,
 * directly under taskcenter. Delete and discard depend on whether that task is enabled. Unaudit
 * depends on the bill status, the task status and the manual-verify rows.
 */
package kd.swc.hpdi.opplugin.validator.verify;

import static host.HpdiExample.entries;
import static host.HpdiExample.record;
import static host.HpdiExample.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import org.junit.jupiter.api.Test;

class SummaryVerifyBillValidatorsTest {
    /**
     * Bills carry no id; each test compares only the messages reported for the one bill it passes
     * in.
     */
    private static DynamicObject bill(String billStatus, String taskEnable, String taskStatus, DynamicObject... rows) {
        return record("hpdi_summaryverifybill", "billstatus", billStatus, "taskcenter", record("hpdi_taskcenter",
                "enable", taskEnable, "taskexecutestatus", taskStatus, "entryentity", entries(rows)));
    }

    private static DynamicObject row(boolean manual, String status, String ruleName) {
        return record("entry", "ismanualverify", manual, "taskexecutestatusent", status,
                "collarule", record("hpdi_collarulecdm", "name", ruleName));
    }

    private static List<String> errors(AbstractValidator validator, DynamicObject bill) {
        return validate("hpdi_summaryverifybill", List.of(validator), bill).get(bill);
    }

    @Test
    void deleteRefusesBillWithEnabledTask() {
        // An enabled task ("1") is refused; the same bill with a disabled task ("0") passes with
        // no messages.
        assertEquals(List.of("核定单已生成协作任务，不允许废弃。"), errors(new SummaryVerifyBillDeleteValidator(), bill("C", "1", "B")));
        assertEquals(List.of(), errors(new SummaryVerifyBillDeleteValidator(), bill("C", "0", "B")));
    }

    @Test
    void discardRefusesBillWithEnabledTask() {
        assertEquals(List.of("核定单已生成协作任务，不允许废弃。"), errors(new SummaryVerifyBillDiscardValidator(), bill("A", "1", "B")));
        assertEquals(List.of(), errors(new SummaryVerifyBillDiscardValidator(), bill("A", "0", "B")));
    }

    @Test
    void unauditNamesEachFinishedManualRule() {
        // With lower-case bill status "c", the manual rows in D and in C are each named in their
        // own message, in row order. The non-manual row in B is not named.
        DynamicObject bill = bill("c", "1", "D", row(true, "D", "核定协作"), row(false, "B", "算薪协作"), row(true, "C", "奖金核定"));
        assertEquals(List.of("关联的协作任务的协作规则核定协作已根据核定单执行成功，不允许反审批。",
                "关联的协作任务的协作规则奖金核定已根据核定单执行成功，不允许反审批。"),
                errors(new SummaryVerifyBillUnAuditValidator(), bill));
    }

    @Test
    void unauditRefusesExecutingTaskAndPassesPendingRowOrUnauditedBill() {
        // Task status C gives the single executing message, even though a manual row in D is
        // present.
        assertEquals(List.of("反审批失败，协作任务执行中，请等待协作任务完成执行。"),
                errors(new SummaryVerifyBillUnAuditValidator(), bill("C", "1", "C", row(true, "D", "核定协作"))));
        // Task status E with one manual row in D and one in B passes. A bill in status B passes
        // even when its manual row is in D.
        assertEquals(List.of(), errors(new SummaryVerifyBillUnAuditValidator(),
                bill("C", "1", "E", row(true, "D", "核定协作"), row(true, "B", "奖金核定"))));
        assertEquals(List.of(), errors(new SummaryVerifyBillUnAuditValidator(), bill("B", "1", "D", row(true, "D", "核定协作"))));
    }
}
