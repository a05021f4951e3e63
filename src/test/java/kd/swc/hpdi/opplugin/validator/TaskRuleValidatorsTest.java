/*
 * Tests the save and import validators of collaboration task rules through HpdiExample.validate.
 * Before each test the store is cleared and holds only the current CDM rule; a test saves any
 * other rules it needs itself, because the validators find rules in the store. Each test builds a
 * task rule from entries of (type, rule) and compares the full list of messages reported for that
 * one record.
 */
package kd.swc.hpdi.opplugin.validator;

import static host.HpdiExample.CDM;
import static host.HpdiExample.HSAS;
import static host.HpdiExample.entries;
import static host.HpdiExample.record;
import static host.HpdiExample.rule;
import static host.HpdiExample.save;
import static host.HpdiExample.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaskRuleValidatorsTest {
    /**
     * The same org and subscriber sit in cdm and in every task rule, so org and subscriber checks
     * pass unless a test swaps one of them.
     */
    private final DynamicObject org = record("bos_org", "id", 100L);
    private final DynamicObject subscriber = record("hpdi_msgsubscriber", "id", 500L, "substatus", "1", "enable", "1",
            "subscribebd", record("bd", "id", 107010L));
    private final DynamicObject act = record("hsas_payrollact", "id", 2001L, "name", "月度算薪");
    private final DynamicObject cdm = rule(CDM, 10L, 10L, "1", "核定协作", org, subscriber, act);

    @BeforeEach
    void seed() {
        // Clearing first keeps rules saved by one test from being found by another.
        DataStore.clear();
        save(cdm);
    }

    private DynamicObject taskRule(DynamicObject... entries) {
        // Scene app number is upper-case "HPDI", which importAcceptsRuleOfItsOrgAndSubscriber
        // expects to pass, while "hr" is refused.
        return record("hpdi_taskrule", "id", 1L, "boid", 1L, "createorg", org, "msgsubscriber", subscriber,
                "scene", record("scene", "bizappid", record("app", "number", "HPDI")), "entryentity", entries(entries));
    }

    private static DynamicObject entry(String type, DynamicObject rule) {
        return record("entry", "collaruletype", type, "collarule", rule);
    }

    private static List<String> errors(AbstractValidator validator, DynamicObject taskRule) {
        // Only the messages of the one task rule passed in are returned, in the order the
        // validator reported them.
        return validate("hpdi_taskrule", List.of(validator), taskRule).get(taskRule);
    }

    @Test
    void saveAcceptsUsableRules() {
        assertEquals(List.of(), errors(new TaskRuleSaveValidator(), taskRule(entry(CDM, cdm))));
    }

    @Test
    void saveRefusesUnusableRulesAndManualCdm() {
        // disabled differs from a usable rule only in enable "0", and draft only in status "A", so
        // each expected message comes from that single field.
        DynamicObject disabled = rule(HSAS, 30L, 30L, "1", "停用协作", org, subscriber, act);
        disabled.set("enable", "0");
        DynamicObject draft = rule(HSAS, 31L, 31L, "1", "暂存协作", org, subscriber, act);
        draft.set("status", "A");
        save(disabled, draft);
        DynamicObject manual = entry(CDM, cdm);
        manual.set("ismanualverify", true);
        assertEquals(List.of("协作规则停用协作不可用，请重新选择。"), errors(new TaskRuleSaveValidator(), taskRule(entry(HSAS, disabled))));
        assertEquals(List.of("协作规则暂存协作不是已审核，请重新选择。"), errors(new TaskRuleSaveValidator(), taskRule(entry(HSAS, draft))));
        // Rule 99 is never saved, so the lookup finds nothing and the does-not-exist message is
        // expected.
        assertEquals(List.of("协作规则未存协作不存在，请重新选择。"), errors(new TaskRuleSaveValidator(),
                taskRule(entry(HSAS, rule(HSAS, 99L, 99L, "1", "未存协作", org, subscriber, act)))));
        // Setting ismanualverify on a CDM entry is refused on its own; the rule itself is usable.
        assertEquals(List.of("业务类型为“薪酬管理”，不允许手工核定，请重新选择。"), errors(new TaskRuleSaveValidator(), taskRule(manual)));
    }

    @Test
    void saveReportsEachRepeatedActivityOnceInOneMessage() {
        // act is shared by cdm, hsas and hsasAgain, and bonus by bonusHsas and bonusCdm. Entry
        // order is 月度算薪, 月度算薪, 年终奖, 月度算薪, 年终奖, so one message names each repeated activity once,
        // in the order first met.
        DynamicObject bonus = record("hsas_payrollact", "id", 2002L, "name", "年终奖");
        DynamicObject hsas = rule(HSAS, 20L, 20L, "1", "算薪协作", org, subscriber, act);
        DynamicObject hsasAgain = rule(HSAS, 21L, 21L, "1", "补发协作", org, subscriber, act);
        DynamicObject bonusHsas = rule(HSAS, 22L, 22L, "1", "奖金协作", org, subscriber, bonus);
        DynamicObject bonusCdm = rule(CDM, 23L, 23L, "1", "奖金核定", org, subscriber, bonus);
        save(hsas, hsasAgain, bonusHsas, bonusCdm);
        assertEquals(List.of("协作规则设置中存在重复的协作活动“月度算薪”、“年终奖”，请重新选择。"), errors(new TaskRuleSaveValidator(),
                taskRule(entry(CDM, cdm), entry(HSAS, hsas), entry(HSAS, bonusHsas), entry(HSAS, hsasAgain), entry(CDM, bonusCdm))));
    }

    @Test
    void importAcceptsRuleOfItsOrgAndSubscriber() {
        assertEquals(List.of(), errors(new TaskRuleImportValidator(), taskRule(entry(CDM, cdm))));
    }

    @Test
    void importRefusesOtherSceneSubscriberAndOrg() {
        DynamicObject otherApp = taskRule(entry(CDM, cdm));
        otherApp.set("scene", record("scene", "bizappid", record("app", "number", "hr")));
        assertEquals(List.of("只允许引入“所属应用”为薪资数据集成或薪资核算的场景，请重新填写后再试。"),
                errors(new TaskRuleImportValidator(), otherApp));

        // No entries at all, and the subscriber has substatus "0", so only the subscribed-event
        // message is expected.
        DynamicObject unsubscribed = taskRule();
        unsubscribed.set("msgsubscriber", record("hpdi_msgsubscriber", "id", 500L, "substatus", "0", "enable", "1",
                "subscribebd", record("bd", "id", 107010L)));
        assertEquals(List.of("只允许引入订阅方业务类型为算发薪管理，且已订阅并可用的“已订阅业务事件”，请重新填写后再试。"),
                errors(new TaskRuleImportValidator(), unsubscribed));

        DynamicObject otherOrg = taskRule(entry(CDM, cdm));
        otherOrg.set("createorg", record("bos_org", "id", 200L));
        assertEquals(List.of("只允许引入“使用组织”等于协作任务编排的“创建组织”的协作规则。"),
                errors(new TaskRuleImportValidator(), otherOrg));

        // An empty rule type yields two messages in this order: the org message, then the
        // unsupported-type message.
        assertEquals(List.of("只允许引入“使用组织”等于协作任务编排的“创建组织”的协作规则。", "暂不支持该业务类型，请重新选择。"),
                errors(new TaskRuleImportValidator(), taskRule(entry("", cdm))));
    }

    @Test
    void importRefusesAnotherSubscribedEvent() {
        // A stored, audited, current task rule with boid 7 uses subscriber 501, while taskRule
        // uses 500.
        DynamicObject otherSubscriber = record("hpdi_msgsubscriber", "id", 501L);
        DynamicObject otherRule = rule(HSAS, 20L, 20L, "1", "算薪协作", org, otherSubscriber, act);
        save(otherRule, record("hpdi_taskrule", "id", 7L, "boid", 7L, "status", "C", "iscurrentversion", "1",
                "msgsubscriber", otherSubscriber));
        // otherRule is subscribed to 501 while the task rule uses 500, so importing it is refused.
        assertEquals(List.of("该协作规则与协作任务编排的“已订阅业务事件”不一致，不允许引入，请重新填写后再试。"),
                errors(new TaskRuleImportValidator(), taskRule(entry(HSAS, otherRule))));

        DynamicObject audited = taskRule(entry(CDM, cdm));
        // With boid 7 this task rule becomes a version of the stored audited one, and its
        // subscriber 500 differs from the stored 501, so the change is refused.
        audited.set("boid", 7L);
        assertEquals(List.of("不允许修改已审核数据的“已订阅业务事件”，请重新填写后再试。"),
                errors(new TaskRuleImportValidator(), audited));
    }
}
