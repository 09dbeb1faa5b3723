/*
 * Downloads the tasks of every task list this widget is set to show and caches them as widget
 * display records under one widget id. doInBackground fetches all lists and skips those switched
 * off in preferences. It pages through each remaining list and converts its tasks with
 * parseResult, which also adds to mNumberOfNotify. saveData then writes the records and that
 * total. When no list yields a record, a single placeholder with the empty-log message is cached
 * instead.
 */
package com.selvitix.organizer.plugins.google_tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.CachedDataMulti;
import com.selvitix.organizer.local.utils.SerializableIntent;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

//------------- Class to load data async -----------------------------------------------
class AsyncLoadTasks extends CommonAsyncTask
{
    private static final String TAG = AsyncLoadTasks.class.getSimpleName();
    private int mNumberOfNotify = 0;
    private Context mContext;
    private int mAppWidgetId;

    AsyncLoadTasks(Context context, Tasks client, int id)
    {
        super(context, client);
        mAppWidgetId = id;
        mContext = context;
    }

    @Override
    protected void doInBackground() throws IOException
    {
        List<WidgetDataMulti> result = new ArrayList<>();
        SharedPreferences config = mContext.getSharedPreferences("GoogleTasksPlugin", Context.MODE_PRIVATE);
        // Retrieve all task lists
        TaskLists taskLists = client.tasklists().list().execute();

        // Retrieve tasks in each task list
        for (TaskList taskList : taskLists.getItems())
        {
            // The flag is keyed by widget id and list id and defaults to true, so a list with no
            // stored choice is loaded. For example, widget 5 and list abc read
            // OWP-GoogleTasks-ShowData-5-abc.
            boolean showData = config.getBoolean( String.format("OWP-GoogleTasks-ShowData-%d-%s", mAppWidgetId, taskList.getId()), true);
            if(showData) {
                List<Task> tasks = null;
                String pageToken = null;
                // Follows next-page tokens until the server returns none. tasks stays null when no
                // page has items, and such a list adds nothing.
                do {
                    com.google.api.services.tasks.model.Tasks page =
                            client.tasks().list(taskList.getId()).setPageToken(pageToken).execute();
                    if (page.getItems() != null) {
                        if (tasks == null)
                            tasks = new ArrayList<>();
                        tasks.addAll(page.getItems());
                    }
                    pageToken = page.getNextPageToken();
                } while (pageToken != null);
                if (tasks != null)
                    result.addAll(parseResult(tasks, taskList));
            }
        }

        if(result.size() == 0) {
            WidgetDataMulti data = new WidgetDataMulti();
            data.res_str = mContext.getString(R.string.empty_google_tasks_log);
            result.add(data);
        }

        saveData(result);
    }

    private void saveData(List<WidgetDataMulti> result)
    {
        // The notification count saved here is summed over every list that parseResult handled in
        // this run.
        CachedDataMulti cachedData = new CachedDataMulti(result, mNumberOfNotify, "google_tasks", 1);
        CachedDataMulti.saveData(cachedData, mContext, mAppWidgetId);
    }

    //========== parse tasks to widget data records ===========================================
    private List<WidgetDataMulti> parseResult(List<Task> tasks, TaskList taskList)
    {
        List<WidgetDataMulti> result = new ArrayList<>();
        TasksLevelArranger levelArranger = new TasksLevelArranger();

        for (Task task : tasks)
        {
            // Tasks with neither a title nor notes are dropped before they reach the arranger.
            if ((TextUtils.isEmpty(task.getTitle())) && (TextUtils.isEmpty(task.getNotes())))
                continue;

            if(!task.getStatus().equals("completed")) { //don't show completed tasks
                // The arranger receives tasks in server order, and the record and notification
                // count it reports are read straight after each add.
                levelArranger.addTask(task);

                WidgetDataMulti data = levelArranger.getFormedTask();
                mNumberOfNotify += levelArranger.getNotificationCount();

                SharedPreferences config = mContext.getSharedPreferences(
                        String.format("GoogleTasksPlugin", mAppWidgetId), Context.MODE_PRIVATE);

                String mailAppPackage = config.getString(String.format("OWP-GoogleTAsks-Package-%d", mAppWidgetId), "");
                // A web link to the list becomes the click action only when no app package is
                // stored for this widget. Otherwise no click intent is set here.
                if (TextUtils.isEmpty(mailAppPackage))
                    data.onClickIntent = new SerializableIntent(Intent.ACTION_VIEW, Uri.parse("https://mail.google.com/tasks/android?listid=" + taskList.getId()));

                result.add(data);
            }
        }
        // A null task is passed once after the loop, and nothing is read from the arranger
        // afterwards.
        levelArranger.addTask(null);
        return result;
    }
}
