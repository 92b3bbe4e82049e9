/*
 * Checks the footer sums that BizDataBillCalSumHelper writes onto the entry grid of bill 101. The
 * bill uses item group 22, which holds a number item, an amount item and a text item, and two
 * entry records carry their values. footer() opens the bill, runs doCalculate and reads back the
 * grid's float bottom data.
 */
package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Host;
import standin.StandInView;
import standin.Store;

class BizDataBillCalSumHelperTest {

    @BeforeEach
    void seed() {
        Host.reset();
        // Item 11 (NUM01) is a number item, 12 (AMT01) an amount item and 13 (TXT01) a text item.
        // Both entries are in currency 1.
        Store.seed(JSON.parseObject("{'hsbs_datatype':[{'id':1010,'number':'1010_S'},{'id':1020,'number':'1020_S'},{'id':1030,'number':'1030_S'}],"
                + "'hsbs_bizitem':[{'id':11,'number':'NUM01','datatype':1010},{'id':12,'number':'AMT01','datatype':1020},"
                + "{'id':13,'number':'TXT01','datatype':1030}],"
                + "'hsbs_bizitemgroup':[{'id':22,'modeltype':'2','entryentity':[{'bizitem':11},{'bizitem':12},{'bizitem':13}]}],"
                + "'hpdi_bizdatabill':[{'id':101,'billtype':'1','bizitemgroup':22}],"
                + "'hpdi_bizdatabillent':[{'bizdatabillid':101,'currency':1,'entryentity':[{'bizitem':11,'value':'2'},"
                + "{'bizitem':12,'value':'100.50'},{'bizitem':13,'value':'a'}]},"
                + "{'bizdatabillid':101,'currency':1,'entryentity':[{'bizitem':11,'value':'3'},{'bizitem':12,'value':'200'}]}]}"));
    }

    private static Map<String, String> footer() {
        StandInView view = new StandInView("hpdi_bizdatabill", new SWCDataServiceHelper("hpdi_bizdatabill").queryOne(101L));
        BizDataBillCalSumHelper.getInstance().doCalculate(view);
        // Footer keys are the lower-cased item numbers.
        return ((EntryGrid) view.getControl("entryentity")).getFloatButtomData();
    }

    @Test
    void numberAndAmountItemsAreSummedOverTheEntries() {
        // Number item: 2 + 3 = 5. Amount item: 100.50 + 200 = 300.50, kept at two decimals. The
        // text value 'a' gets no footer entry.
        assertEquals(Map.of("num01", "5", "amt01", "300.50"), footer());
    }

    @Test
    void amountsInMoreThanOneCurrencyAreNotSummed() {
        // A further entry in currency 2 mixes currencies on the amount item, so its sum is
        // dropped. The number sum still reads 5, which shows the earlier entries are still there.
        Store.seed(JSON.parseObject("{'hpdi_bizdatabillent':[{'bizdatabillid':101,'currency':2,"
                + "'entryentity':[{'bizitem':12,'value':'7'}]}]}"));
        assertEquals(Map.of("num01", "5"), footer());
    }
}
