// Stand-in for the HR base's employee coordination task: the scheduled pull job of a scene; runs the coordination
// service registered for the scene (AbstractEmployeeCoordService.ofScene) over the scene's pending change records; a run
// the service stopped (beforeGenerate failed) fails with the service's message.
package kd.hr.hbp.business.coordination.impl;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public abstract class AbstractEmployeeCoordTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AbstractEmployeeCoordTask.class);

    public abstract String sceneNumber();

    public abstract String coordAppId();

    public abstract String coordCloudId();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> result = AbstractEmployeeCoordService.ofScene(sceneNumber()).generate();
        LOGGER.info("[coord] scene {} ({}/{}) task {}: success={}, message={}", sceneNumber(), coordCloudId(), coordAppId(),
                taskId, result.get("success"), result.get("message"));
        if (Boolean.FALSE.equals(result.get("success"))) {
            throw new KDBizException((String) result.get("message"));
        }
    }
}
