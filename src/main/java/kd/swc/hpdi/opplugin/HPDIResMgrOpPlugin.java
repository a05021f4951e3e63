/*
 * Supplies the localized message texts that the data-integration operation plugins and validators
 * report. Each static method loads a string from the resource bundle by its key and project, and
 * the methods that take arguments fill the numbered placeholders through MessageFormat. No method
 * keeps state, so the methods can be called in any order.
 */
package kd.swc.hpdi.opplugin;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

public class HPDIResMgrOpPlugin {

    public static String getMsgOfPleaseAddBizData() {
        return String.format(ResManager.loadKDString("请先添加业务数据再提交。",
                "BizDataBillSaveValidator_0", "swc-hpdi-opplugin"));
    }

    public static String getMsgOfCanBeSubmittedForStorage() {
        return String.format(ResManager.loadKDString("只可提交审批状态为暂存或待重新提交的单据。",
                "BizDataBillSubmitValidator_0", "swc-hpdi-opplugin"));
    }

    public static String getMsgOfCanBeSubmittedAndEffertForStorage() {
        return String.format(ResManager.loadKDString("只可提交并生效审批状态为暂存的单据。",
                "BizDataBillSaveValidator_1", "swc-hpdi-opplugin"));
    }

    public static String getMsgOfUnlimited() {
        return String.format(ResManager.loadKDString("不限制", "BizDataEntrySaveValidator_01", "swc-hpdi-opplugin"));
    }

    /**
     * The loaded text keeps its {0}~{1} placeholders because no arguments are passed, so the
     * time-window bounds must be substituted by whoever shows this message.
     */
    public static String getMsgOfNotInPayNodeTime() {
        return String.format(ResManager.loadKDString("当前时间不在时间窗口范围内 {0}~{1}，请调整提报类型为“例外提报”。", "BizDataEntrySaveValidator_00", "swc-hpdi-opplugin"));
    }

    public static String getMsgOfTransSalaryProcess() {
        // This key is looked up under the swc-hpdi-formplugin project, unlike the other messages
        // here, which come from swc-hpdi-opplugin.
        return String.format(ResManager.loadKDString("推送算薪已完成，请刷新列表业务数据状态查看处理结果。",
                "BizDataCalSalaryOp_0", "swc-hpdi-formplugin"));
    }

    /**
     * MessageFormat formats the Integer row index as a number with grouping, so in an English
     * locale row 1200 is shown as 1,200.
     */
    public static String getMsgOfBizItemNotValid(Integer index, String bizItemName) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据分录”第{0}行，业务项目“{1}”不是有效状态。",
                "BizDataEntrySaveValidator_34", "swc-hpdi-opplugin"),
                index, bizItemName);
    }

    public static String getMsgOfBizItemNoPerm(Integer index, String bizItemName) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据分录”第{0}行，业务项目“{1}”在提报申请单的算发薪管理组织下不可使用。",
                "BizDataEntrySaveValidator_42", "swc-hpdi-opplugin"),
                index, bizItemName);
    }

    /**
     * Only the row index is substituted here, because the dimension is missing and there is no
     * name to show.
     */
    public static String getMsgOfBizDataDimMustInput(Integer index) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据分录”第{0}行，提报维度为必录，请按要求填写。",
                "BizDataEntrySaveValidator_41", "swc-hpdi-opplugin"),
                index);
    }

    public static String getMsgOfBizDataDimNoPerm(Integer index, String bizDataDimName) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据分录”第{0}行，提报维度“{1}”不在您的权限范围内。",
                "BizDataEntrySaveValidator_43", "swc-hpdi-opplugin"),
                index, bizDataDimName);
    }

    public static String getMsgOfBizDataDimInValid(Integer index, String bizDataDimName) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据分录”第{0}行，提报维度“{1}”不是有效状态。",
                "BizDataEntrySaveValidator_44", "swc-hpdi-opplugin"),
                index, bizDataDimName);
    }
}
