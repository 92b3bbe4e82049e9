/*
 * Exercises BizDataUpdateHelper's update entry point and its lock methods. updateBizData takes
 * maps built by entry() and reports overall success in its result, and it also writes a success
 * flag into each input map. The tests check the rows, bill entries, operate log and sent messages
 * it leaves behind. requireMutex, checkMutex and releaseMutex run under different current user ids
 * set on RequestContext, to show who holds a lock and what happens when another user tries to take
 * or free it.
 */
package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import standin.Host;
import standin.Store;

class BizDataUpdateHelperTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own helper.
     */
    private final BizDataUpdateHelper helper = new BizDataUpdateHelper();

    @BeforeEach
    void seed() {
        Host.reset();
        // User 1 (admin) created bill B1, whose two entries match rows D1 and D2. Group 10 is
        // named Allowances, and the reject message is expected to contain that name.
        Store.seed(JSON.parseObject("{'bos_user':[{'id':1,'username':'admin'},{'id':2,'username':'clerk'}],"
                + "'hsbs_bizitemgroup':[{'id':10,'name':'Allowances'}],'hsbs_bizitem':[{'id':501,'cycle':'0'}],"
                + "'hpdi_bizdatabill':[{'id':100,'billno':'B1','creator':1,'bizitemgroup':10,"
                + "'entryentity':[{'bizdatacode':'D1','enttranssalarystatus':'3'},{'bizdatacode':'D2','enttranssalarystatus':'3'}]}],"
                + "'hpdi_bizdata':[{'id':1,'bizdatacode':'D1','applyno':'B1','bizdatastatus':'3','billtype':'1','submission':'1','bizitem':501,'bizitemgroup':10,'expirydate':'2024-12-31'},"
                + "{'id':2,'bizdatacode':'D2','applyno':'B1','bizdatastatus':'3','billtype':'1','submission':'1','bizitem':501,'bizitemgroup':10}]}"));
    }

    @Test
    void verticalRejectNotifiesTheCreatorAndExpiryIsUpdated() throws Exception {
        List<Map<String, Object>> rejects = Arrays.asList(entry("D1", "6"), entry("D2", "6"));
        // Both entries reject rows of the same bill B1, and one message goes to that bill's
        // creator, user 1.
        Map<String, Object> result = helper.updateBizData(rejects);
        assertEquals(Boolean.TRUE, result.get("success"));
        // The per-entry success flag is checked on the caller's own map, not on the returned
        // result.
        assertEquals(Boolean.TRUE, rejects.get(1).get("success"));
        SWCDataServiceHelper data = new SWCDataServiceHelper("hpdi_bizdata");
        assertEquals(2, data.query("id", new QFilter[]{new QFilter("bizdatastatus", "=", "6")}).length);
        DynamicObject entry = new SWCDataServiceHelper("hpdi_bizdatabillent").queryOne("enttranssalarystatus, errormsg",
                new QFilter[]{new QFilter("bizdatacode", "=", "D1")});
        assertEquals("6", entry.getString("enttranssalarystatus"));
        // The entry's errormsg is the description that entry() sets, "no salary file".
        assertEquals("no salary file", entry.getString("errormsg"));
        List<MessageInfo> sent = MessageCenterServiceHelper.sent();
        assertEquals(1, sent.size());
        assertEquals(Collections.singletonList(1L), sent.get(0).getUserIds());
        assertTrue(sent.get(0).getContent().contains("Allowances"), sent.get(0).getContent());

        // D3 is seeded after the reject round, so the message count checked at the end still
        // covers only that earlier reject.
        Store.seed(JSON.parseObject("{'hpdi_bizdata':[{'id':3,'bizdatacode':'D3','bizdatastatus':'3','billtype':'1','expirydate':'2024-12-31'}]}"));
        // A null status plus a bsled date makes this an expiry update. expirydate moves from
        // 2024-12-31 to 2025-03-31, an operate-log row keeps both values, and no further message
        // is sent.
        Map<String, Object> expiry = entry("D3", null);
        expiry.put("bsled", SWCDateTimeUtils.parseDate("2025-03-31", "yyyy-MM-dd"));
        helper.updateBizData(Collections.singletonList(expiry));
        assertEquals("2025-03-31", SWCDateTimeUtils.formatDate(data.queryOne("expirydate", 3L).getDate("expirydate")));
        DynamicObject log = new SWCDataServiceHelper("hpdi_bizdataoperatelog").queryOne("beforeupdate, afterupdate",
                new QFilter[]{new QFilter("updatefield", "=", "expirydate")});
        assertEquals("2024-12-31", log.getString("beforeupdate"));
        assertEquals("2025-03-31", log.getString("afterupdate"));
        assertEquals(1, MessageCenterServiceHelper.sent().size());
    }

    @Test
    void moreThan5000EntriesAreRefusedWhole() {
        // 5000 copies plus one more is 5001 entries, and the whole call fails. No row is rejected,
        // not even those among the first 5000.
        List<Map<String, Object>> params = new ArrayList<>(Collections.nCopies(5000, entry("D1", "6")));
        params.add(entry("D2", "6"));
        Map<String, Object> result = helper.updateBizData(params);
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals(0, new SWCDataServiceHelper("hpdi_bizdata").query("id",
                new QFilter[]{new QFilter("bizdatastatus", "=", "6")}).length);
    }

    @Test
    void locksAreAllOrNothingAndASecondHolderIsExplained() {
        // Lock ownership follows the current user, so changing the RequestContext user id changes
        // who is asking.
        RequestContext.get().setCurrUserId(1L);
        assertTrue(helper.requireMutex("hpdi_bizdata", Arrays.asList(1L), "modify"));
        RequestContext.get().setCurrUserId(2L);
        // User 2 asks for ids 1 and 2 while user 1 holds id 1. The request fails and id 2 is not
        // locked either, as the checkMutex call on id 2 shows.
        assertFalse(helper.requireMutex("hpdi_bizdata", Arrays.asList(1L, 2L), "modify"));
        assertTrue(helper.checkMutex("hpdi_bizdata", Arrays.asList(2L)).isEmpty());
        // The one held id yields one message, naming the holder admin and the row's bizdatacode
        // D1.
        List<String> messages = helper.checkMutex("hpdi_bizdata", Arrays.asList(1L, 2L));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("admin") && messages.get(0).contains("D1"), messages.get(0));
        RequestContext.get().setCurrUserId(1L);
        assertTrue(helper.releaseMutex("hpdi_bizdata", Arrays.asList(1L), "modify"));
        assertTrue(helper.checkMutex("hpdi_bizdata", Arrays.asList(1L)).isEmpty());
    }

    @Test
    void aFailedReleaseIsForced() {
        RequestContext.get().setCurrUserId(1L);
        assertTrue(helper.requireMutex("hpdi_bizdata", Arrays.asList(1L), "modify"));
        RequestContext.get().setCurrUserId(2L);
        // A release by a user who is not the holder returns false, yet the check below finds no
        // lock left on id 1.
        assertFalse(helper.releaseMutex("hpdi_bizdata", Arrays.asList(1L), "modify"));
        assertTrue(helper.checkMutex("hpdi_bizdata", Arrays.asList(1L)).isEmpty());
    }

    /**
     * Every entry is a reject of model type "1" for business item 501 with description "no salary
     * file". Callers vary only the code and the status.
     */
    private static Map<String, Object> entry(String code, String status) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("bizdatacode", code);
        entry.put("modeltype", "1");
        entry.put("bizitem", 501L);
        entry.put("operate", "reject");
        entry.put("status", status);
        entry.put("description", "no salary file");
        return entry;
    }
}
