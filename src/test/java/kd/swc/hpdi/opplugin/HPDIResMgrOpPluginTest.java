/*
 * Checks that three HPDIResMgrOpPlugin message getters return their texts with the given row
 * number and name filled in. The not-in-pay-node-time text comes back with its {0}~{1}
 * placeholders still unfilled.
 */
package kd.swc.hpdi.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HPDIResMgrOpPluginTest {
    @Test
    void messagesComeBackFilled() {
        assertEquals("“业务数据分录”第3行，业务项目“基本工资”不是有效状态。",
                HPDIResMgrOpPlugin.getMsgOfBizItemNotValid(3, "基本工资"));
        assertEquals("“业务数据分录”第7行，提报维度为必录，请按要求填写。", HPDIResMgrOpPlugin.getMsgOfBizDataDimMustInput(7));
        assertEquals("当前时间不在时间窗口范围内 {0}~{1}，请调整提报类型为“例外提报”。", HPDIResMgrOpPlugin.getMsgOfNotInPayNodeTime());
    }
}
