/*
 * Task of job hpdi_BizDataBillTransStatusTask_SKDJ_S, dispatched when a push to salary nears its
 * end: recomputes the transfer-to-salary status of every bill flagged as changed (ischange "1").
 */
package kd.swc.hpdi.business.task;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hpdi.business.helper.BizDataTransSalaryStatusHelper;

/**
 * 刷新业务数据单推送算薪状态
 */
public class BizDataBillTransStatusTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(BizDataBillTransStatusTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();
        LOGGER.info("BizDataBillTransStatusTask start execution!");
        // An empty id list takes every bill still flagged as changed.
        BizDataTransSalaryStatusHelper.refreshBizDataBillTransStatus(Collections.emptyList());
        LOGGER.info("BizDataBillTransStatusTask execute finish, spend time: {}ms", System.currentTimeMillis() - startTime);
    }
}
