/*
 * Turns Google Tasks API Task objects, added one by one, into widget rows that show a subtask
 * under its ancestors. Each addTask appends a container to tasksArray: a top-level task gets its
 * own, and a subtask gets a clone of the container holding its parent with the new task appended
 * as a child. getFormedTask and getNotificationCount read only the last container, so they
 * describe the task just added and need at least one prior successful add. setTime maps status and
 * due date to icon, sort time and notification count.
 */
package com.selvitix.organizer.plugins.google_tasks;

import android.text.TextUtils;
import android.util.Log;

import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.google.api.services.tasks.model.Task;

import java.util.ArrayList;
import java.util.Date;

public class TasksLevelArranger {

    private final static String TAG = TasksLevelArranger.class.getSimpleName();

    private final static String LEVEL_SEPARATOR = " / ";

    private ArrayList<TaskContainer> tasksArray = new ArrayList<>();

    public TasksLevelArranger() {

    }

    /**
     * The parent is looked up among each container's id and its direct children, first match in
     * list order; e.g. A, then B under A gives A' with [B], then C under B matches inside A' and
     * yields [B, C], read as "A / B / C". A parent not yet added means nothing is appended.
     */
    public void addTask(Task task) {
        if (task != null) {
            if (task.getParent() != null) {
                for (TaskContainer taskContainer : tasksArray) {
                    Log.d(TAG, taskContainer.getId());
                    if (taskContainer.getId().equals(task.getParent())) {
                        // Cloning leaves the parent's own container, and the row already formed
                        // from it, unchanged.
                        TaskContainer newTaskContainer = taskContainer.clone();
                        newTaskContainer.addChild(new TaskContainer(task));
                        tasksArray.add(newTaskContainer);
                        return;
                    } else {
                        for (TaskContainer taskContainerChild : taskContainer.getTaskChildren()) {
                            if (taskContainerChild.getId().equals(task.getParent())) {
                                TaskContainer newTaskContainer = taskContainer.clone();
                                newTaskContainer.addChild(new TaskContainer(task));
                                tasksArray.add(newTaskContainer);
                                return;
                            }
                        }
                    }
                }
            } else {
                tasksArray.add(new TaskContainer(task));
            }
        }
    }

    public WidgetDataMulti getFormedTask() {
        WidgetDataMulti resTask = new WidgetDataMulti();
        // Joins the container's text with each child's, e.g. "A / B / C"; an empty tasksArray
        // makes get(-1) throw.
        TaskContainer taskContainer = tasksArray.get(tasksArray.size() - 1);
        resTask.res_str = taskContainer.getResStr();

        ArrayList<TaskContainer> children = taskContainer.getTaskChildren();
        for (TaskContainer container : children) {
            resTask.res_str = resTask.res_str + LEVEL_SEPARATOR + container.getResStr();
        }
        resTask.show_time = 0;
        resTask.iconResourceName = taskContainer.getIconResourceName();
        // data carries the sort time, which is Long.MAX_VALUE for an open undated task.
        resTask.data = taskContainer.getTime();
        return resTask;
    }

    public int getNotificationCount(){
        TaskContainer taskContainer = tasksArray.get(tasksArray.size() - 1);
        return taskContainer.getNotificationCount();
    }

    class TaskContainer {

        private ArrayList<TaskContainer> taskChildren = new ArrayList<>();

        private final Task task;
        private final String id;
        private String res_str;
        private long time;
        private int notificationCount;
        private String iconResourceName;

        TaskContainer(Task task) {
            this.id = task.getId();
            this.task = task;
            // Title first, notes as fallback; with both empty res_str stays null.
            if (!TextUtils.isEmpty(task.getTitle())){
                res_str = task.getTitle();
            } else if (!TextUtils.isEmpty(task.getNotes())){
                res_str = task.getNotes();
            }
            setTime(task);
        }

        /**
         * Open (needsAction) tasks past due get the active icon, the current time and one
         * notification; open tasks due later use the due time; open undated ones get
         * Long.MAX_VALUE; any other status has no icon and time 0. E.g. an open task due yesterday
         * counts as overdue.
         */
        public void setTime(Task task){

            String status = task.getStatus();
            if ("needsAction".equals(status) && task.getDue() != null && new Date().after(new Date(task.getDue().getValue()))) {
                iconResourceName = "mark_listdata_active";
                time = new Date().getTime();
                notificationCount = 1;
            } else if ("needsAction".equals(status) && task.getDue() != null) {
                iconResourceName = "mark_listdata";
                time = task.getDue().getValue();
                notificationCount = 0;
            } else if ("needsAction".equals(status)) {
                iconResourceName = "mark_listdata";
                time = Long.MAX_VALUE;
                notificationCount = 0;
            } else {
                iconResourceName = null;
                time = 0;
                notificationCount = 0;
            }
        }

        public boolean addChild(TaskContainer child) {
            // Recomputes the container's values from the child, so a nested row shows the newest
            // subtask's icon, time and count.
            setTime(child.task);
            return taskChildren.add(child);
        }

        @Override
        public TaskContainer clone() {
            // The copy rebuilds from the same Task, so it starts with this container's own values,
            // and gets a new list of the same child objects, so adding to it leaves this
            // container's children unchanged.
            TaskContainer taskContainer = new TaskContainer(this.task);
            ArrayList<TaskContainer> taskContainers = new ArrayList<>(taskChildren);
            taskContainer.setTaskChildren(taskContainers);
            return taskContainer;
        }

        public String getId() {
            return id;
        }

        public ArrayList<TaskContainer> getTaskChildren() {
            return taskChildren;
        }

        public void setTaskChildren(ArrayList<TaskContainer> taskChildren) {
            this.taskChildren = taskChildren;
        }

        public String getResStr() {
            return res_str;
        }

        public long getTime() {
            return time;
        }

        public int getNotificationCount() {
            return notificationCount;
        }

        public String getIconResourceName() {
            return iconResourceName;
        }
    }

}
