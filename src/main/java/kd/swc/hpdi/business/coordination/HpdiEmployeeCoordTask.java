/*
 * Joins this app to the inherited employee coordination task. execute only logs a marker line and
 * then runs the parent logic, and the three methods return fixed scene, app and cloud identifiers
 * as constant strings.
 */
package kd.swc.hpdi.business.coordination;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.coordination.impl.AbstractEmployeeCoordTask;

/**
 * Description: 人员信息流转
 */
public class HpdiEmployeeCoordTask extends AbstractEmployeeCoordTask {

    private static final Log LOGGER = LogFactory.getLog(HpdiEmployeeCoordTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> variables) throws KDException {
        LOGGER.info("[coord] HpdiEmployeeCoordTask execute service.");
        // All coordination work happens in the parent; without this call the task would only write
        // the log line.
        super.execute(requestContext, variables);
    }

    public String sceneNumber() {
        return "hpdi_empcoordination";
    }

    public String coordAppId() {
        return "hpdi";
    }

    public String coordCloudId() {
        return "swc";
    }
}
