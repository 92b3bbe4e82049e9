/*
 * Runs unsaved bill entries through a BizDataFilterChain over bill 100 and checks which filter
 * message each failing entry gets; seed, entry and check are static and reused by
 * BizItemFilterTest. check adds the given filters in order, builds the query map from the bill via
 * BizDataBillEntryHelper, and collects responses keyed by bizdatacode, each holding
 * key_result_error_msg and key_present_error_msg. Entries that pass every filter get no response,
 * so the map size counts failing entries.
 */
package kd.swc.hpdi.business.bizdata.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import standin.Host;
import standin.Store;

class BizDataFilterChainTest {

    /** Items 11 (decimal 0..100, group 0..50, 2 places), 12 (amount), 13 (text, 5 long), 14 (date in 2024), 15 (not in the group), 16 (integer, group 0..10); bill 100 of org 1, March 2024. */
    static void seed() {
        Host.reset();
        // Payroll group 51 belongs to the bill's org 1 and group 52 to org 2; BD-OLD is existing
        // data for employment relation 63 on item 11 in period 31, so a new entry for that
        // relation and item collides with it.
        Store.seed(JSON.parseObject("{'bos_org':[{'id':1},{'id':2}],'bd_currency':[{'id':1,'amtprecision':2}],"
                + "'hsbs_datatype':[{'id':1010,'number':'1010_S'},{'id':1020,'number':'1020_S'},{'id':1030,'number':'1030_S'},{'id':1050,'number':'1050_S'},{'id':1040,'number':'1040_S'}],"
                + "'hsbs_bizitem':[{'id':11,'number':'DAYS','name':'Days','datatype':1010,'enable':'1','status':'C','cycle':'0','scalelimit':'2','minvalue':0,'maxvalue':100},"
                + "{'id':12,'number':'AMT','name':'Amount','datatype':1020,'enable':'1','status':'C','currency':[1]},"
                + "{'id':13,'number':'NOTE','name':'Note','datatype':1030,'enable':'1','status':'C','datalength':5},"
                + "{'id':14,'number':'DAY','name':'Day','datatype':1050,'enable':'1','status':'C','earliestdate':'2024-01-01','lastdate':'2024-12-31'},"
                + "{'id':15,'number':'OUT','name':'Outside','datatype':1010,'enable':'1','status':'C'},"
                + "{'id':16,'number':'COUNT','name':'Count','datatype':1040,'enable':'1','status':'C','isminvalnull':true,'ismaxvalnull':true}],"
                + "'hsbs_bizitemgroup':[{'id':21,'modeltype':'1','createorg':1,'entryentity':[{'bizitem':11,'submitminvalue':0,'submitmaxvalue':50},"
                + "{'bizitem':12},{'bizitem':13},{'bizitem':14},{'bizitem':16,'submitmaxvalue':10}]}],"
                + "'hsbs_calperiod':[{'id':31,'startdate':'2024-03-01','enddate':'2024-03-31'}],"
                + "'hsas_payrollgrp':[{'id':51,'org':1},{'id':52,'org':2}],"
                + "'hpdi_bizdatabill':[{'id':100,'billno':'BILL-100','billtype':'1','billstatus':'A','org':1,'bizitemgroup':21,'calperiod':31,'mulbizitem':[11,12,13,14,16]}],"
                + "'hpdi_bizdata':[{'bizdatacode':'BD-OLD','empposorgrel':63,'bizitem':11,'calperiod':31,'bizdatastatus':'1','billtype':'1'}]}"));
    }

    /** An unsaved bill entry (as imported) with one detail. */
    static DynamicObject entry(String code, long rel, long payrollGrp, long item, String value) {
        // Each entry points back to bill 100 through bizdatabillid, and its detail's effective
        // date 2024-03-05 lies inside period 31, March 2024.
        DynamicObject entry = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyDynamicObject();
        entry.set("bizdatabillid", 100L);
        entry.set("bizdatacode", code);
        entry.set("empposorgrel", rel);
        entry.set("payrollgrp", payrollGrp);
        DynamicObject detail = entry.getDynamicObjectCollection("entryentity").addNew();
        detail.set("bizitem", item);
        detail.set("value", value);
        detail.set("effectivedate", "2024-03-05");
        return entry;
    }

    static Map<String, Map<String, Object>> check(List<DynamicObject> entries, IBizDataFilter... filters) {
        BizDataFilterChain chain = new BizDataFilterChain();
        Arrays.stream(filters).forEach(chain::addFilter);
        Map<String, Object> queryMap = BizDataBillEntryHelper.getQueryMap(BizDataBillEntryHelper.getBizDataBillById(100L));
        Map<String, Map<String, Object>> responses = new HashMap<>();
        chain.doFilter(queryMap, entries, chain, responses);
        return responses;
    }

    @Test
    void eachFailingEntryGetsItsFilterMessage() {
        seed();
        // C1's 12.5 is within item 11's 0..100 and the group's 0..50, so it passes and is
        // rewritten in place to two places, 12.50; C2's 80 is within the item range but over the
        // group's 50.
        DynamicObject ok = entry("C1", 61, 51, 11, "12.5");
        Map<String, Map<String, Object>> responses = check(Arrays.asList(ok, entry("C2", 62, 51, 11, "80"),
                entry("C3", 63, 51, 11, "5"), entry("C4", 64, 52, 11, "5")),
                new BizItemFilter(), new BizItemRepeatFilter(), new PayRollGrpFilter());

        // Three of four entries fail with one message each: C2 on the group range (present code
        // 6), C3 on the collision with BD-OLD (code 1), and C4 because group 52 belongs to org 2
        // rather than the bill's org.
        assertEquals(3, responses.size());
        assertEquals("12.50", ok.getDynamicObjectCollection("entryentity").get(0).getString("value"));
        assertEquals("项目值应符合最小最大输入值要求。", responses.get("C2").get("key_result_error_msg"));
        assertEquals("6", responses.get("C2").get("key_present_error_msg"));
        assertTrue(responses.get("C3").get("key_result_error_msg").toString().endsWith("识别号BD-OLD。"));
        assertEquals("1", responses.get("C3").get("key_present_error_msg"));
        assertEquals("“薪资核算组”与单据的算发薪管理组织不一致。", responses.get("C4").get("key_result_error_msg"));
    }

    @Test
    void anItemOutsideTheBillsGroupGetsItsMessageAndTheOtherEntriesTheirs() {
        seed();
        // Item 15 exists and is enabled but is not in group 21 or the bill's mulbizitem list, so
        // C1 is refused; C3 and C4 still get their own messages, so one entry's failure does not
        // stop the others being checked.
        Map<String, Map<String, Object>> responses = check(Arrays.asList(entry("C1", 61, 51, 15, "5"),
                entry("C3", 63, 51, 11, "5"), entry("C4", 64, 52, 11, "5")),
                new BizItemFilter(), new BizItemRepeatFilter(), new PayRollGrpFilter());

        assertEquals(3, responses.size());
        assertEquals("业务项目“Outside”未匹配到数据（业务项目不存在、不可用或不在当前单据的业务项目范围内）。",
                responses.get("C1").get("key_result_error_msg"));
        assertTrue(responses.get("C3").get("key_result_error_msg").toString().endsWith("识别号BD-OLD。"));
        assertEquals("“薪资核算组”与单据的算发薪管理组织不一致。", responses.get("C4").get("key_result_error_msg"));
    }
}
