/*
 * Refuses to execute a collaboration task again while it is executing (taskexecutestatus C) or
 * after it has succeeded (D).
 */
package kd.swc.hpdi.opplugin.validator.basedate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class TaskCenterExecuteTaskValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // The status is compared against constants, so a null status does not throw. Only C
            // and D add a message, each task gets at most one, and B, E or null pass.
            String taskStatus = dataEntity.getDataEntity().getString("taskexecutestatus");
            if ("C".equals(taskStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("协作任务执行中，不允许重复执行。",
                        "TaskCenterExecuteTaskValidator_0", "swc-hpdi-opplugin"));
            } else if ("D".equals(taskStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("协作任务已执行成功，不允许重复执行。",
                        "TaskCenterExecuteTaskValidator_1", "swc-hpdi-opplugin"));
            }
        }
    }
}
