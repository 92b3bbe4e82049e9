/*
 * Declares a scheduled task whose execute method has an empty body, so each run returns at once
 * without reading or writing any data.
 */
package kd.swc.hpdi.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class BizDataTransSalaryTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(BizDataTransSalaryTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {}
}
