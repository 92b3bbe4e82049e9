/*
 * Checks the message getters of HPDIResMgrBusiness: getters that take arguments return text with
 * those arguments filled in, 1500 coming out as 1,500, while the withdraw/reject title and message
 * keep their {0} and {1} placeholders for the caller to fill.
 */
package kd.swc.hpdi.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HPDIResMgrBusinessTest {

    @Test
    void placeholdersAreFilledTheWayEachGetterFillsThem() {
        assertEquals("必录项未录入：name", HPDIResMgrBusiness.getMsgOfMustInput("name"));
        assertEquals("“业务数据”第1,500行，至少填写一个业务项目，请按要求填写。", HPDIResMgrBusiness.getMsgOfEntryNotFillInBizItem(1500));
        assertEquals("更新失效日期需晚于原业务数据已使用的日期区间（开始时间：2026-01，结束日期：2026-01-31）。",
                HPDIResMgrBusiness.getMsgOfUpdateExpiryDateLaterThanPeriod("2026-01", "2026-01-31"));
        assertEquals("业务数据{0}处理提醒", HPDIResMgrBusiness.getTitleOfWithdrawOrReject());
        assertEquals("您提报的【{0}】的业务数据被{1}，请及时处理。", HPDIResMgrBusiness.getMsgOfWithdrawOrReject());
    }
}
