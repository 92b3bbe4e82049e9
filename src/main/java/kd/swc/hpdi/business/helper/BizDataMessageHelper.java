/*
 * Notices to bill creators when the salary app rejects or discards their business data: one
 * message per creator, naming the item groups of that creator's bills, sent through the
 * platform's message center.
 */
package kd.swc.hpdi.business.helper;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 业务数据消息提醒
 */
public class BizDataMessageHelper {

    private static final Log LOGGER = LogFactory.getLog(BizDataMessageHelper.class);

    /**
     * 驳回/废弃时提醒提报人
     *
     * @param status 业务数据状态（驳回或薪酬不处理）
     * @param type 页面类型：horizontal、circlepage、notcirclepage
     * @param creatorMap 提报人id -> 业务数据模板名称
     * @param groupId 业务数据模板id
     */
    public static void sendMessageOfRejectOrDiscard(String status, String type, Map<Long, Set<String>> creatorMap,
            Long groupId) {
        String operate = BizDataStatusEnum.SALARY_REJECT.getCode().equals(status)
                ? HPDIResMgrBusiness.getMsgOfReject() : HPDIResMgrBusiness.getMsgOfDiscard();
        String title = MessageFormat.format(HPDIResMgrBusiness.getTitleOfWithdrawOrReject(), operate);
        // 横排数据在业务数据记录上处理，竖排在业务数据上处理
        String entityNumber = "horizontal".equals(type) ? "hpdi_bizdatarecord" : "hpdi_bizdata";
        for (Map.Entry<Long, Set<String>> creator : creatorMap.entrySet()) {
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setType(MessageInfo.TYPE_MESSAGE);
            messageInfo.setTitle(title);
            messageInfo.setContent(MessageFormat.format(HPDIResMgrBusiness.getMsgOfWithdrawOrReject(),
                    String.join("、", creator.getValue()), operate));
            messageInfo.setUserIds(Collections.singletonList(creator.getKey()));
            messageInfo.setSenderName(HPDIResMgrBusiness.getMsgOfSystemSending());
            messageInfo.setTag(HPDIResMgrBusiness.getMsgOfHsasBizData());
            messageInfo.setEntityNumber(entityNumber);
            messageInfo.setBizDataId(groupId);
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
        LOGGER.info("BizDataMessageHelper.sendMessageOfRejectOrDiscard: {} notices, type {}", creatorMap.size(), type);
    }
}
