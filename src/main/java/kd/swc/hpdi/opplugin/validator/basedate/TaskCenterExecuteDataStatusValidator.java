/*
 * Refuses to execute a collaboration task that is not enabled (enable other than "1").
 */
package kd.swc.hpdi.opplugin.validator.basedate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class TaskCenterExecuteDataStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // The constant is compared first, so a null or missing enable also counts as disabled.
            // Each such task gets exactly one message, and any task whose enable is "1" passes.
            if (!"1".equals(dataEntity.getDataEntity().getString("enable"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("协作任务已禁用，不允许执行。",
                        "TaskCenterExecuteDataStatusValidator_0", "swc-hpdi-opplugin"));
            }
        }
    }
}
