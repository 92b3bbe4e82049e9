/*
 * Exercises the entry-row editing paths of BizDataBillEntryHelper and BizDataUpdateHelper on bill
 * 100, whose first row holds amount item 12 and whose second row has no item. It covers the answer
 * to the change-item confirmation, the currency picker filter, and turning picked employee
 * position relations into new grid rows. It also covers the employee picker's org filter and the
 * date and value checks. Each test reads its outcome from what the view records: updated views,
 * tips, errors, enabled states and page cache.
 */
package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import standin.Host;
import standin.StandInView;
import standin.Store;

class BizDataBillEntryEditTest {

    private StandInView view;

    @BeforeEach
    void seed() {
        Host.reset();
        // Item 11 is a text item limited to 5 characters, and item 12 is an amount item that
        // allows currencies 1 and 2. Item 5000000013 is the old item a row can be put back to.
        // Group 21 names sysfillcurrency 1, and relation 71 is primary while 72 is not.
        Store.seed(JSON.parseObject("{'hsbs_datatype':[{'id':1020,'number':'1020_S'},{'id':1030,'number':'1030_S'}],"
                + "'bd_currency':[{'id':1,'number':'CNY','amtprecision':2},{'id':2,'number':'USD','amtprecision':2}],"
                + "'hsbs_bizitem':[{'id':11,'number':'TXT01','datatype':1030,'datalength':5},"
                + "{'id':12,'number':'AMT01','datatype':1020,'currency':[1,2]},{'id':5000000013,'number':'OLD01','datatype':1030}],"
                + "'hsbs_bizitemgroup':[{'id':21,'modeltype':'1','currencyfilltype':'2','sysfillcurrency':1,"
                + "'entryentity':[{'bizitem':12},{'bizitem':11}]}],"
                + "'hsbs_calperiod':[{'id':41,'startdate':'2024-03-01','enddate':'2024-03-31'}],"
                + "'haos_adminorghrf7':[{'id':51,'name':'HQ'},{'id':52,'name':'Sales','parent':51}],"
                + "'hrpi_employee':[{'id':61,'empnumber':'E061'},{'id':62,'empnumber':'E062'}],"
                + "'hsbs_empposorgrel':[{'id':71,'number':'R071','employee':61,'adminorg':52,'company':51,'isprimary':true},"
                + "{'id':72,'number':'R072','employee':62,'adminorg':52,'company':51,'isprimary':false}],"
                + "'hpdi_bizdatabill':[{'id':100,'billtype':'1','billstatus':'A','bizitemgroup':21,'mulbizitem':[11,12],"
                + "'entryentity':[{'bizitem':12,'value':'5','remark':'r','effectivedate':'2024-03-01'},{'value':'x'}]}]}"));
        view = new StandInView("hpdi_bizdatabill", new SWCDataServiceHelper("hpdi_bizdatabill").queryOne(100L));
    }

    private DynamicObject row(int index) {
        return view.getModel().getEntryEntity("entryentity").get(index);
    }

    @Test
    void itemChangeAnsweredYesClearsTheRowAndNoRestoresTheOldItem() {
        // The event's custom data carries the old item, the row index and the new data type. A Yes
        // answer clears value and remark, sets currency 1 from the group and refreshes the entry
        // grid, while the model's changed flag stays false.
        BizDataBillEntryHelper.modifyEntryByChangeBizItem(view, new MessageBoxClosedEvent("changebizitem",
                MessageBoxResult.Yes, "{'oldBizItemId':5000000013,'rowIndex':0,'datatypeid':1020}"));
        assertNull(row(0).get("value"));
        assertNull(row(0).get("remark"));
        assertEquals(1L, row(0).getLong("currency.id"));
        assertTrue(view.getUpdatedViews().contains("entryentity"));
        assertFalse(view.getModel().getDataChanged());

        // On row 1 the test first switches the item to 11, so that a No answer can be seen putting
        // bizitem back to the old item 5000000013 while the value 'x' is kept.
        row(1).set("bizitem", 11L);
        BizDataBillEntryHelper.modifyEntryByChangeBizItem(view, new MessageBoxClosedEvent("changebizitem",
                MessageBoxResult.No, "{'oldBizItemId':5000000013,'rowIndex':1,'datatypeid':1030}"));
        assertEquals("OLD01", row(1).getString("bizitem.number"));
        assertEquals("x", row(1).get("value"));
    }

    @Test
    void currencyFilterComesFromTheRowItemAndARowWithoutItemIsRefused() {
        // Row 0's item 12 allows currencies 1 and 2, so the filter value is exactly that id set.
        QFilter filter = BizDataBillEntryHelper.getCurrencyFilter(view, new BeforeF7SelectEvent(0));
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), filter.getValue());

        // Row 1 has no item to filter by, so the helper returns null, cancels the picker and shows
        // one tip.
        BeforeF7SelectEvent noItem = new BeforeF7SelectEvent(1);
        assertNull(BizDataBillEntryHelper.getCurrencyFilter(view, noItem));
        assertTrue(noItem.isCancel());
        assertEquals(1, view.getTips().size());
    }

    @Test
    void pickedRelationsBecomeRowsWithNewCodes() {
        // The page cache holds, under a key built from group id 21, the relation fields to copy
        // into new rows, as a Base64-serialized list.
        view.getPageCache().put("bizItemGroupEmpposorgrelFields_21",
                SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList("company", "isprimary"))));
        List<Map<Object, Object>> picked = new ArrayList<>();
        picked.add(JSON.parseObject("{'empPosOrgRelId':71,'f7ReturnId':71}", Map.class));
        picked.add(JSON.parseObject("{'empPosOrgRelId':72,'f7ReturnId':72}", Map.class));
        TableValueSetter setter = new TableValueSetter();
        // Each picked map gives a relation id, and the setter collects one row per pick, so two
        // picks give a count of 2.
        BizDataBillEntryHelper.setAddTypeEntry(view, picked, setter);

        assertEquals(2, setter.getCount());
        assertEquals("R071", setter.get("empposorgrelnumber", 0));
        assertEquals(72L, setter.get("empposorgrel_id", 1));
        assertEquals("E062", setter.get("employee_empnumber", 1));
        // The boolean isprimary is copied as the text '1' or '0': true for relation 71, false for
        // 72.
        assertEquals("1", setter.get("isprimary", 0));
        assertEquals("0", setter.get("isprimary", 1));
        // Each new row gets a generated code starting with 'Manual', and the two codes differ.
        assertTrue(String.valueOf(setter.get("bizdatacode", 0)).startsWith("Manual"));
        assertFalse(setter.get("bizdatacode", 0).equals(setter.get("bizdatacode", 1)));
        // The value cell at row 1 is explicitly disabled after the rows are set; the assertion
        // expects FALSE, not an unset state.
        assertEquals(Boolean.FALSE, view.isEnable("value", 1));
    }

    @Test
    void employeePickerIsRestrictedToTheOrgAndItsSubOrgs() {
        // Org 52's parent is 51, so asking for 51 brings in both. They appear as a set in the
        // outer adminorg filter and as a list in its first nested adminorg.id filter.
        ListShowParameter parameter = BizDataBillEntryHelper.constructEmpPosOrgRelF7(51L, "hpdi");
        assertEquals("hsbs_employeorgquerlistf7", parameter.getFormId());
        assertEquals("employee.empnumber", parameter.getCustomParam("numberKey"));
        QFilter filter = parameter.getListFilterParameter().getFilter();
        assertEquals("adminorg", filter.getProperty());
        assertEquals(new HashSet<>(Arrays.asList(51L, 52L)), filter.getValue());
        QFilter subOrgs = filter.getNests(false).get(0).getFilter();
        assertEquals("adminorg.id", subOrgs.getProperty());
        assertEquals(Arrays.asList(51L, 52L), subOrgs.getValue());
    }

    @Test
    void effectiveDateAndValueChecksRefuseWithAMessage() {
        // Calculation period 41 covers one month. An effective date inside it passes, one after
        // its end fails, and a null date fails. 'toolong' has 7 characters against the text item's
        // limit of 5, and a null expiry date fails. Each of these four refusals adds one error.
        BizDataUpdateHelper helper = new BizDataUpdateHelper();
        DynamicObject row = row(0);
        row.set("calperiod", new SWCDataServiceHelper("hsbs_calperiod").queryOne(41L));
        DynamicObject item = new SWCDataServiceHelper("hsbs_bizitem").queryOne(12L);
        assertTrue(helper.checkEffectiveDate(view, new ChangeData(0, row, java.sql.Date.valueOf("2024-03-10")), item, "VERTICAL"));
        assertFalse(helper.checkEffectiveDate(view, new ChangeData(0, row, java.sql.Date.valueOf("2024-04-02")), item, "VERTICAL"));
        assertFalse(helper.checkEffectiveDate(view, new ChangeData(0, row, null), item, "VERTICAL"));
        assertFalse(helper.checkValue(view, new ChangeData(1, row(1), "toolong"), "toolong", "txt01"));
        assertFalse(helper.checkExpiryDate(view, new ChangeData(0, row, null)));
        assertEquals(4, view.getErrors().size());
    }
}
