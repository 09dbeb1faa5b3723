/*
 * Serializable task-list entry (name and id) with a Builder, plus a loader that reads the stored
 * list back from the GoogleTasksPlugin preferences key OWP-GoogleTasks-TaskLists through
 * Utils.ObjectSerializer.
 */
package com.selvitix.organizer.plugins.google_tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvitix.organizer.local.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskListLocal implements Serializable {

    /**
     * A fixed UID keeps previously stored serialized lists readable while it stays the same.
     */
    private static final long serialVersionUID = 1L;

    public String name;
    public String id;

    private TaskListLocal(){};

    /**
     * Returns an empty list when nothing is stored, and also when deserializing fails with an I/O,
     * class-not-found or cast error, since the assignment is then never made.
     */
    static List<TaskListLocal> loadTaskLists(Context context) {
        ArrayList<TaskListLocal> localTaskList = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences("GoogleTasksPlugin", Context.MODE_PRIVATE);
        String serTaskLists = preferences.getString("OWP-GoogleTasks-TaskLists", null);
        if (serTaskLists == null){
            return localTaskList;
        } else {
            try {
                localTaskList = (ArrayList) Utils.ObjectSerializer.deserialize(serTaskLists);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException e){
                e.printStackTrace();
            }
        }
        return localTaskList;
    }

    public static class Builder {
        public String name;
        public String id;

        public Builder(){

        }

        public Builder setName(String name){
            this.name = name;
            return this;
        }

        public Builder setId(String id){
            this.id = id;
            return this;
        }

        /**
         * Each build makes a new object from the builder's current fields, so one builder can
         * produce several entries.
         */
        public TaskListLocal build(){
            TaskListLocal taskListLocal = new TaskListLocal();
            taskListLocal.id = id;
            taskListLocal.name = name;
            return taskListLocal;
        }
    }

}
