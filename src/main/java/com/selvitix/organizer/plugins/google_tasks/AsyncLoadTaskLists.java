/*
 * Fetches the account's task lists on a background thread and stores them in the plugin's shared
 * preferences as a serialized list of id and title records. doInBackground makes one API list call
 * and passes the items to parseResults, which converts them and hands them to saveLocalTaskLists.
 * When the run ends, onPostExecute tells the config activity to refresh if that activity started
 * the task.
 */
package com.selvitix.organizer.plugins.google_tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvitix.organizer.local.utils.Utils;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

//============ task to load the task lists and store a local copy of them =====================================
class AsyncLoadTaskLists extends CommonAsyncTask
{
    /**
     * Counts serialization retries for this instance and is never reset, so
     * MAX_SERIALIZE_REPEAT_COUNT caps the whole run.
     */
    private int mRepeatCount = 0;
    private final int MAX_SERIALIZE_REPEAT_COUNT = 10;

    AsyncLoadTaskLists(Context context, Tasks client)
    {
        super(context, client);
    }

    @Override
    protected void doInBackground() throws IOException
    {
        List<TaskList> lists = new ArrayList<>();
        TaskLists result = client.tasklists().list().execute();
        lists = result.getItems();

        //save returned data as TaskListLocal objects (for checkbox list and other)
        parseResults(lists);
    }

    @Override
    protected final void onPostExecute(Boolean success)
    {
        super.onPostExecute(success);
        final Context c = mContext;
        if (c instanceof ConfigActivityGoogleTasks) {
            final ConfigActivityGoogleTasks a = (ConfigActivityGoogleTasks) c;
            // Runs even when success is false, so the config activity is also told to refresh
            // after a failed load.
            a.setDataCheckboxList(null);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    private void parseResults(List<TaskList> importItems)
    {
        ArrayList<TaskListLocal> localTasksList = new ArrayList<>();
        for (TaskList item : importItems) {
            // Only the id and title are kept, with one local record per server list in server
            // order.
            TaskListLocal displayItem = new TaskListLocal.Builder().setId(item.getId()).setName(item.getTitle()).build();
            localTasksList.add(displayItem);
        }
        saveLocalTaskLists(localTasksList);
    }

    //===================== save data to preferences ===========================================
    private void saveLocalTaskLists(ArrayList<TaskListLocal> localTasksList)
    {
        Context c = mContext;
        SharedPreferences.Editor configEdit = c.getSharedPreferences(
                "GoogleTasksPlugin", Context.MODE_PRIVATE).edit();

        try {
            configEdit.putString("OWP-GoogleTasks-TaskLists", Utils.ObjectSerializer.serialize(localTasksList));
        }
        catch (IOException ioe) {
            // On an IOException the method calls itself with the same list, up to 10 extra tries.
            // The retry returns at once, so only the innermost call commits. After the last
            // failure, the editor commits without the key being written.
            if (mRepeatCount < MAX_SERIALIZE_REPEAT_COUNT) {
                mRepeatCount++;
                saveLocalTaskLists(localTasksList);
                return;
            }
            ioe.printStackTrace();
        }
        configEdit.commit();
    }
}
