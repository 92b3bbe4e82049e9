/*
 * Scheduler helpers for the module's tasks.
 */
package kd.swc.hpdi.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Static helpers over the scheduler's sch_task and sch_job entities, read and written through
 * SWCDataServiceHelper.
 */
public class HPDITaskUtils {

    private static final Log LOGGER = LogFactory.getLog(HPDITaskUtils.class);

    /**
     * 禁用任务所属的调度作业：sch_task（taskId）-> sch_job，enable 置为 false
     */
    public static void disableTask(String taskId) {
        // Null or empty ids return after a warning; any other id that is not a number still makes
        // Long.valueOf throw NumberFormatException.
        if (StringUtils.isEmpty(taskId)) {
            LOGGER.warn("HPDITaskUtils.disableTask: taskId is empty");
            return;
        }
        // Only the job reference of the task is selected; a missing task, or a task whose job id
        // is 0, ends with a warning and nothing is changed.
        DynamicObject task = new SWCDataServiceHelper("sch_task").queryOne("job",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(taskId))});
        if (task == null || task.getLong("job.id") == 0L) {
            LOGGER.warn("HPDITaskUtils.disableTask: no job of task {}", taskId);
            return;
        }
        SWCDataServiceHelper jobHelper = new SWCDataServiceHelper("sch_job");
        // The job is loaded by the id taken from the task; if that job row no longer exists the
        // method returns without logging.
        DynamicObject job = jobHelper.queryOne("enable", new QFilter[]{new QFilter("id", "=", task.getLong("job.id"))});
        if (job == null) {
            return;
        }
        job.set("enable", Boolean.FALSE);
        jobHelper.updateOne(job);
        LOGGER.info("HPDITaskUtils.disableTask: job {} of task {} disabled", task.getLong("job.id"), taskId);
    }
}
