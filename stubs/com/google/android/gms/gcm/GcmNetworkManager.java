// Stand-in for the Play Services GcmNetworkManager, because the on-device service is missing here.
// It records scheduled tasks so a run can read them and run them.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static final GcmNetworkManager INSTANCE = new GcmNetworkManager();

    /** Keyed by service class name + tag. */
    private final Map<String, Task> tasks = new LinkedHashMap<>();

    private GcmNetworkManager() {
    }

    public static GcmNetworkManager getInstance(Context context) {
        return INSTANCE;
    }

    /** A task whose tag is taken replaces the old one only if it is set to update current. */
    public synchronized void schedule(Task task) {
        String key = task.getServiceName() + "/" + task.getTag();
        if (!tasks.containsKey(key) || task.isUpdateCurrent()) {
            tasks.put(key, task);
        }
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        tasks.remove(service.getName() + "/" + tag);
    }

    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
        Iterator<Task> it = tasks.values().iterator();
        while (it.hasNext()) {
            if (service.getName().equals(it.next().getServiceName())) {
                it.remove();
            }
        }
    }

    /** For runs: the scheduled tasks (PeriodicTask or OneoffTask), in scheduling order. */
    public static List<Task> getScheduledTasks() {
        synchronized (INSTANCE) {
            return new ArrayList<>(INSTANCE.tasks.values());
        }
    }

    /** For runs: the scheduled task with this tag, or null. */
    public static Task getScheduledTask(String tag) {
        for (Task task : getScheduledTasks()) {
            if (task.getTag().equals(tag)) {
                return task;
            }
        }
        return null;
    }

    /**
     * For runs: runs the scheduled task with this tag in a new instance of its service (base
     * context: the given one) and returns onRunTask's result. A one-off task is then dropped
     * unless it asked to be rescheduled or was scheduled again meanwhile.
     */
    public static int runTask(Context context, String tag) {
        Task task = getScheduledTask(tag);
        if (task == null) {
            throw new IllegalStateException("No task scheduled with tag " + tag);
        }
        int result = newService(context, task.getServiceClass()).onRunTask(new TaskParams(tag));
        if (task instanceof OneoffTask && result != RESULT_RESCHEDULE) {
            synchronized (INSTANCE) {
                INSTANCE.tasks.values().remove(task);
            }
        }
        return result;
    }

    /** For runs: calls onInitializeTasks on a new instance of the service, as after an update. */
    public static void initializeTasks(Context context, Class<? extends GcmTaskService> service) {
        newService(context, service).onInitializeTasks();
    }

    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.tasks.clear();
        }
    }

    private static GcmTaskService newService(Context context, Class<? extends GcmTaskService> cls) {
        try {
            GcmTaskService service = cls.getDeclaredConstructor().newInstance();
            service.attach(context);
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + cls.getName(), e);
        }
    }
}
