/*
 * Consumes a queue message carrying an apply number, a list of business data ids and an optional
 * manual-salary flag, and passes them to BizDataHelper.intervalTransSalary, with a log line before
 * and after. The message must be a Map, and a null or empty one is dropped without any call.
 */
package kd.swc.hpdi.business.consumer;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hpdi.business.helper.BizDataHelper;

/**
 * @Description 往薪酬核算业务数据中间表写入数据
 */
public class BizDataTransSalaryConsumer extends HRMessageConsumer {

    private static final Log log = LogFactory.getLog(BizDataTransSalaryConsumer.class);

    @Override
    public void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {

        Map<String, Object> messageData = (Map<String, Object>)message;
        if (null == messageData || messageData.isEmpty()) {
            return;
        }
        String applyno = (String)messageData.get("applyno");
        List<Object> bizDataIds = (List<Object>)messageData.get("bizDataIds");
        // An absent isHandCalSalary key defaults to false, but a key that is present with a null
        // value passes null on.
        Boolean isHandCalSalary = messageData.containsKey("isHandCalSalary") ? (Boolean)messageData.get("isHandCalSalary") : Boolean.FALSE;
        log.info("BizDataTransSalaryConsumer.onMessage, begin, applyno={}, isHandCalSalary={}", applyno, isHandCalSalary);
        BizDataHelper.intervalTransSalary(applyno, bizDataIds, isHandCalSalary);
        log.info("BizDataTransSalaryConsumer.onMessage, end, applyno={}, isHandCalSalary={}", applyno, isHandCalSalary);

    }
}
