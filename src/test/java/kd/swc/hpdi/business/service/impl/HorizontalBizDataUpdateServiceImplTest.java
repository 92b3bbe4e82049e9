/*
 * Tests the update service returned for "HORIZONTAL", which shows each business data record as one
 * grid row with a column per business item number. assembleSchema builds columns for the given
 * item ids, and assembleData fills one row per record id whose "data" map the tests edit.
 * batchSave then writes the edits back: an emptied or null cell deletes that item's hpdi_bizdata
 * row, a changed cell updates it, and description goes onto the record. The last test reads saved
 * dates back through BizDataHorizonRecordService.
 */
package kd.swc.hpdi.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.bizdata.herizonlist.BizDataHorizonRecordService;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.service.AbstractBizDataUpdateService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import standin.Host;
import standin.Store;

class HorizontalBizDataUpdateServiceImplTest {

    /**
     * Items 11 and 12 are the BI001 and BI002 columns. Item 13 (BI003) is left out, so row 604
     * lies outside the grid.
     */
    private static final List<Long> ITEMS = Arrays.asList(11L, 12L);

    private final SWCDataServiceHelper data = new SWCDataServiceHelper("hpdi_bizdata");

    @BeforeEach
    void seed() {
        Host.reset();
        // Record 501 has values for items 11 and 12. Record 502 has values for items 11 and 13, so
        // when only items 11 and 12 are on the grid, clearing its BI001 still leaves it one value.
        Store.seed(JSON.parseObject("{'hsbs_datatype':[{'id':1010,'storagetype':'text'},{'id':1011,'storagetype':'num'},{'id':1012,'storagetype':'date'}],"
                + "'hsbs_bizitem':[{'id':11,'number':'BI001','datatype':1010},{'id':12,'number':'BI002','datatype':1011},{'id':13,'number':'BI003','datatype':1012}],"
                + "'hpdi_bizdatarecord':[{'id':501,'bizdatacode':'R-1'},{'id':502,'bizdatacode':'R-2'}],"
                + "'hpdi_bizdata':[{'id':601,'bizdatarecord':501,'bizitem':11,'value':'a'},{'id':602,'bizdatarecord':501,'bizitem':12,'value':'5'},"
                + "{'id':603,'bizdatarecord':502,'bizitem':11,'value':'b'},{'id':604,'bizdatarecord':502,'bizitem':13,'value':'2024-03-15'}]}"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void clearsOneValueKeepsAnotherAndAcceptsARecordWithAValueOutsideTheGrid() {
        AbstractBizDataUpdateService service = BizDataHelper.getBizDataUpdateService("HORIZONTAL");
        List<Map<String, Object>> schema = service.assembleSchema(ITEMS, false);
        // Rows come back in the order of the id list, 501 then 502, with values keyed by item
        // number.
        List<Map<String, Object>> rows = service.assembleData(Arrays.asList(501L, 502L), schema, ITEMS).stream()
                .map(r -> (Map<String, Object>) r.get("data")).collect(Collectors.toList());
        assertEquals("a", rows.get(0).get("BI001"));
        assertEquals("5", rows.get(0).get("BI002"));
        // An empty string here and a null on the next row both clear a value, and rows 601 and 603
        // are deleted below.
        rows.get(0).put("BI001", "");
        rows.get(0).put("BI002", "6");
        rows.get(0).put("description", "edited");
        rows.get(1).put("BI001", null);
        assertTrue((Boolean) service.batchSave(rows, ITEMS).get("success"));

        assertNull(data.queryOne("id", 601L));
        assertNull(data.queryOne("id", 603L));
        assertEquals("6", data.queryOne("id", 602L).getString("value"));
        // Row 604 holds item 13, which is not in ITEMS, so batchSave leaves it alone and record
        // 502 is accepted.
        assertNotNull(data.queryOne("id", 604L));
        assertEquals("edited", new SWCDataServiceHelper("hpdi_bizdatarecord").queryOne("description", 501L).getString("description"));
    }

    @Test
    void refusesARecordLeftWithNoValue() {
        // Blanking every grid item of record 501 would leave it with no value. The save is refused
        // as a whole, and row 601 survives.
        Map<String, Object> row = new HashMap<>();
        row.put("dataid", 501L);
        // dataindex 1 is the row number quoted in the error message.
        row.put("dataindex", 1);
        row.put("BI001", "");
        row.put("BI002", "");
        Map<String, Object> result = BizDataHelper.getBizDataUpdateService("HORIZONTAL").batchSave(Collections.singletonList(row), ITEMS);
        assertEquals(Boolean.FALSE, result.get("success"));
        // errorMsg maps each refused record id to its list of messages.
        assertEquals(Collections.singletonMap(501L, Collections.singletonList("“业务数据”第1行，至少填写一个业务项目，请按要求填写。")),
                result.get("errorMsg"));
        assertNotNull(new SWCDataServiceHelper("hpdi_bizdata").queryOne("id", 601L));
    }

    @SuppressWarnings("unchecked")
    @Test
    void aDateSavedOnTheGridShowsOnTheList() throws Exception {
        List<Long> items = Arrays.asList(11L, 13L);
        AbstractBizDataUpdateService service = BizDataHelper.getBizDataUpdateService("HORIZONTAL");
        List<Map<String, Object>> rows = service.assembleData(Arrays.asList(501L, 502L), service.assembleSchema(items, false), items)
                .stream().map(r -> (Map<String, Object>) r.get("data")).collect(Collectors.toList());
        // Dates are passed as Date objects in the BI003 cell. This replaces record 502's
        // 2024-03-15 and adds a value to record 501.
        rows.get(0).put("BI003", SWCDateTimeUtils.parseDate("2026-03-20", "yyyy-MM-dd"));
        rows.get(1).put("BI003", SWCDateTimeUtils.parseDate("2026-03-21", "yyyy-MM-dd"));
        assertTrue((Boolean) service.batchSave(rows, items).get("success"));

        DynamicObjectCollection records = new SWCDataServiceHelper("hpdi_bizdatarecord")
                .queryOriginalCollection("id,bizdatacode", new QFilter[0], "id");
        // The map gives each datatype id its storage type. The date item is then read from each
        // record under the lower-case number bi003.
        new BizDataHorizonRecordService().getBizDataRecordDatas(records, ImmutableMap.of(1010L, "text", 1011L, "num", 1012L, "date"));
        assertEquals("2026-03-20", SWCDateTimeUtils.format(records.get(0).getDate("bi003")));
        assertEquals("2026-03-21", SWCDateTimeUtils.format(records.get(1).getDate("bi003")));
    }
}
