/*
 * Checks that BizDataHorizonRecordService spreads each record's hpdi_bizdata rows into columns
 * named after the lower-cased item number, with each value converted by its data type's storage
 * type. It also checks that setBizDataRecordUsageStatus sets usage status only for record codes
 * present in the given map. The data types come from BizDataHorizonRecordHelper.getDataType as an
 * id-to-storage-type map, which getBizDataRecordDatas takes alongside the records.
 */
package kd.swc.hpdi.business.bizdata.herizonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import standin.Host;
import standin.Store;

class BizDataHorizonRecordServiceTest {

    @Test
    void fillsItemColumnsOfTwoRecordsAndTheirUsageStatus() {
        Host.reset();
        // The horizontal list query size is seeded as 1 against two records, and both records must
        // still come out filled.
        Store.seed(JSON.parseObject("{'standin_param':[{'paramgroup':'system','paramkey':'SWC_HPDI_BIZDATA_LIST_HOR_QUERYSIZE','paramvalue':'1'}],"
                + "'hsbs_datatype':[{'id':1010,'storagetype':'text','enable':'1','status':'C'},{'id':1011,'storagetype':'num','enable':'1','status':'C'},"
                + "{'id':1012,'storagetype':'date','enable':'1','status':'C'},{'id':1020,'storagetype':'amount','enable':'1','status':'C'}],"
                + "'bd_currency':[{'id':1,'number':'CNY','amtprecision':2}],"
                + "'hsbs_bizitem':[{'id':11,'number':'BI001','datatype':1010},{'id':12,'number':'BI002','datatype':1011},"
                + "{'id':13,'number':'BI003','datatype':1012},{'id':14,'number':'BI004','datatype':1020}],"
                + "'hpdi_bizdatarecord':[{'id':501,'bizdatacode':'R-1'},{'id':502,'bizdatacode':'R-2'}],"
                + "'hpdi_bizdata':[{'bizdatarecord':501,'bizitem':11,'value':'a'},{'bizdatarecord':501,'bizitem':12,'value':'5.5'},"
                + "{'bizdatarecord':501,'bizitem':13,'value':'2024-03-15'},{'bizdatarecord':501,'bizitem':14,'value':'7.1','currency':1},"
                + "{'bizdatarecord':502,'bizitem':11,'value':'b'},{'bizdatarecord':502,'bizitem':14,'value':'2.345','currency':1}]}"));
        // Records are ordered by id, so index 0 is R-1 and index 1 is R-2.
        DynamicObjectCollection records = new SWCDataServiceHelper("hpdi_bizdatarecord")
                .queryOriginalCollection("id,bizdatacode,usagestatus", new QFilter[0], "id");
        Map<Long, String> dataTypes = Arrays.stream(new BizDataHorizonRecordHelper().getDataType())
                .collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getString("storagetype")));
        BizDataHorizonRecordService service = new BizDataHorizonRecordService();
        service.getBizDataRecordDatas(records, dataTypes);
        service.setBizDataRecordUsageStatus(records, Collections.singletonMap("R-1", "1"));

        DynamicObject first = records.get(0);
        assertEquals("a", first.get("bi001"));
        // Text stays a string, a num value becomes a BigDecimal, a date becomes a Date, and an
        // amount is formatted to its currency's two places: 7.1 gives 7.10 and 2.345 gives 2.34.
        assertEquals(new BigDecimal("5.5"), first.get("bi002"));
        assertEquals("2024-03-15", SWCDateTimeUtils.format(first.getDate("bi003")));
        assertEquals("7.10", first.get("bi004"));
        assertEquals("1", first.get("usagestatus"));
        DynamicObject second = records.get(1);
        assertEquals("b", second.get("bi001"));
        // R-2 has no BI002 row, so that column stays null; R-2 is absent from the usage map, so
        // its usage status stays null too.
        assertNull(second.get("bi002"));
        assertEquals("2.34", second.get("bi004"));
        assertNull(second.get("usagestatus"));
    }
}
