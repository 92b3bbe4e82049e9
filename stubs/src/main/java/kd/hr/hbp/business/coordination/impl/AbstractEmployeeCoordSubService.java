// Stand-in for the HR base's employee coordination sub-service (an event's entry): triggerPullAndGenerate dispatches
// the scene's pull job (pullJobNumber()) to the scheduler, which runs it after the current call.
package kd.hr.hbp.business.coordination.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.JobClient;
import standin.Host;

public abstract class AbstractEmployeeCoordSubService {

    private static final Log LOGGER = LogFactory.getLog(AbstractEmployeeCoordSubService.class);

    protected abstract String pullJobNumber();

    public abstract String sceneNumber();

    public abstract String coordAppId();

    public abstract String coordCloudId();

    public void triggerPullAndGenerate(Long eventId) {
        LOGGER.info("[coord] event {} of scene {}: dispatch job {}", eventId, sceneNumber(), pullJobNumber());
        JobClient.dispatch(Host.job(pullJobNumber()));
    }
}
