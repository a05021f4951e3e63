// Stand-in for the payroll accounting app's execution of a collaboration rule: records the execution in the
// stand-in DataStore, and fails for a rule that is not enabled.
package kd.swc.hsas.business.cloudcolla;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;

public class CollaRuleExecutor {
    public static void execute(String ruleClass, DynamicObject rule, CoreHRMessageContentEntity message) {
        if (!"1".equals(rule.getString("enable"))) {
            throw new IllegalStateException("协作规则" + rule.getString("name") + "不可用，执行失败。");
        }
        DynamicObject execution = new DynamicObject("hsas_collaruleexecution");
        execution.set("collaruleclass", ruleClass);
        execution.set("collarule", rule.getLong("id"));
        execution.set("msgsubno", message.getMsgSubNo());
        execution.set("msgcontent", message.getContent());
        DataStore.save(new DynamicObject[]{execution});
    }
}
