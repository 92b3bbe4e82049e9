/*
 * Consumes a message holding a business data bill id, reloads that bill with its selectable
 * properties plus its item group's model type, and hands it to BizDataHelper.submissionDoForTask.
 * Only a bill whose billstatus is C and whose datastatus is 1 is handed on. Any other bill, or an
 * unknown id, ends with a log line and no push. A null or empty message returns at once.
 */
package kd.swc.hpdi.business.consumer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

/**
 * @Description 推送业务数据
 */
public class SyncBizDataConsumer extends HRMessageConsumer {

    private static final Log log = LogFactory.getLog(SyncBizDataConsumer.class);

    @Override
    public void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> messageData = (Map<String, Object>)message;
        if (null == messageData || messageData.isEmpty()) {
            return;
        }
        Long bizdatabillid = (Long)messageData.get("bizdatabillid");
        log.info("SyncBizDataConsumer.onMessage, begin ,bizdatabillid ={}", bizdatabillid);

        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        // The in filter takes a set, which here holds only the status 1.
        Set<String> dataStatusSet = new HashSet<>(4);
        dataStatusSet.add("1");
        QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter bizDataFilter = new QFilter("datastatus", QCP.in, dataStatusSet);
        QFilter bizdatabillidFilter = new QFilter("id", QCP.equals, bizdatabillid);
        // All three filters must hold at once, and queryOne yields null when no row matches, which
        // the next check handles. bizitemgroup.modeltype is appended to the selected fields so it
        // is loaded along with the bill.
        DynamicObject bizDataBill = bizDataBillHelper
            .queryOne(SWCEntityServiceHelper.getSelectProperties(bizDataBillHelper.getEntityName()) + ",bizitemgroup.modeltype", new QFilter[] {billstatusFilter, bizDataFilter, bizdatabillidFilter});
        if (bizDataBill == null) {
            log.info("SyncBizDataConsumer.onMessage, end ,bizdatabillid ={}, bizDataBill is null.", bizdatabillid);
            return;
        }
        BizDataHelper.submissionDoForTask(bizDataBill);
        log.info("SyncBizDataConsumer.onMessage, end ,bizdatabillid ={}", bizdatabillid);

    }

}
