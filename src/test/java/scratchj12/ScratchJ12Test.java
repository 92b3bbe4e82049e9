package scratchj12;

import java.util.*;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import org.junit.jupiter.api.Test;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.swc.hpdi.business.helper.*;
import kd.swc.hsbp.common.cache.SWCAppCache;
import standin.*;

class ScratchJ12Test {
    @Test
    void all() {
        Host.reset();
        Store.seed(JSON.parseObject("{'hsbs_bizdataobjrule':[{'id':71,'number':'R1','iscurrentversion':true,'boid':70,'sourcevid':72}],"
          + "'hsbs_bizitemgroup':[{'id':22,'modeltype':'2','bizdataobjrule':71}],"
          + "'hpdi_bizdatabill':[{'id':200,'billno':'BILL-200','bizitemgroup':22,'billname':'x','adminorg':5,'calperiod':31,'personcount':3}],"
          + "'hpdi_bizdatabillent':[{'id':301,'bizdatabillid':200,'bizdatacode':'A','empposorgrel':61,'entryentity':[{'bizitem':11,'value':'4'}]},"
          + "{'id':302,'bizdatabillid':200,'bizdatacode':'B','empposorgrel':61,'entryentity':[{'bizitem':12,'value':'4'}]},"
          + "{'id':303,'bizdatabillid':200,'bizdatacode':'C','empposorgrel':62,'entryentity':[{'bizitem':12,'value':'4'}]}]}"));
        System.out.println("count " + BizDataHelper.refreshBillDataCount(200L));
        DynamicObject bill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne(200L);
        System.out.println("bill counts " + bill.get("personcount") + " " + bill.get("bizitemcount") + " " + bill.get("bizdatacount"));
        StandInView view = new StandInView("hpdi_bizdatabill", bill);
        System.out.println("rule " + BizDataHelper.getRuleVersionByBizItemGroup(view));
        BizDataHelper.setRuleVersionCaseSaveBizItemGroup(view);
        System.out.println("need save " + BizDataBillHelper.checkBillIsNeedSave(view, null));
        view.getModel().setValue("billname", "y");
        System.out.println("need save " + BizDataBillHelper.checkBillIsNeedSave(view, null));
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        System.out.println("saved " + BizDataBillHelper.checkAndSaveBaseData(view, args) + " " + view.getOperations().stream().map(o->o.key()).toList());
        System.out.println("stored " + HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne(200L).getString("bizdataruleversion") + " " + HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne(200L).getString("billname"));
        System.out.println("need save " + BizDataBillHelper.checkBillIsNeedSave(view, null));
        var cache = SWCAppCache.get("hpdi_bizdatabill_entry_changed_200");
        cache.put("changed_entry_id_collection", new HashSet<>(List.of(301L, 302L)));
        cache.put("changed_entry_map", new HashMap<>(Map.of("301", 4, "302", 7)));
        cache.put("301", "x");
        System.out.println("need save cache " + BizDataBillHelper.checkBillIsNeedSave(null, 200L));
        System.out.println("real row " + BizDataBillEntryHelper.getRealRowIndex(200L, 302L, 1) + " " + BizDataBillEntryHelper.getRealRowIndex(200L, 303L, 1));
        BizDataBillEntryHelper.removeEntryDataCache(false, 200L, List.of(302L));
        System.out.println("real row after " + BizDataBillEntryHelper.getRealRowIndex(200L, 302L, 1) + " " + cache.get("changed_entry_id_collection", HashSet.class));
        Table<String, String, DynamicObject> t = HashBasedTable.create();
        DynamicObject bd = new DynamicObject(); bd.values().put("bizdatastatus", "4"); bd.values().put("errormsg", "no file");
        t.put("A", "BILL-200", bd);
        BizDataBillEntryHelper.updateTransSalaryStatus(t);
        DynamicObject a = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.queryOne(301L);
        System.out.println("status " + a.getString("enttranssalarystatus") + " " + a.getString("errormsg") + " ischange " + HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne(200L).getString("ischange"));
        try {
            DynamicObject bad = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyDynamicObject();
            bad.set("effectivedateent", "notadate");
            BizDataBillEntryHelper.invokeOperation("save", new DynamicObject[]{bad});
            System.out.println("no exception");
        } catch (RuntimeException e) { System.out.println("exc " + e.getClass().getSimpleName() + " " + e.getMessage()); }
        DynamicObject bill2 = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne(200L);
        StandInView view2 = new StandInView("hpdi_bizdatabill", bill2);
        System.out.println("entries before " + bill2.getDynamicObjectCollection("entryentity").size());
        BizDataBillEntryHelper.deleteEntryData(view2);
        System.out.println("ents after " + HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query("id", new kd.bos.orm.query.QFilter[0]).length
          + " details " + Data.rows("select count(*) c from t_hpdi_bizdatabilldetail") + " bill " + HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne(200L).get("personcount")
          + " ops " + view2.getOperations().stream().map(o->o.key()).toList() + " cache " + cache.get("changed_entry_id_collection", HashSet.class));
    }
}
