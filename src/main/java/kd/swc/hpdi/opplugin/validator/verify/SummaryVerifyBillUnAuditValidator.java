/*
 * Checks unaudit requests, and only for bills whose billstatus is C, compared case-insensitively;
 * bills in any other status pass. A bill is rejected outright while its task center's
 * taskexecutestatus is C. Otherwise it gets one error per manually verified rule entry, but only
 * when every such entry is in status D or C. Errors are attached per entity, so each bill in a
 * batch is judged on its own.
 */
package kd.swc.hpdi.opplugin.validator.verify;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;

/**
 * swc.hpdi.validator
 * <p>
 * 核定结果生成清单 反审核
 *
 */
public class SummaryVerifyBillUnAuditValidator extends AbstractValidator {

    // 对状态为协作执行中的核定结果生成清单，反审核操作校验
    // 若需要反审核的核定结果生成清单，关联的协作任务下的协作规则，已经根据核定单执行成功了，不允许反审核
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String billStatus = data.getString("billstatus");
            if ("C".equalsIgnoreCase(billStatus)) {
                // 判断状态，若是协作执行中，则不允许反审核
                String taskStatus = data.getString("taskcenter.taskexecutestatus");
                if ("C".equalsIgnoreCase(taskStatus)) {
                    addErrorMessage(dataEntity,  ResManager.loadKDString("反审批失败，协作任务执行中，请等待协作任务完成执行。", "SummaryVerifyBillUnAuditValidator_0",
                            "swc-hpdi-opplugin"));
                } else {
                    // A task center with no entries is not checked further, so the bill may be
                    // unaudited.
                    DynamicObjectCollection taskCenterEntry = data.getDynamicObjectCollection("taskcenter.entryentity");
                    if (!CollectionUtils.isEmpty(taskCenterEntry)) {
                        List<String> msg = new ArrayList<>(taskCenterEntry.size());
                        boolean isAllSuccess = true;
                        for (DynamicObject taskRuleEntryObj : taskCenterEntry) {
                            String exeStatus = taskRuleEntryObj.getString("taskexecutestatusent");
                            // Rows with ismanualverify false are skipped: they neither block the
                            // check nor add a message.
                            if (!taskRuleEntryObj.getBoolean("ismanualverify")) {
                                continue;
                            }
                            // The first manual row in any other status stops the scan and discards
                            // every collected message. For example, manual rows D and B give no
                            // error, while manual rows D and C give two errors.
                            if (!"D".equalsIgnoreCase(exeStatus) &&
                                    !"C".equalsIgnoreCase(exeStatus)) {
                                isAllSuccess = false;
                                break;
                            }
                            msg.add(ResManager.loadKDString("关联的协作任务的协作规则{0}已根据核定单执行成功，不允许反审批。",
                                    "SummaryVerifyBillUnAuditValidator_1",
                                    "swc-hpdi-opplugin",taskRuleEntryObj.getString("collarule.name")));
                        }
                        // With no manual rows the list stays empty, so nothing is added in that
                        // case either.
                        if (isAllSuccess) {
                            for (String sub : msg) {
                                addErrorMessage(dataEntity,  sub);
                            }
                        }
                    }
                }
            }
        }
    }
}
