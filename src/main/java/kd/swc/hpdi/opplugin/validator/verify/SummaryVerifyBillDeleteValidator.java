/*
 * Blocks deletion of summary verification bills that already have a collaboration task. validate
 * walks every entity in the operation and attaches an error to each one whose linked task center
 * has enable equal to "1".
 */
package kd.swc.hpdi.opplugin.validator.verify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * swc.hpdi.validator
 * <p>
 * 核定结果生成清单删除校验
 *
 */
public class SummaryVerifyBillDeleteValidator extends AbstractValidator {

    // 删除核定结果生成清单时，核定结果生成清单已生成协作任务不允许废弃
    @Override
    public void validate() {
        ExtendedDataEntity[] dataList = getDataEntities();
        for (ExtendedDataEntity data : dataList) {
            DynamicObject dataEntity = data.getDataEntity();
            String enable = dataEntity.getString("taskcenter.enable");
            // The constant is on the left of equals, so a null enable value passes without an
            // error.
            if("1".equals(enable)) {
                addErrorMessage(data,
                        ResManager.loadKDString("核定单已生成协作任务，不允许废弃。", "SummaryVerifyBillDiscardValidator_0",
                                "swc-hpdi-opplugin"));
            }
        }
    }
}
