/*
 * Checks how BizDataBillEntryHelper turns bill entries into stored hpdi_bizdatabillent records,
 * each with one detail row per item. The first test builds a grid row, maps it with dealEntry,
 * fills the details with dealDetail, saves through invokeOperation and reads the record back. The
 * second runs bizDataBillDetailUpdateForOldData on seeded entries. details() renders a record's
 * detail rows as sorted 'itemId=value' strings, so the assertions ignore row order.
 */
package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import standin.Host;
import standin.Store;

class BizDataBillEntrySaveTest {

    @BeforeEach
    void seed() {
        Host.reset();
        // Item 11 (DAYS) is a number item and 12 (AMT) an amount item. Group 22 sets currency 1,
        // whose amount precision is 2. Entry 303 already has a detail row, while 301 and 302 have
        // none.
        Store.seed(JSON.parseObject("{'bd_currency':[{'id':1,'amtprecision':2}],"
                + "'hsbs_datatype':[{'id':1010,'number':'1010_S'},{'id':1020,'number':'1020_S'}],"
                + "'hsbs_bizitem':[{'id':11,'number':'DAYS','datatype':1010},{'id':12,'number':'AMT','datatype':1020}],"
                + "'hsbs_bizitemgroup':[{'id':22,'modeltype':'2','currencyfilltype':'2','sysfillcurrency':1,"
                + "'entryentity':[{'bizitem':11},{'bizitem':12}]}],"
                + "'hpdi_bizdatabill':[{'id':200,'billno':'BILL-200','bizitemgroup':22}],"
                + "'hpdi_bizdatabillent':[{'id':301,'bizdatabillid':200,'bizitem':11,'value':'3','effectivedate':'2024-03-01'},"
                + "{'id':302,'bizdatabillid':200,'bizitem':12,'value':'9.50','effectivedate':'2024-03-02','expirydate':'2024-12-31'},"
                + "{'id':303,'bizdatabillid':200,'bizitem':11,'value':'4','entryentity':[{'bizitem':11,'value':'4'}]}]}"));
    }

    @Test
    void aHorizontalRowIsSavedAsOneDetailPerFilledItem() {
        // The bill form's grid row of a horizontal bill: a column per item, named by its number.
        DynamicObjectType gridRow = new DynamicObjectType("entryentity", "hpdi_bizdatabill.grid");
        for (String column : new String[]{"id", "bizdatacode", "empposorgrel", "effectivedate", "currency", "days", "amt"}) {
            gridRow.getProperties().add(new FieldProp(column, "text", null));
        }
        DynamicObject row = gridRow.createInstance();
        row.set("bizdatacode", "C1");
        row.set("empposorgrel", 61L);
        row.set("effectivedate", "2024-03-05");
        row.set("days", "3");
        row.set("amt", "1000");
        DynamicObject group = HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne(22L);

        // dealEntry gets null as its last argument the first time, so it builds a new entry for
        // bill 200 and group 22 from the row.
        DynamicObject ent = BizDataBillEntryHelper.dealEntry(200L, 22L, row, null);
        BizDataBillEntryHelper.dealDetail(row, ent, group);
        BizDataBillEntryHelper.invokeOperation("save", new DynamicObject[]{ent});

        DynamicObject stored = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.queryOne(ent.getPkValue());
        assertEquals("C1", stored.getString("bizdatacode"));
        assertEquals(1L, stored.getLong("currency.id"));
        // The columns 'days' and 'amt' are the lower-cased item numbers, giving details 11=3 and
        // 12=1000.00. The amount is padded to currency 1's two decimals, and the entry takes
        // currency 1 from the group.
        assertEquals(List.of("11=3", "12=1000.00"), details(stored));

        // Saving again with the stored id and a blank 'days' drops item 11's detail instead of
        // storing a blank value.
        row.set("id", stored.getPkValue());
        row.set("days", " ");
        BizDataBillEntryHelper.dealDetail(row, BizDataBillEntryHelper.dealEntry(200L, 22L, row, stored), group);
        BizDataBillEntryHelper.invokeOperation("save", new DynamicObject[]{stored});
        assertEquals(List.of("12=1000.00"), details(HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.queryOne(ent.getPkValue())));
    }

    @Test
    void legacyEntriesGetTheirDetailOnce() {
        BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData();
        DynamicObject second = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.queryOne(302L);
        assertEquals(List.of("12=9.50"), details(second));
        // Entry 302's expiry date shows up in its expirydateent field once the migration has run.
        assertEquals("2024-12-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(second.getDate("expirydateent")));
        assertEquals(List.of("11=3"), details(HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.queryOne(301L)));
        // Entry 303 keeps its existing detail 11=4 and does not get a second copy.
        assertEquals(List.of("11=4"), details(HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.queryOne(303L)));

        Object detailId = second.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        // A second run leaves entry 302 with the same single detail, as the unchanged detail id
        // shows, so the migration can be run again.
        BizDataBillEntryHelper.bizDataBillDetailUpdateForOldData();
        DynamicObjectCollection again = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.queryOne(302L).getDynamicObjectCollection("entryentity");
        assertEquals(1, again.size());
        assertEquals(detailId, again.get(0).getPkValue());
    }

    private static List<String> details(DynamicObject ent) {
        return ent.getDynamicObjectCollection("entryentity").stream()
                .map(d -> d.getLong("bizitem.id") + "=" + d.getString("value")).sorted().collect(Collectors.toList());
    }
}
