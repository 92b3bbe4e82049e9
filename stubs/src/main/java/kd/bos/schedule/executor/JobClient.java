// Stand-in for the platform's JobClient: dispatch queues a run of the job in the host (standin.Host), run by drain().
package kd.bos.schedule.executor;

import kd.bos.schedule.api.JobInfo;
import standin.Host;

public final class JobClient {
    private JobClient() {
    }

    public static void dispatch(JobInfo jobInfo) {
        Host.dispatch(jobInfo);
    }
}
