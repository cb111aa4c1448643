/*
 * Notifications screen that fetches the user's notifications once and lists them.
 * NotificationsList posts the username and token read from the "tempData" preferences and parses a
 * JSON array into NotificationPojo objects added to the activity's list. On the UI thread it then
 * either shows the empty-state layout or attaches CustomList to that same list. Nothing refreshes
 * the list after this first load.
 */
package com.quaneno.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends AppCompatActivity {

    String username, token;
    SharedPreferences sharedPreferences;
    RecyclerView recyclerView;
    LinearLayout noNotificationsLL;
    CustomList customList;
    /**
     * Filled on the background thread and handed to an adapter only after filling ends, so the
     * RecyclerView never sees it change mid-load.
     */
    List<NotificationPojo> notifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Notifications");
        toolbar.setTitleTextAppearance(this, R.style.FontLato);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        recyclerView = findViewById(R.id.recyclerView);
        noNotificationsLL = findViewById(R.id.noNotificationsLL);

        sharedPreferences = getSharedPreferences("tempData", MODE_PRIVATE);
        username = sharedPreferences.getString("username", null);
        token = sharedPreferences.getString("token", null);

        notifications = new ArrayList<>();
        // A fixed size is allowed because the RecyclerView's own size does not depend on how many
        // notifications it holds.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Runs once per activity creation; a re-created activity starts with a fresh list and
        // sends a new request.
        new NotificationsList().execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public class NotificationsList extends AsyncTask<Void, Void, Void> {

        /**
         * An absolute address, unlike the wallet tasks' Constants.requestURL paths; ServiceHandler
         * may still swap its host through the "backend.url" property, keeping only the path.
         */
        String url = "https://app.example/8x-head-shot/level-3-helmet.php";
        ProgressDialog pd;
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Notifications.this);
            pd.setMessage("Just a sec...");
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler sh = new ServiceHandler();
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("token", token);
            result = sh.getData(url, params);
            try {
                // An empty reply from a failed request makes JSONArray throw at once and leaves
                // the list empty; if item 3 lacks "date", items 0 to 2 stay listed.
                JSONArray ja = new JSONArray(result);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jb = ja.getJSONObject(i);
                    NotificationPojo obj = new NotificationPojo();
                    obj.setTitle(jb.getString("title"));
                    obj.setMessage(jb.getString("message"));
                    obj.setDate(jb.getString("date"));
                    notifications.add(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pd.isShowing()) pd.dismiss();

            // Empty covers both no notifications and any failed or unparsable reply: the
            // placeholder is shown and the list hidden.
            if (notifications.size() == 0) {
                noNotificationsLL.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                customList = new CustomList(Notifications.this, notifications);
                recyclerView.setAdapter(customList);
                customList.notifyDataSetChanged();
            }
        }
    }

    public class CustomList extends RecyclerView.Adapter<CustomList.ListViewHolder> {

        Context cnt;
        /**
         * The same list object as the activity's notifications, passed in onPostExecute, not a
         * copy.
         */
        List<NotificationPojo> notifications;

        public CustomList(Context context, List<NotificationPojo> notifications) {
            this.cnt = context;
            this.notifications = notifications;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
            return new ListViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            // Rows follow server order, because position indexes straight into the list.
            NotificationPojo object = notifications.get(position);
            holder.title.setText(object.getTitle());
            holder.message.setText(object.getMessage());
            holder.date.setText(object.getDate());
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }

        public class ListViewHolder extends RecyclerView.ViewHolder {

            TextView title, message, date;

            public ListViewHolder(View itemView) {
                // Views are looked up once per holder, so binding only sets text.
                super(itemView);
                title = itemView.findViewById(R.id.notificationTitle);
                message = itemView.findViewById(R.id.notificationMessage);
                date = itemView.findViewById(R.id.notificationDate);
            }
        }
    }
}
