/*
 * Tests the update service for the vertical mode, where each hpdi_bizdata row is its own grid row
 * with one value column. It checks several behaviours: an unknown mode name is refused while
 * lower-case "vertical" is accepted, and the expirydate column is hidden in the schema. It also
 * checks that assembleData keeps the requested id order and that batchSave writes edits both to
 * the rows and to other rows sharing their bizdatacode.
 */
package kd.swc.hpdi.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.service.AbstractBizDataUpdateService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import standin.Host;
import standin.Store;

class VerticalBizDataUpdateServiceImplTest {

    @SuppressWarnings("unchecked")
    @Test
    void savesEditedRowsAndCopiesThemOntoUpdateRowsOfTheSameCode() {
        Host.reset();
        // Group 50 fills currency by system with currency 1. Row 2 holds an amount in currency 2.
        // Row 3 has billtype "2" and shares code C1 with row 1.
        Store.seed(JSON.parseObject("{'hsbs_datatype':[{'id':1010,'storagetype':'text'},{'id':1020,'storagetype':'amount'}],"
                + "'bd_currency':[{'id':1,'number':'CNY'},{'id':2,'number':'USD'}],"
                + "'hsbs_bizitemgroup':[{'id':50,'currencyfilltype':'2','sysfillcurrency':1}],"
                + "'hsbs_bizitem':[{'id':11,'number':'BI001','datatype':1010},{'id':14,'number':'BI004','datatype':1020}],"
                + "'hpdi_bizdata':[{'id':1,'bizdatacode':'C1','billtype':'1','bizdatastatus':'3','bizitemgroup':50,'bizitem':11,'value':'a'},"
                + "{'id':2,'bizdatacode':'C2','billtype':'1','bizdatastatus':'3','bizitemgroup':50,'bizitem':14,'value':'10','currency':2},"
                + "{'id':3,'bizdatacode':'C1','billtype':'2','bizdatastatus':'1','bizitemgroup':50,'bizitem':11,'value':'a','expirydate':'2024-12-31'}]}"));
        // DIAGONAL is not a known mode, and the lookup throws KDBizException.
        assertThrows(KDBizException.class, () -> BizDataHelper.getBizDataUpdateService("DIAGONAL"));
        AbstractBizDataUpdateService service = BizDataHelper.getBizDataUpdateService("vertical");
        List<Long> items = Arrays.asList(11L, 14L);
        List<Map<String, Object>> schema = service.assembleSchema(items, false);
        assertEquals(Boolean.TRUE, schema.stream().filter(c -> "expirydate".equals(c.get("key"))).findAny().get().get("hidden"));

        List<Map<String, Object>> rows = service.assembleData(Arrays.asList(2L, 1L), schema, items).stream()
                .map(r -> (Map<String, Object>) r.get("data")).collect(Collectors.toList());
        // The ids come back as 2 then 1, the order they were asked in, not sorted.
        assertEquals(Arrays.asList(2L, 1L), rows.stream().map(r -> r.get("dataid")).collect(Collectors.toList()));
        rows.get(0).put("value", "12.5");
        rows.get(1).put("value", "b");
        rows.get(1).put("description", "edited");
        assertTrue((Boolean) service.batchSave(rows, items).get("success"));

        SWCDataServiceHelper data = new SWCDataServiceHelper("hpdi_bizdata");
        DynamicObject amount = data.queryOne("id", 2L);
        assertEquals("12.5", amount.getString("value"));
        // Saving the amount resets its currency from 2 to group 50's sysfillcurrency, 1.
        assertEquals(1L, amount.getLong("currency.id"));
        assertEquals("b", data.queryOne("id", 1L).getString("value"));
        // Row 3 shares code C1 with row 1. It receives row 1's new value and description but keeps
        // its own billtype and expiry date.
        DynamicObject copy = data.queryOne("id", 3L);
        assertEquals("b", copy.getString("value"));
        assertEquals("edited", copy.getString("description"));
        assertEquals("2", copy.getString("billtype"));
        assertEquals("2024-12-31", SWCDateTimeUtils.format(copy.getDate("expirydate")));
    }
}
