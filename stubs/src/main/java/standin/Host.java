// Stand-in internals: the host's part of the platform: the message queue (publish, delivery to the bound
// consumer), the scheduler (dispatch, runs of a job's task class with a sch_task row), business events (to the
// bound event plug-in) and the reset of every stand-in's state between runs.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public final class Host {
    private static final Log LOG = LogFactory.getLog(Host.class);
    private static final Deque<Object[]> MESSAGES = new ArrayDeque<>();
    private static final Deque<Object[]> TASKS = new ArrayDeque<>();
    private static final List<Throwable> FAILURES = new ArrayList<>();
    private static final Set<Long> SETTINGS_JOBS = new HashSet<>();
    private static final AtomicLong SEQ = new AtomicLong(1000);

    private Host() {
    }

    /** Empties the data, the queues, pending jobs, caches, locks, logs and notices; then adds the bound jobs. */
    public static synchronized void reset() {
        Store.reset();
        MESSAGES.clear();
        TASKS.clear();
        FAILURES.clear();
        SETTINGS_JOBS.clear();
        SWCAppCache.clear();
        DataMutex.clear();
        LogServiceHelper.clear();
        MessageCenterServiceHelper.clear();
        RequestContext.reset();
        ensureJobs();
    }

    /**
     * Adds a sch_job row (number, task class, app, enabled) for each job bound in the settings that has none; when
     * rows were seeded for a number after reset(), the row reset() added for it is dropped (call after seeding).
     */
    public static synchronized void ensureJobs() {
        JSONObject jobs = Settings.get().getJSONObject("jobs");
        if (jobs == null) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_job");
        for (String number : jobs.keySet()) {
            DynamicObject[] rows = helper.query("id", new QFilter[]{new QFilter("number", "=", number)});
            if (rows.length > 1) {
                for (DynamicObject row : rows) {
                    if (SETTINGS_JOBS.remove(row.getLong("id"))) {
                        helper.delete(new Object[]{row.getLong("id")});
                    }
                }
            }
            if (rows.length > 0) {
                continue;
            }
            JSONObject job = jobs.getJSONObject(number);
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("number", number);
            row.set("name", number);
            row.set("taskclassname", job.getString("taskClass"));
            row.set("app", job.getString("app"));
            row.set("enable", Boolean.TRUE);
            helper.saveOne(row);
            SETTINGS_JOBS.add(row.getLong("id"));
        }
    }

    /** Queues a message; it is delivered to the queue's consumer by drain(). */
    public static synchronized void publish(String queue, Object message) {
        MESSAGES.add(new Object[]{queue, message, String.valueOf(SEQ.incrementAndGet())});
    }

    /** Queues a run of the job (a SCHEDULED sch_task row); a disabled job is not queued. */
    public static synchronized void dispatch(JobInfo job) {
        if (job == null || !job.isEnable()) {
            return;
        }
        TASKS.add(new Object[]{job, newTask(job)});
    }

    /** Runs the job now (a sch_task row is created and its id given to the task); a disabled job does not run. */
    public static void runJob(String jobNumber) {
        JobInfo job = job(jobNumber);
        if (job != null && job.isEnable()) {
            run(job, newTask(job));
        }
    }

    /** Delivers queued messages and runs dispatched jobs until nothing is left. */
    public static void drain() {
        while (true) {
            Object[] next;
            synchronized (Host.class) {
                next = !MESSAGES.isEmpty() ? MESSAGES.poll() : TASKS.poll();
            }
            if (next == null) {
                return;
            }
            if (next[0] instanceof JobInfo) {
                run((JobInfo) next[0], (Long) next[1]);
            } else {
                deliver((String) next[0], next[1], (String) next[2]);
            }
        }
    }

    /** Raises a business event: the plug-in bound to the event number handles it; its answer is returned. */
    public static Object raiseEvent(String eventNumber, JSONObject payload) {
        Object pluginClass = Settings.binding("events", eventNumber);
        if (pluginClass == null) {
            throw new IllegalArgumentException("no event plug-in bound to " + eventNumber);
        }
        long eventId = payload != null && payload.containsKey("eventId") ? payload.getLongValue("eventId") : SEQ.incrementAndGet();
        return ((IEventServicePlugin) newInstance((String) pluginClass)).handleEvent(new KDBizEvent(eventId));
    }

    /** The errors thrown by consumers and tasks since the last reset. */
    public static synchronized List<Throwable> failures() {
        return new ArrayList<>(FAILURES);
    }

    /** The enabled or disabled job of that number from sch_job, or null. */
    public static JobInfo job(String jobNumber) {
        ensureJobs();
        DynamicObject row = new SWCDataServiceHelper("sch_job").queryOne("id",
                new QFilter[]{new QFilter("number", "=", jobNumber)});
        return row == null ? null : jobDao(String.valueOf(row.getPkValue()));
    }

    private static JobInfo jobDao(String id) {
        return ScheduleService.getInstance().getObjectFactory().getJobDao().get(id);
    }

    private static long newTask(JobInfo job) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_task");
        DynamicObject task = helper.generateEmptyDynamicObject();
        task.set("job", Long.valueOf(job.getId()));
        task.set("status", "SCHEDULED");
        helper.saveOne(task);
        return task.getLong("id");
    }

    private static void run(JobInfo job, long taskId) {
        JobInfo current = jobDao(job.getId());
        if (current == null || !current.isEnable()) {
            setTaskStatus(taskId, "CANCELED");
            return;
        }
        setTaskStatus(taskId, "RUNNING");
        try {
            AbstractTask task = (AbstractTask) newInstance(current.getTaskClassname());
            task.setTaskId(String.valueOf(taskId));
            task.execute(RequestContext.get(), new HashMap<>());
            setTaskStatus(taskId, "COMPLETED");
        } catch (RuntimeException | Error e) {
            fail("job " + current.getNumber(), e);
            setTaskStatus(taskId, "FAILED");
        }
    }

    private static void setTaskStatus(long taskId, String status) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_task");
        DynamicObject task = helper.queryOne("id,job,status", new QFilter[]{new QFilter("id", "=", taskId)});
        if (task != null) {
            task.set("status", status);
            helper.saveOne(task);
        }
    }

    private static void deliver(String queue, Object message, String messageId) {
        Object consumerClass = Settings.binding("queues", queue);
        if (consumerClass == null) {
            LOG.warn("no consumer bound to queue {}, message dropped: {}", queue, message);
            return;
        }
        try {
            HRMessageConsumer consumer = (HRMessageConsumer) newInstance((String) consumerClass);
            consumer.consumeMessage(message, messageId, false, id -> { });
        } catch (RuntimeException | Error e) {
            fail("queue " + queue, e);
        }
    }

    private static synchronized void fail(String where, Throwable e) {
        FAILURES.add(e);
        LOG.error("{} failed", where, e);
    }

    static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
