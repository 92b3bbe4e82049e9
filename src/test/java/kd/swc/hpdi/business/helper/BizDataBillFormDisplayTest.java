/*
 * Checks what BizDataBillEntryHelper shows, hides and enables on the entry grid after
 * showEntryCol. It uses bill 100 (group 21, vertical rows, status C) and bill 101 (group 22,
 * horizontal grid, status D). It also checks when BizDataBillHelper shows the summary button. Each
 * test opens a bill with open(), applies one or more setters and reads the view's visibility,
 * enabled states, column properties and cached custom params.
 */
package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.ClientViewProxy;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Host;
import standin.StandInView;
import standin.Store;

class BizDataBillFormDisplayTest {

    @BeforeEach
    void seed() {
        Host.reset();
        // Item 11 is a number item with cycle '0' and 12 an amount item with cycle '1'. Bill 100's
        // first row holds item 12 and its second row none. Bill 101 has two empty rows and a
        // bizdatacount of 2.
        Store.seed(JSON.parseObject("{'hsbs_datatype':[{'id':1010,'number':'1010_S'},{'id':1020,'number':'1020_S'}],"
                + "'hsbs_bizitem':[{'id':11,'number':'NUM01','datatype':1010,'cycle':'0'},"
                + "{'id':12,'number':'AMT01','datatype':1020,'cycle':'1'}],"
                + "'hsbs_bizitemgroup':[{'id':21,'modeltype':'1','entryentity':[{'bizitem':12},{'bizitem':11}]},"
                + "{'id':22,'modeltype':'2','entryentity':[{'bizitem':11},{'bizitem':12}]}],"
                + "'hpdi_bizdatabill':[{'id':100,'billtype':'1','billstatus':'C','bizitemgroup':21,'mulbizitem':[11,12],"
                + "'entryentity':[{'bizitem':12,'value':'10'},{'value':'1'}]},"
                + "{'id':101,'billtype':'1','billstatus':'D','bizitemgroup':22,'bizdatacount':2,'entryentity':[{},{}]}]}"));
    }

    private static StandInView open(long billId) {
        StandInView view = new StandInView("hpdi_bizdatabill",
                new SWCDataServiceHelper("hpdi_bizdatabill").queryOne(billId));
        BizDataBillEntryHelper.showEntryCol(view);
        return view;
    }

    @Test
    void statusCShowsResultColumnsAndStatusDTheApprovalColumns() {
        StandInView c = open(100L);
        BizDataBillEntryHelper.setEntryFieldDisplay(c, false);
        // Status C shows bizdatacode and errormsg and hides the approval column and sumcol. Status
        // D shows the approval columns and hides the code and error columns.
        assertTrue(c.isVisible("bizdatacode") && c.isVisible("errormsg"));
        assertEquals(Boolean.FALSE, c.isVisible("dataapprovestatus"));
        assertEquals(Boolean.FALSE, c.isVisible("sumcol"));
        // Hidden keys are cached as a comma-terminated list under 'hideen_entry_fields'. Checking
        // with the trailing comma keeps one key from matching inside a longer one.
        String hidden = (String) c.getCachedCustomParams().get("hideen_entry_fields");
        assertTrue(hidden.contains("approvedesc,") && !hidden.contains("bizdatacode,"), hidden);

        StandInView d = open(101L);
        BizDataBillEntryHelper.setEntryFieldDisplay(d, false);
        assertTrue(d.isVisible("dataapprovestatus") && d.isVisible("approvedesc"));
        assertEquals(Boolean.FALSE, d.isVisible("bizdatacode"));
        assertEquals(Boolean.FALSE, d.isVisible("errormsg"));
        assertTrue(((String) d.getCachedCustomParams().get("hideen_entry_fields")).contains("bizdatacode,"));
    }

    @Test
    void verticalRowsAreEditableByTheirItem() {
        StandInView view = open(100L);
        BizDataBillEntryHelper.setEntityFieldVisible(view);
        BizDataBillEntryHelper.setEntryFieldEnable(view);
        BizDataBillEntryHelper.setMustInputForUpdateExpiryDate(view);
        BizDataBillEntryHelper.setFieldsNotQuickAddNew(view);
        assertTrue(view.isVisible("expirydate"));
        // Row 0 holds item 12, so value, currency and expirydate are editable. Row 1 has no item,
        // so value and currency are disabled.
        assertTrue(view.isEnable("value", 0) && view.isEnable("currency", 0) && view.isEnable("expirydate", 0));
        assertEquals(Boolean.FALSE, view.isEnable("value", 1));
        assertEquals(Boolean.FALSE, view.isEnable("currency", 1));
        assertTrue(((FieldEdit) view.getControl("bizitem")).isMustInput());
        // The four setters together leave three control method calls on the client proxy.
        assertEquals(3, ((ClientViewProxy) view.getService(ClientViewProxy.class)).getControlMethods().size());
    }

    @Test
    void horizontalGridAlignsItemColumnsAndShowsTheSummaryButtonOnlyWhenNotAutomatic() {
        StandInView view = open(101L);
        // A num01 column, named by the lower-cased number of number item 11, is added to the grid
        // for the alignment setter to find.
        view.addControl("num01", new kd.bos.form.field.TextEdit());
        ((EntryGrid) view.getControl("entryentity")).getItems().add(view.getControl("num01"));
        BizDataBillEntryHelper.setFieldsTextAlign(view);
        BizDataBillEntryHelper.setEntryFieldEnable(view);
        EntryGrid grid = view.getControl("entryentity");
        // The number column is right-aligned, and sumcol is marked for summing with the value 1.
        assertEquals("right", grid.getColumnProperty("num01", "text-align"));
        assertEquals(1, grid.getColumnProperty("sumcol", "sum"));
        // In the horizontal grid, row 1's expirydate is disabled while row 0's currency stays
        // editable.
        assertEquals(Boolean.FALSE, view.isEnable("expirydate", 1));
        assertTrue(view.isEnable("currency", 0));

        // With no SWC_HPDI_BIZDATABILL_ISAUTOCALCSUMMARY parameter seeded, the button stays
        // hidden. Only after the parameter is seeded as 'false' does it show.
        BizDataBillHelper.setVisibleBtnCalsummary(view);
        assertEquals(Boolean.FALSE, view.isVisible("btn_calsummary"));
        Store.seed(JSON.parseObject("{'standin_param':[{'paramgroup':'system',"
                + "'paramkey':'SWC_HPDI_BIZDATABILL_ISAUTOCALCSUMMARY','paramvalue':'false'}]}"));
        BizDataBillHelper.setVisibleBtnCalsummary(view);
        assertTrue(view.isVisible("btn_calsummary"));
    }
}
