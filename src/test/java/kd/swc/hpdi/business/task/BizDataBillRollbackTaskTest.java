/*
 * Tests the bill rollback task that BizDataHelper.triggerBizDataBillRollbackTask starts and
 * Host.drain runs to the end. Rows held at status "9" either go to "7" or go back to "3" with a
 * message. In the first test the "7" row is the one with an hsas_bizdata row, which is deleted.
 * Entries, records and the bills' transsalarystatus are refreshed, and bill locks taken beforehand
 * are released. The last test checks that a bill whose first batch of records has no business data
 * does not keep the task from finishing.
 */
package kd.swc.hpdi.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.swc.hpdi.business.helper.BizDataBillMutexHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import standin.Host;
import standin.Store;

class BizDataBillRollbackTaskTest {

    @Test
    void withdrawsHeldRowsAndRevertsRefusedOnes() {
        Host.reset();
        // Only BD-1 has an hsas_bizdata row. BD-1 ends at "7", while BD-2 goes back to "3" with
        // the description of fail status 1039.
        Store.seed(JSON.parseObject("{'hsbs_bizitemgroup':[{'id':20,'modeltype':'1'}],"
                + "'hpdi_bizdatabill':[{'id':100,'billno':'B1','bizitemgroup':20,'transsalarystatus':'15','entryentity':["
                + "{'id':101,'bizdatacode':'BD-1','enttranssalarystatus':'3'},{'id':102,'bizdatacode':'BD-2','enttranssalarystatus':'3'}]}],"
                + "'hpdi_bizdata':[{'id':1,'bizdatacode':'BD-1','applyno':'B1','bizdatastatus':'9','billtype':'1','submission':'1','bizitemgroup':20},"
                + "{'id':2,'bizdatacode':'BD-2','applyno':'B1','bizdatastatus':'9','billtype':'1','submission':'1','bizitemgroup':20}],"
                + "'hsas_bizdata':[{'bizdatacode':'BD-1'}]}"));
        BizDataHelper.triggerBizDataBillRollbackTask();
        Host.drain();

        // Host.failures is expected to hold nothing after the drain.
        assertTrue(Host.failures().isEmpty());
        SWCDataServiceHelper data = new SWCDataServiceHelper("hpdi_bizdata");
        assertEquals("7", data.queryOne("bizdatastatus", 1L).getString("bizdatastatus"));
        assertEquals("3", data.queryOne("bizdatastatus", 2L).getString("bizdatastatus"));
        assertEquals(BizDataFailStatusEnum.getDesc("1039"), data.queryOne("errormsg", 2L).getString("errormsg"));
        assertEquals(0, new SWCDataServiceHelper("hsas_bizdata").query("id", new QFilter[0]).length);
        // The run writes one operate-log row and one LogServiceHelper entry.
        assertEquals(1, new SWCDataServiceHelper("hpdi_bizdataoperatelog").query("id", new QFilter[0]).length);
        assertEquals(1, LogServiceHelper.logs().size());
        assertEquals("7", new SWCDataServiceHelper("hpdi_bizdatabillent").queryOne("enttranssalarystatus", 101L)
                .getString("enttranssalarystatus"));
        // The bill moves from "15" to "11", and entry 101 follows its row to "7".
        assertEquals("11", new SWCDataServiceHelper("hpdi_bizdatabill").queryOne("transsalarystatus", 100L)
                .getString("transsalarystatus"));
    }

    /** The README's rollback seed: what a push and the start of a rollback leave, the bills' locks included. */
    @Test
    void theExampleEndsWithRowsWithdrawnOrRefusedAndEveryBillRefreshedAndUnlocked() throws Exception {
        Host.reset();
        Store.seed(JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/rollback.json")), StandardCharsets.UTF_8)));
        // Locks on bills 100 and 200 are taken under the rollbackbizdata operation, and the last
        // assertion checks that the task frees them.
        assertTrue(BizDataBillMutexHelper.requireBillMutex(Arrays.asList(100L, 200L), "rollbackbizdata"));
        BizDataHelper.triggerBizDataBillRollbackTask();
        Host.drain();

        SWCDataServiceHelper data = new SWCDataServiceHelper("hpdi_bizdata");
        // Reading the rows ordered by id lets the four statuses be compared as one list.
        assertEquals(Arrays.asList("7", "3", "7", "7"), Arrays.stream(data.query("bizdatastatus", new QFilter[0], "id"))
                .map(row -> row.getString("bizdatastatus")).collect(Collectors.toList()));
        // Row 1002, the one back at "3", carries a message that starts with the expected
        // expiry-date wording.
        assertTrue(data.queryOne("errormsg", 1002L).getString("errormsg").startsWith("更新失效日期需晚于"));
        assertEquals("7", new SWCDataServiceHelper("hpdi_bizdatarecord").queryOne("bizdatastatus", 3001L).getString("bizdatastatus"));
        SWCDataServiceHelper bills = new SWCDataServiceHelper("hpdi_bizdatabill");
        assertEquals("11", bills.queryOne("transsalarystatus", 100L).getString("transsalarystatus"));
        assertEquals("6", bills.queryOne("transsalarystatus", 200L).getString("transsalarystatus"));
        // No bill is left with ischange "1".
        assertEquals(0, bills.query("id", new QFilter[]{new QFilter("ischange", "=", "1")}).length);
        assertTrue(BizDataBillMutexHelper.checkBillMutex(Arrays.asList(100L, 200L)).isEmpty());
    }

    /** Bill BILL-RB-2 of 250 items rolls back two records at a time; its first two have no business data left. */
    @Test
    void aFullBatchOfRecordsWithoutDataIsPassedOver() throws Exception {
        Host.reset();
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/rollback.json")), StandardCharsets.UTF_8));
        // The second bill gets item ids 1 to 250 in mulbizitem. Two records with no hpdi_bizdata
        // rows are put at the front of the record list under its apply number.
        seed.getJSONArray("hpdi_bizdatabill").getJSONObject(1).put("mulbizitem", JSON.toJSON(LongStream.rangeClosed(1, 250).boxed().collect(Collectors.toList())));
        seed.getJSONArray("hpdi_bizdatarecord").addAll(0, JSON.parseArray("[{'id':2998,'bizdatacode':'BD-GONE-1','applyno':'BILL-RB-2','bizdatastatus':'9'},"
                + "{'id':2999,'bizdatacode':'BD-GONE-2','applyno':'BILL-RB-2','bizdatastatus':'9'}]"));
        Store.seed(seed);

        // assertTimeoutPreemptively stops the run after 30 seconds, so a task that never gets past
        // the empty first batch fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            BizDataHelper.triggerBizDataBillRollbackTask();
            Host.drain();
        });

        SWCDataServiceHelper records = new SWCDataServiceHelper("hpdi_bizdatarecord");
        assertEquals("7", records.queryOne("bizdatastatus", 3001L).getString("bizdatastatus"));
        // Record 3001 still reaches "7", while record 2998, which has no business data, keeps "9".
        assertEquals("9", records.queryOne("bizdatastatus", 2998L).getString("bizdatastatus"));
    }
}
