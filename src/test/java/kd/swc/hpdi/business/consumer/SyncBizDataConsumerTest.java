/*
 * Drives the consumer of the syncbizdata queue for bill 100 and checks the stored results. In the
 * first test BD-1 is pushed to hsas_bizdata, BD-2 fails for lack of a salary file, the bill's
 * statuses are recomputed and its calsalary mutex is released. In the second test one broken entry
 * fails the whole submission batch, so both entries are marked failed with the generic error and
 * the bill counts two failures. SEED is shared, and the second test alters it by plain text
 * replacement.
 */
package kd.swc.hpdi.business.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Collections;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataBillMutexHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Host;
import standin.Store;

class SyncBizDataConsumerTest {

    /**
     * Employee 21 has salary file 41 and employee 22 has none; the bill is already in transfer
     * status 14 (PUSHING_SALARY), and its two entries each hold item 51 for March 2025.
     */
    private static final String SEED = "{'bos_user':[{'id':1}],'hrpi_employee':[{'id':21},{'id':22}],"
                + "'hrpi_empposorgrel':[{'id':31,'employee':21},{'id':32,'employee':22}],'hsas_salaryfile':[{'id':41,'employee':21}],"
                + "'hsbs_datatype':[{'id':1010,'number':'1010_S'}],'hsbs_bizitem':[{'id':51,'datatype':1010}],"
                + "'hsbs_calperiodtype':[{'id':61,'entryentity':[{'startdate':'2025-03-01','enddate':'2025-03-31','periodnumber':'2025-03'}]}],"
                + "'hsbs_calperiod':[{'id':62,'number':'2025-03'}],"
                + "'hsbs_bizdataobjrule':[{'id':71,'default':true,'enable':'1','iscurrentversion':true}],"
                + "'hsbs_bizitemgroup':[{'id':81,'modeltype':'1','transalarymode':'0','calperiodtype':61,'bizdataobjrule':71}],"
                + "'hsas_paynode':[{'calperiodtype':61,'periodnumber':'2025-03','starttime':'2020-01-01','endtime':'2099-12-31'}],"
                + "'hpdi_bizdatabill':[{'id':100,'billno':'BILL-001','billstatus':'C','datastatus':'1','billtype':'1','handletype':'A',"
                + "'creator':1,'calperiod':62,'bizitemgroup':81,'mulbizitem':[51],'transsalarystatus':'14'}],"
                + "'hpdi_bizdatabillent':[{'bizdatabillid':100,'bizdatacode':'BD-1','bizdatastatus':' ','empposorgrel':31,"
                + "'entryentity':[{'bizitem':51,'value':'150','effectivedate':'2025-03-01'}]},"
                + "{'bizdatabillid':100,'bizdatacode':'BD-2','bizdatastatus':' ','empposorgrel':32,"
                + "'entryentity':[{'bizitem':51,'value':'120','effectivedate':'2025-03-01'}]}]}";

    @Test
    void submitsPushesAndRefreshesTheBill() {
        Host.reset();
        Store.seed(JSON.parseObject(SEED));
        // The calsalary mutex is held on the bill before publishing, so the final check shows that
        // the consumer released it.
        BizDataBillMutexHelper.requireBillMutex(100L, "calsalary");

        Host.publish("kd.swc.hpdi.syncbizdata_queue", Collections.singletonMap("bizdatabillid", 100L));
        Host.drain();

        assertTrue(Host.failures().isEmpty(), Host.failures().toString());
        DynamicObject[] rows = new SWCDataServiceHelper("hpdi_bizdata").query("bizdatacode, bizdatastatus, errormsg", new QFilter[0], "bizdatacode");
        // Rows are ordered by bizdatacode: BD-1 gets status 3, and BD-2 gets status 4 with the
        // no-salary-file message; only BD-1 reaches hsas_bizdata.
        assertEquals("3", rows[0].getString("bizdatastatus"));
        assertEquals("4", rows[1].getString("bizdatastatus"));
        assertEquals("未匹配到薪资档案。", rows[1].getString("errormsg"));
        DynamicObject[] pushed = new SWCDataServiceHelper("hsas_bizdata").query("bizdatacode, salaryfile", new QFilter[0]);
        assertEquals(1, pushed.length);
        assertEquals("BD-1", pushed[0].getString("bizdatacode"));
        DynamicObject bill = new SWCDataServiceHelper("hpdi_bizdatabill").queryOne("datastatus, bizdatafailcount, transsalarystatus, ischange", 100L);
        assertEquals("2", bill.getString("datastatus"));
        assertEquals(0, bill.getInt("bizdatafailcount"));
        // With one entry pushed and one failed, the transfer status becomes 9 (SUB_PUSHED_FAIL),
        // the fail count stays 0 and ischange is reset to 0.
        assertEquals("9", bill.getString("transsalarystatus"));
        assertEquals("0", bill.getString("ischange"));
        assertTrue(BizDataBillMutexHelper.checkBillMutex(Collections.singletonList(100L)).isEmpty());
    }

    @Test
    void aBatchThatFailsLeavesItsEntriesFailedAndTheSubmissionEnds() {
        Host.reset();
        // Removing the bizitem from BD-2's detail leaves an entry without an item, and that is
        // expected to make the submission batch fail.
        Store.seed(JSON.parseObject(SEED.replace("[{'bizitem':51,'value':'120'", "[{'value':'120'")));

        // The time limit makes a submission that hangs after a failed batch fail the test instead
        // of blocking it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            Host.publish("kd.swc.hpdi.syncbizdata_queue", Collections.singletonMap("bizdatabillid", 100L));
            Host.drain();
        });

        DynamicObject[] entries = new SWCDataServiceHelper("hpdi_bizdatabillent").query("bizdatastatus, errormsg", new QFilter[0]);
        assertEquals(2, entries.length);
        // Both entries, including the well-formed BD-1, get status 2 and the generic program-error
        // message, and nothing reaches hpdi_bizdata, so the batch fails as a whole.
        for (DynamicObject entry : entries) {
            assertEquals("2", entry.getString("bizdatastatus"));
            assertEquals("程序异常，请联系系统管理员。", entry.getString("errormsg"));
        }
        assertEquals(0, new SWCDataServiceHelper("hpdi_bizdata").query("id", new QFilter[0]).length);
        DynamicObject bill = new SWCDataServiceHelper("hpdi_bizdatabill").queryOne("datastatus, bizdatafailcount", 100L);
        // The bill ends with datastatus 4 and a fail count of 2, one per entry.
        assertEquals("4", bill.getString("datastatus"));
        assertEquals(2, bill.getInt("bizdatafailcount"));
    }
}
