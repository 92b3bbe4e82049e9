// Stand-in for the platform's ScheduleService: getObjectFactory().getJobDao().get(id) reads a job from its sch_job row.
package kd.bos.schedule.server;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Reaches sch_job through one shared factory and DAO; get reads five columns, leaves jobType
 * unset, and parses the id with Long.valueOf, so a non-numeric id throws.
 */
public final class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();
    private final ObjectFactory objectFactory = new ObjectFactory();

    private ScheduleService() {
    }

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public static class ObjectFactory {
        private final JobDao jobDao = new JobDao();

        public JobDao getJobDao() {
            return jobDao;
        }
    }

    public static class JobDao {
        /** The job of that sch_job id, or null. */
        public JobInfo get(String id) {
            DynamicObject row = new SWCDataServiceHelper("sch_job").queryOne("id,number,taskclassname,app,enable",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
            if (row == null) {
                return null;
            }
            JobInfo job = new JobInfo();
            job.setId(String.valueOf(row.getPkValue()));
            job.setNumber(row.getString("number"));
            job.setTaskClassname(row.getString("taskclassname"));
            job.setAppId(row.getString("app"));
            job.setEnable(row.getBoolean("enable"));
            return job;
        }
    }
}
