/*
 * Drives the abandon flow of BizDataHelper on a view opened from bill 100. abandonBeforeDo asks
 * for confirmation under callback id 'abandon_confirm', and abandonCheckClose answers the closed
 * box by running the 'doabandon' operation. afterDoAbandon then turns that operation's result into
 * a success message. The test hands each step what the view recorded from the step before, so the
 * three calls must run in this order. A last test checks that the selected grid rows are reported
 * by index.
 */
package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Host;
import standin.StandInView;
import standin.Store;

class BizDataAbandonTest {

    private StandInView view;

    @BeforeEach
    void seed() {
        Host.reset();
        Store.seed(JSON.parseObject("{'hpdi_bizdatabill':[{'id':100,'billno':'B-100','billstatus':'A',"
                + "'entryentity':[{'value':'1'},{'value':'2'},{'value':'3'}]}]}"));
        view = new StandInView("hpdi_bizdatabill", new SWCDataServiceHelper("hpdi_bizdatabill").queryOne(100L));
    }

    @Test
    void confirmedAbandonRunsTheOperationAndReportsSuccess() {
        BizDataHelper.abandonBeforeDo(view);
        assertEquals("abandon_confirm", view.getConfirms().get(0).callBackId());

        BizDataHelper.abandonCheckClose(view, new MessageBoxClosedEvent("abandon_confirm", MessageBoxResult.Yes, null));
        StandInView.Operation operation = view.getOperations().get(0);
        assertEquals("doabandon", operation.key());
        // The recorded result of doabandon is wrapped as the after-operation event, so the success
        // count reflects what the operation returned.
        BizDataHelper.afterDoAbandon(view, new AfterDoOperationEventArgs(operation.result()));
        assertEquals(1, view.getSuccesses().size());
    }

    @Test
    void cancelledConfirmRunsNothing() {
        // Only a Yes answer may start the operation; Cancel leaves the view's operation list
        // empty.
        BizDataHelper.abandonCheckClose(view, new MessageBoxClosedEvent("abandon_confirm", MessageBoxResult.Cancel, null));
        assertTrue(view.getOperations().isEmpty());
    }

    @Test
    void selectedRowsOfTheGridAreGiven() {
        ((EntryGrid) view.getControl("entryentity")).selectRows(0, 2);
        // Rows 0 and 2 were selected and row 1 was skipped, so the helper must give exactly those
        // indexes, in order, rather than a range.
        assertArrayEquals(new int[]{0, 2}, BizDataHelper.getEntryIndexArrByEntryName(view, "entryentity"));
    }
}
