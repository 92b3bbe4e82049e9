// Example: the bill form's part in the bill-form helpers. The form's plug-ins are not in this repository;
// this file does what they hand over (the open bill in a standin.StandInView, events, grid rows) and calls the
// module's public helpers in the order the form runs them, printing after each step what the view or store holds.
// Run: mvn -B -q compile exec:exec -Dexec.executable=java -Dexec.args="-cp %classpath examples/BillForm.java examples/billform.json"
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.bizdata.filter.BizDataFilterChain;
import kd.swc.hpdi.business.bizdata.filter.BizItemFilter;
import kd.swc.hpdi.business.bizdata.filter.BizItemRepeatFilter;
import kd.swc.hpdi.business.bizdata.filter.PayRollGrpFilter;
import kd.swc.hpdi.business.helper.BizDataBillCalSumHelper;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataBillHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import standin.Host;
import standin.StandInView;
import standin.Store;

/**
 * Drives the bill-form helpers from a plain main method, reading and printing what the view, the
 * grid and the store hold after each helper call.
 */
public class BillForm {

    /**
     * args[0] names the JSON file the store is seeded from; the steps that follow run in order and
     * print as they go: bill 100's display, an item change on row 0, the filter chain over bill
     * 101's entries, a saved grid row, footer sums and the abandon flow.
     */
    public static void main(String[] args) throws Exception {
        // The host is reset before the store is seeded, so seeding and every later step start from
        // that state.
        Host.reset();
        Store.seed(JSON.parseObject(Files.readString(Path.of(args[0]))));

        // The view is built from bill 100 as stored now. The helper calls set column display,
        // visibility, enabling and must-input, then the summary button's visibility, all before
        // anything is read back.
        StandInView bill100 = open(100L);
        BizDataBillEntryHelper.showEntryCol(bill100);
        BizDataBillEntryHelper.setEntryFieldDisplay(bill100, false);
        BizDataBillEntryHelper.setEntityFieldVisible(bill100);
        BizDataBillEntryHelper.setEntryFieldEnable(bill100);
        BizDataBillEntryHelper.setEntryFieldMustInput(bill100);
        BizDataBillHelper.setVisibleBtnCalsummary(bill100);
        // The entry grid's columns, and the summary button.
        List<String> keys = new ArrayList<>(List.of("btn_calsummary"));
        ((EntryGrid) bill100.getControl("entryentity")).getItems().forEach(column -> keys.add(column.getKey()));
        // The row count bounds the per-row enable lookups below.
        int rowCount = bill100.getModel().getEntryEntity("entryentity").size();
        // TreeMaps keep the printed keys sorted, so the output order does not depend on the grid's
        // column order.
        Map<String, Object> visible = new TreeMap<>(), enabled = new TreeMap<>(), mustInput = new TreeMap<>();
        for (String key : keys) {
            // A null from isVisible means the key has no visibility set, and such keys are left
            // out.
            if (bill100.isVisible(key) != null) {
                visible.put(key, bill100.isVisible(key));
            }
            // One entry per row, null where the row has no setting. A key is printed only if at
            // least one row has a setting.
            List<Boolean> byRow = IntStream.range(0, rowCount).mapToObj(row -> bill100.isEnable(key, row)).toList();
            if (byRow.stream().anyMatch(Objects::nonNull)) {
                enabled.put(key, byRow);
            }
            // Only field controls can be must-input, so other controls and non-required fields are
            // skipped.
            if (bill100.getControl(key) instanceof FieldEdit edit && edit.isMustInput()) {
                mustInput.put(key, true);
            }
        }
        print("open bill 100: visible", visible);
        print("enabled by row", enabled);
        print("must input", mustInput);

        // Row 0 is held before the change, so its item number and value can be read after the
        // helper has worked on it.
        DynamicObject row0 = bill100.getModel().getEntryEntity("entryentity").get(0);
        // The item is changed first, then the helper gets the closed dialog as if the user
        // answered No. The parameters carry the old item id, the row index and a data type id.
        bill100.getModel().setValue("bizitem", 13L, 0);
        BizDataBillEntryHelper.modifyEntryByChangeBizItem(bill100, new MessageBoxClosedEvent("changebizitem",
                MessageBoxResult.No, "{'oldBizItemId':5000000012,'rowIndex':0,'datatypeid':1030}"));
        print("row 0 item changed to TXT01, answered No: item, value", row0.getString("bizitem.number") + ", " + row0.get("value"));
        // The F7 filter for row 0's currency is printed as its property and value list.
        QFilter currencyFilter = BizDataBillEntryHelper.getCurrencyFilter(bill100, new BeforeF7SelectEvent(0));
        print("currency F7 filter of row 0", currencyFilter.getProperty() + " in " + currencyFilter.getValue());

        // Only the ids of bill 101's entries are fetched, ordered by id, as the list the chain
        // checks.
        DynamicObject[] entries = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query("id",
                new QFilter[]{new QFilter("bizdatabillid", "=", 101L)}, "id");
        // The chain keeps a running index, so a fresh chain is built for this single run; filters
        // run in the order they are added.
        BizDataFilterChain chain = new BizDataFilterChain();
        chain.addFilter(new BizItemFilter());
        chain.addFilter(new BizItemRepeatFilter());
        chain.addFilter(new PayRollGrpFilter());
        Map<String, Map<String, Object>> responses = new TreeMap<>();
        // The chain is passed as its own next filter, so each filter hands back to it. The
        // responses map is keyed by bizdatacode.
        chain.doFilter(BizDataBillEntryHelper.getQueryMap(BizDataBillEntryHelper.getBizDataBillById(101L)),
                List.of(entries), chain, responses);
        for (DynamicObject entry : entries) {
            // An entry with no response got through all three filters.
            Map<String, Object> response = responses.get(entry.getString("bizdatacode"));
            print("bill 101 entry " + entry.getString("bizdatacode"), response == null ? "passed" : response.get("key_result_error_msg"));
        }

        // The row type has only text columns, so number and amount values go in as strings, as a
        // grid row would give them.
        DynamicObjectType gridType = new DynamicObjectType("entryentity", "hpdi_bizdatabill.grid");
        for (String column : new String[]{"id", "bizdatacode", "empposorgrel", "effectivedate", "currency", "num01", "amt01", "txt01"}) {
            gridType.getProperties().add(new FieldProp(column, "text", null));
        }
        DynamicObject gridRow = gridType.createInstance();
        gridRow.set("bizdatacode", "C3");
        gridRow.set("empposorgrel", 71L);
        gridRow.set("effectivedate", "2024-03-10");
        gridRow.set("num01", "4");
        gridRow.set("amt01", "50.25");
        // dealEntry builds an entry for bill 101 and item group 22 from the row. dealDetail then
        // adds its details from that group's record, and the save operation stores it.
        DynamicObject entry = BizDataBillEntryHelper.dealEntry(101L, 22L, gridRow, null);
        BizDataBillEntryHelper.dealDetail(gridRow, entry, HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne(22L));
        BizDataBillEntryHelper.invokeOperation("save", new DynamicObject[]{entry});
        // The entry is read back by its primary key, so the printout shows what was stored, not
        // the in-memory object.
        DynamicObject stored = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.queryOne(entry.getPkValue());
        List<String> details = new ArrayList<>();
        stored.getDynamicObjectCollection("entryentity").forEach(d -> details.add(d.getString("bizitem.number") + "=" + d.getString("value")));
        print("saved entry " + stored.getString("bizdatacode") + " of bill " + stored.get("bizdatabillid") + " in "
                + stored.getString("currency.number"), details);
        // The counts are refreshed after the save, so they include the new entry.
        print("bill 101 counts", BizDataHelper.refreshBillDataCount(101L));

        // Bill 101 is opened again only now, so the view holds the entry saved above.
        StandInView bill101 = open(101L);
        BizDataBillCalSumHelper.getInstance().doCalculate(bill101);
        // doCalculate leaves the sums in the grid's floating footer data, which is read back here.
        print("bill 101 footer sums", ((EntryGrid) bill101.getControl("entryentity")).getFloatButtomData());

        // abandonBeforeDo only asks for confirmation. The abandon runs when the first confirm's
        // callback id comes back answered Yes, and afterDoAbandon gets the result of the first
        // operation that ran.
        BizDataHelper.abandonBeforeDo(bill101);
        StandInView.Confirm confirm = bill101.getConfirms().get(0);
        print("confirm " + confirm.callBackId(), confirm.message());
        BizDataHelper.abandonCheckClose(bill101, new MessageBoxClosedEvent(confirm.callBackId(), MessageBoxResult.Yes, null));
        StandInView.Operation operation = bill101.getOperations().get(0);
        print("operation " + operation.key() + " success", operation.result().isSuccess());
        BizDataHelper.afterDoAbandon(bill101, new AfterDoOperationEventArgs(operation.result()));
        print("notice", bill101.getSuccesses());
    }

    /**
     * Each call queries the bill afresh, so a view opened later sees earlier saves.
     */
    private static StandInView open(long billId) {
        return new StandInView("hpdi_bizdatabill", HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne(billId));
    }

    /**
     * Values are printed as fastjson output, so maps, lists and booleans show in JSON form.
     */
    private static void print(String label, Object value) {
        System.out.println(label + ": " + JSON.toJSONString(value));
    }
}
