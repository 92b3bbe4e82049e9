/*
 * Checks two BizDataHelper write paths against seeded hpdi_bizdata rows. rejectBizData takes
 * reject entries keyed by bizdatacode and reports success in the caller's out map. updateBizData
 * applies a push reply's per-code status list and counts failures per apply number in the caller's
 * record map. Both tests start from the same @BeforeEach seed, where rows 1 and 2 share apply
 * number B1 and row 3 points at record 20.
 */
package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Host;
import standin.Store;

class BizDataHelperRejectTest {

    private final SWCDataServiceHelper data = new SWCDataServiceHelper("hpdi_bizdata");

    @BeforeEach
    void seed() {
        Host.reset();
        // Row 3 and record 20 share bizdatacode R1, so rejecting R1 must reach both the row and
        // the record. Row 2 (D2) is left out of the reject list to show that other rows keep
        // status "2".
        Store.seed(JSON.parseObject("{'bos_user':[{'id':2,'name':'Clerk'}],"
                + "'hpdi_bizdatarecord':[{'id':20,'bizdatacode':'R1','bizdatastatus':'3'}],"
                + "'hpdi_bizdata':[{'id':1,'bizdatacode':'D1','applyno':'B1','bizdatastatus':'2'},{'id':2,'bizdatacode':'D2','applyno':'B1','bizdatastatus':'2'},"
                + "{'id':3,'bizdatacode':'R1','bizdatastatus':'3','bizdatarecord':20}]}"));
    }

    @Test
    void rejectSetsStatusAndTheUsersMessageOnRowsAndRecords() {
        Map<String, Object> out = new HashMap<>();
        BizDataHelper.rejectBizData(out, (List) JSON.parseArray("[{'bizdatacode':'D1','userid':2,'errormsg':'wrong amount'},"
                + "{'bizdatacode':'R1','userid':2,'errormsg':'duplicate'}]"));
        assertEquals(Boolean.TRUE, out.get("success"));
        // The stored message is the user's name from bos_user, a colon, then the entry's errormsg:
        // user 2 is Clerk, so "wrong amount" becomes "Clerk:wrong amount".
        assertEquals("Clerk:wrong amount", data.queryOne("bizdatastatus, errormsg", 1L).getString("errormsg"));
        assertEquals("6", data.queryOne("bizdatastatus", 3L).getString("bizdatastatus"));
        DynamicObject record = new SWCDataServiceHelper("hpdi_bizdatarecord").queryOne("bizdatastatus, errormsg", 20L);
        assertEquals("6", record.getString("bizdatastatus"));
        assertEquals("Clerk:duplicate", record.getString("errormsg"));
        assertEquals("2", data.queryOne("bizdatastatus", 2L).getString("bizdatastatus"));
    }

    @Test
    void pushRepliesSetPushedOrFailedByCode() {
        Map<String, DynamicObject> recordMap = new HashMap<>();
        // A reply status of "1" leads to bizdatastatus "3". A status of "0" leads to "4", with
        // errorReason copied into errormsg and the row's applyno written to batchnum.
        BizDataHelper.updateBizData(JSON.parseObject("{'success':true,'result':[{'bizDataCode':'D1','status':'1'},"
                + "{'bizDataCode':'D2','status':'0','errorReason':'no salary file'}]}"), recordMap);
        assertEquals("3", data.queryOne("bizdatastatus", 1L).getString("bizdatastatus"));
        DynamicObject failed = data.queryOne("bizdatastatus, errormsg, batchnum", 2L);
        assertEquals("4", failed.getString("bizdatastatus"));
        assertEquals("no salary file", failed.getString("errormsg"));
        assertEquals("B1", failed.getString("batchnum"));
        // Only D2 failed, so the B1 entry that updateBizData puts into recordMap has othernum 1.
        assertEquals(1, recordMap.get("B1").getInt("othernum"));
    }
}
