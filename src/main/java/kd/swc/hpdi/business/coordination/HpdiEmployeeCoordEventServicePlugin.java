/*
 * Receives a business event and starts the inherited pull-and-generate step for its event id,
 * returning null. The overrides tie that step to the hpdi app in the swc cloud, the
 * hpdi_empcoordination scene and the hpdi_HpdiEmployeeCoordTask_SKDJ_S pull job.
 */
package kd.swc.hpdi.business.coordination;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.hr.hbp.business.coordination.impl.AbstractEmployeeCoordSubService;

/**
 * @Description HR对薪酬数据接口协助 - 事件推拉
 */
public class HpdiEmployeeCoordEventServicePlugin extends AbstractEmployeeCoordSubService implements IEventServicePlugin {
    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        triggerPullAndGenerate(kdBizEvent.getEventId());
        return null;
    }

    @Override
    protected String pullJobNumber() {
        return "hpdi_HpdiEmployeeCoordTask_SKDJ_S";
    }

    @Override
    public String sceneNumber() {
        return "hpdi_empcoordination";
    }

    @Override
    public String coordAppId() {return "hpdi";}

    @Override
    public String coordCloudId() {return "swc";}

}
