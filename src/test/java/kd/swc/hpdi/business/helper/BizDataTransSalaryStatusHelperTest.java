/*
 * Checks that refreshBizDataBillTransStatus, called with an empty list, sets each seeded bill's
 * transsalarystatus from the enttranssalarystatus values of its entries and resets ischange,
 * except for a bill it leaves as it was.
 */
package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Host;
import standin.Store;

class BizDataTransSalaryStatusHelperTest {

    @Test
    void derivesTheBillStatusFromMixedEntries() {
        Host.reset();
        Store.seed(JSON.parseObject("{'hpdi_bizdatabill':[{'id':1,'billno':'B1','ischange':'1'},{'id':2,'billno':'B2','ischange':'1'},"
                + "{'id':3,'billno':'B3','ischange':'1','transsalarystatus':'14'}],"
                + "'hpdi_bizdatabillent':[{'bizdatabillid':1,'enttranssalarystatus':'1'},{'bizdatabillid':1,'enttranssalarystatus':'3'},"
                + "{'bizdatabillid':2,'enttranssalarystatus':'3'},{'bizdatabillid':2,'enttranssalarystatus':'6'},{'bizdatabillid':2,'enttranssalarystatus':'4'},"
                + "{'bizdatabillid':3,'enttranssalarystatus':'3'}],"
                + "'hpdi_bizdata':[{'applyno':'B3','bizdatastatus':'2'}]}"));

        // The id list is empty, yet all three seeded bills are checked afterwards.
        BizDataTransSalaryStatusHelper.refreshBizDataBillTransStatus(Collections.emptyList());

        SWCDataServiceHelper bills = new SWCDataServiceHelper("hpdi_bizdatabill");
        // Bill 1 has entries at "1" and "3" and ends at "8". Bill 2 has entries at "3", "6" and
        // "4" and ends at "9". Both get ischange "0".
        assertBill(bills.queryOne("transsalarystatus, ischange", 1L), "8", "0");
        assertBill(bills.queryOne("transsalarystatus, ischange", 2L), "9", "0");
        // Bill 3 already holds "14" and still has an hpdi_bizdata row with applyno B3 at status
        // "2". It keeps both "14" and ischange "1".
        assertBill(bills.queryOne("transsalarystatus, ischange", 3L), "14", "1");
    }

    private static void assertBill(DynamicObject bill, String status, String isChange) {
        assertEquals(status, bill.getString("transsalarystatus"));
        assertEquals(isChange, bill.getString("ischange"));
    }
}
