// Stand-in for the platform's JobInfo: a scheduled job as read from its sch_job row.
package kd.bos.schedule.api;

/**
 * A plain holder filled by the stub's JobDao; jobType can be set but has no getter here.
 */
public class JobInfo {
    private String id;
    private String number;
    private String taskClassname;
    private String appId;
    private boolean enable;
    private JobType jobType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }
}
