// Stand-in for the platform's AbstractTask: a scheduled task class; the scheduler (standin.Host) creates one per
// run, sets taskId to the run's sch_task row id and calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** Stand-in plumbing: set by the scheduler before execute. */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
