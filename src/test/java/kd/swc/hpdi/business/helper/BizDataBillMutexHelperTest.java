/*
 * Checks the bill mutex of BizDataBillMutexHelper. requireBillMutex takes a lock per bill and
 * operation key, checkBillMutex gives one message per locked bill, and releaseBillMutex frees a
 * lock. The current user set on RequestContext decides who holds each lock. The tests also cover
 * mapping bizdata ids to bill ids through applyno and the batch status update.
 */
package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Host;
import standin.Store;

class BizDataBillMutexHelperTest {

    @BeforeEach
    void seed() {
        Host.reset();
        Store.seed(JSON.parseObject("{'bos_user':[{'id':1,'username':'admin'},{'id':2,'username':'clerk'}],"
                + "'hpdi_bizdatabill':[{'id':100,'billno':'BILL-100'},{'id':101,'billno':'BILL-101'},{'id':102,'billno':'BILL-102'}],"
                + "'hpdi_bizdata':[{'id':1,'applyno':'BILL-100','bizdatastatus':'1'},{'id':2,'applyno':'BILL-100','bizdatastatus':'4'},"
                + "{'id':3,'applyno':'BILL-100','bizdatastatus':'3'},{'id':4,'applyno':'BILL-101','bizdatastatus':'1'}]}"));
    }

    @Test
    void locksReleasesAndUpdatesStatuses() {
        RequestContext.get().setCurrUserId(1L);
        assertTrue(BizDataBillMutexHelper.requireBillMutex(100L, "calsalary"));
        // Only bill 100 is locked, so asking about 100 and 101 yields a single message.
        assertEquals(1, BizDataBillMutexHelper.checkBillMutex(Arrays.asList(100L, 101L)).size());
        assertTrue(BizDataBillMutexHelper.releaseBillMutex(100L, "calsalary"));
        assertTrue(BizDataBillMutexHelper.checkBillMutex(Arrays.asList(100L)).isEmpty());

        SWCDataServiceHelper data = new SWCDataServiceHelper("hpdi_bizdata");
        // Data rows 1 and 2 both have applyno BILL-100, so they map to the single bill id 100.
        assertEquals(Arrays.asList(100L), BizDataBillMutexHelper.getBillIdsByDataIds(data, Arrays.asList(1L, 2L)));
        // Within BILL-100, statuses '1' and '4' match rows 1 and 2, which become '2'; row 3 with
        // status '3' is skipped. The returned count is 2, and row 4 of BILL-101 is untouched.
        assertEquals(2, BizDataBillMutexHelper.batchUpdateBizDataIntermediateStatus("BILL-100",
                new HashSet<>(Arrays.asList("1", "4")), "2", 100, false));
        assertEquals(2, data.query("id", new QFilter[]{new QFilter("bizdatastatus", "=", "2")}).length);
    }

    @Test
    void lockingIsAllOrNothingAndASecondHolderIsExplained() {
        RequestContext.get().setCurrUserId(1L);
        assertTrue(BizDataBillMutexHelper.requireBillMutex(101L, "calsalary"));
        RequestContext.get().setCurrUserId(2L);
        // Bill 101 is held by user 1, so user 2's request for bills 100 and 101 fails as a whole
        // and leaves 100 unlocked as well.
        assertFalse(BizDataBillMutexHelper.requireBillMutex(Arrays.asList(100L, 101L), "rollbackbizdata"));
        assertTrue(BizDataBillMutexHelper.checkBillMutex(Arrays.asList(100L)).isEmpty());
        List<String> messages = BizDataBillMutexHelper.checkBillMutex(Arrays.asList(101L));
        assertEquals(1, messages.size());
        // The message names the holder's username and the locked bill's number.
        assertTrue(messages.get(0).contains("admin") && messages.get(0).contains("BILL-101"), messages.get(0));
        assertFalse(BizDataBillMutexHelper.releaseBillMutex(101L, "rollbackbizdata"));
        assertTrue(BizDataBillMutexHelper.checkBillMutex(Arrays.asList(101L)).isEmpty());
    }
}
