/*
 * Shows the latest lottery results in a list and the jackpot amounts in a side drawer, all taken
 * from one JSON payload cached in the "DATA" preferences under "data". onCreate renders that cache
 * right away through LoadResultsTask. Each onResume or swipe then starts a UrlFetchTask with this
 * activity as its ResultsListener. In onResultsReceived a connected payload is parsed and becomes
 * the new cache if it parses fully, while a failed fetch reparses the cache and shows a persistent
 * snackbar. Tapping a row opens NumberActivity with that row's type code, and the activity also
 * creates the notification channel and subscribes once to the "general" and "results" topics.
 */
package com.melvinix.loteria;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import common.ListDividerDecoration;
import common.ResultEntry;
import common.ResultsListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ResultsListener {
    CoordinatorLayout coordinatorLayout;
    SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Holds ResultEntry objects, which onClick casts back. The adapter is given this same list, so
     * every change is followed by notifyDataSetChanged, and it is only changed from AsyncTask
     * callbacks on the UI thread.
     */
    private ArrayList results;

    private Toolbar toolbar;
    private RelativeLayout drawableLayout;
    /**
     * Stays invisible until a payload parses far enough to fill the three prize labels, so the
     * drawer never shows empty amounts.
     */
    private View drawerView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private TextView powerballAmount, lotoAmount, revanchaAmount;
    private AdView adView;
    /**
     * Indefinite, so it stays up after a failed fetch until a later connected result dismisses it.
     */
    private Snackbar snackbar;
    /**
     * The same ID is used by MyFirebaseMessagingService when it builds notifications, so both must
     * match the channel created here.
     */
    public static String CHANNEL_ID = "PRLOTO.Results";

    /**
     * Notification channels exist only from API 26. Creating a channel with an existing ID again
     * keeps the user's settings for it, so running this on every onCreate is harmless.
     */
    private void createResultsChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.results_channel_name);
            String description = getString(R.string.results_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * The success flag is written as "FIREBASE.TOPIC.<topic>" only when the subscription task
     * succeeds, so a failed attempt is retried on the next onCreate. It is static and takes a
     * Context, so it needs no activity instance.
     */
    static void subscribeToTopic(final Context context, final String topic) {
        final SharedPreferences data = context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            SharedPreferences.Editor editor = data.edit();
                            editor.putBoolean("FIREBASE.TOPIC." + topic, true);
                            editor.apply();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int position = recyclerView.getChildAdapterPosition(v);
        // NO_POSITION comes back when the view is not a bound child of the list, for example
        // during a layout change.
        if (position == RecyclerView.NO_POSITION) return;
        // A reload clears the list before refilling it, so a tap that lands in that gap can point
        // past the end.
        if (position >= this.results.size()) return;
        int type = ((ResultEntry) this.results.get(position)).getType();

        Intent intent = new Intent(this, NumberActivity.class);
        intent.putExtra("TYPE", type);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getString(R.string.winning_numbers));
        setSupportActionBar(toolbar);

        drawableLayout = (RelativeLayout) findViewById(R.id.drawableLayout);
        drawerView = findViewById(R.id.drawer_view);
        drawerView.setVisibility(View.INVISIBLE);
        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Notification taps launch with TORESULTS set to true, so they land on the list with the
        // drawer closed. A normal launch opens the drawer to show the prize amounts.
        boolean toResults = getIntent().getBooleanExtra("TORESULTS", false);
        if (!toResults) {
            drawerLayout.openDrawer(Gravity.LEFT);
        }

        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // Row size changes do not resize the RecyclerView itself, which lets it skip full
        // relayouts when rows change.
        recyclerView.setHasFixedSize(true);

        results = new ArrayList();

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new NumberAdapter(this, results, this);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new ListDividerDecoration(
                ContextCompat.getDrawable(this, android.R.drawable.divider_horizontal_bright)));

        powerballAmount = findViewById(R.id.powerball_amount);
        lotoAmount = findViewById(R.id.loto_amount);
        revanchaAmount = findViewById(R.id.revancha_amount);

        SharedPreferences data = this.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // On first launch there is no cache, so the empty default fails to parse, and the list
        // stays empty and the drawer hidden until a fetch succeeds.
        String r = data.getString("data", "");
        // Shows cached results immediately, before onResume starts the network fetch.
        new LoadResultsTask(r).execute();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Built once and anchored to the list; onResultsReceived only shows or dismisses it.
        snackbar = Snackbar.make(recyclerView, getString(R.string.connection_error), Snackbar.LENGTH_INDEFINITE);

        createResultsChannel();

        // Both flags are set by subscribeToTopic on success, so each topic is subscribed until one
        // attempt works and then skipped.
        if (!data.getBoolean("FIREBASE.TOPIC.general", false))
            subscribeToTopic(this, "general");
        if (!data.getBoolean("FIREBASE.TOPIC.results", false))
            subscribeToTopic(this, "results");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The same visibility guard is used in onPause and onResume, so the ad view's lifecycle
        // calls stay paired.
        if (adView.getVisibility() == View.VISIBLE) adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.about:
                intent = new Intent(this, AboutActivity.class);
                break;
            case R.id.privacy_policy:
                // The privacy policy is opened by whatever app handles ACTION_VIEW for that URL,
                // not inside this app.
                String url = getString(R.string.privacy_policy_url);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                break;
            case R.id.settings:
                intent = new Intent(this, SettingsActivity.class);
                break;
            default:
                // Items this switch does not handle go to the superclass, which also covers the
                // drawer toggle's home button.
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        if (adView.getVisibility() == View.VISIBLE) adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView.getVisibility() == View.VISIBLE) this.adView.resume();

        // Here the spinner must be turned on explicitly. onRefresh does not need to, because the
        // swipe gesture has already shown it.
        swipeRefresh.setRefreshing(true);
        (new UrlFetchTask(this, this)).execute();
    }

    @Override
    public void onRefresh() {
        (new UrlFetchTask(this, this)).execute();
    }

    @Override
    public void onResultsReceived(Boolean connected, String r) {
        // Runs for both outcomes, so the spinner started by onResume or a swipe always stops.
        swipeRefresh.setRefreshing(false);

        if (connected) {

            // A connected payload replaces the list, and it is written to the cache only if
            // LoadResultsTask parses all of it.
            new LoadResultsTask(r).execute();

            if (snackbar.isShown()) snackbar.dismiss();
        } else {

            SharedPreferences data = this.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            String rawData = data.getString("data", "");
            // When offline, the last good payload is shown again, so the list is rebuilt rather
            // than left empty by onPreExecute.
            new LoadResultsTask(rawData).execute();

            // With no cache, drawerView is still invisible, so an open drawer would show nothing
            // and is closed.
            if (drawerLayout.isDrawerOpen(Gravity.START) && rawData.isEmpty()) {
                drawerLayout.closeDrawer(Gravity.START);
            }

            snackbar.show();
        }
    }

    public void toggleDrawer(View v) {
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Rebuilds results from one JSON payload and, once all of it parsed, stores that payload back
     * under "data" as the cache.
     */
    class LoadResultsTask extends AsyncTask<Void, Void, Void> {
        /**
         * The JSON text to parse. onPostExecute writes this exact string back as the cache.
         */
        String rawData;
        NumberFormat currencyFormat;
        // Filled on the background thread and moved into results on the UI thread.
        ArrayList parsed = new ArrayList();
        /**
         * Set only after the prizes have been parsed and posted to the UI, which marks that every
         * section parsed.
         */
        boolean complete;

        public LoadResultsTask(String rawData) {
            this.rawData = rawData;
        }

        @Override
        protected void onPreExecute() {
            // Empties the visible list on the UI thread while parsing runs. onPostExecute then
            // fills it from parsed.
            results.clear();
            adapter.notifyDataSetChanged();

            // Prizes are in dollars, formatted in the US locale with no fraction digits: 1234567.89
            // rounds and formats as "$1,234,568".
            currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
            currencyFormat.setMaximumFractionDigits(0);
        }

        protected Void doInBackground(Void... params) {

            try {
                // Any missing key or bad value throws here or below. Rows parsed before the failure
                // still reach results, and the prize labels, drawer and cache are left unchanged.
                JSONObject this_json = new JSONObject(this.rawData);

                JSONArray this_json_powerball = this_json.getJSONArray("powerball");
                // Only the entry at index 0 of each of the first three games becomes a row. A
                // "powerball" array of 5 entries still yields one row, and an empty array yields
                // none without an error.
                for (int i = 0; i < this_json_powerball.length() && i < 1; i++) {
                    JSONObject result = this_json_powerball.getJSONObject(i);
                    ResultEntry re = new ResultEntry();
                    // Type codes match MyApplication.getGameName: 3 powerball, 1 loto, 2 revancha.
                    re.setType(3);
                    re.setDate(result.getString("date"));
                    re.setNumbers(result.getString("numbers"));
                    re.setMultiplier(result.getInt("powerplay"));
                    re.setWinner(result.getInt("winner"));
                    parsed.add(re);
                }

                JSONArray this_json_loto = this_json.getJSONArray("loto");
                for (int i = 0; i < this_json_loto.length() && i < 1; i++) {
                    JSONObject result = this_json_loto.getJSONObject(i);
                    ResultEntry re = new ResultEntry();
                    re.setType(1);
                    re.setDate(result.getString("date"));
                    re.setNumbers(result.getString("numbers"));
                    // Loto reads "multiplier" where Powerball reads "powerplay", and Revancha sets
                    // no multiplier at all.
                    re.setMultiplier(result.getInt("multiplier"));
                    re.setWinner(result.getInt("winner"));
                    parsed.add(re);
                }

                JSONArray this_json_revancha = this_json.getJSONArray("revancha");
                for (int i = 0; i < this_json_revancha.length() && i < 1; i++) {
                    JSONObject result = this_json_revancha.getJSONObject(i);
                    ResultEntry re = new ResultEntry();
                    re.setType(2);
                    re.setDate(result.getString("date"));
                    re.setNumbers(result.getString("numbers"));
                    re.setWinner(result.getInt("winner"));
                    parsed.add(re);
                }

                // Pega 4, 3 and 2 map to result types 6, 5 and 4
                for (int digits = 4; digits >= 2; digits--) {
                    JSONArray this_json_pega = this_json.getJSONArray("pega" + Integer.toString(digits));
                    // Up to two entries per Pega game, taken in the order pega4, pega3, pega2. The
                    // list therefore holds at most 1 + 1 + 1 + 2·3 = 9 rows.
                    for (int i = 0; i < this_json_pega.length() && i < 2; i++) {
                        JSONObject result = this_json_pega.getJSONObject(i);
                        ResultEntry re = new ResultEntry();
                        if (digits == 4) re.setType(6);
                        else if (digits == 3) re.setType(5);
                        else if (digits == 2) re.setType(4);
                        re.setDate(result.getString("date"));
                        // Pega entries use the singular keys "number" and "number2" instead of
                        // "numbers".
                        re.setNumbers(result.getString("number"));
                        re.setNumbers2(result.getString("number2"));
                        parsed.add(re);

                    }
                }

                JSONObject prizes = this_json.getJSONObject("prizes");
                // Prizes are read as doubles, so an integer JSON value such as 40000000 formats
                // the same as 40000000.0, giving "$40,000,000".
                final String powerball = currencyFormat.format(prizes.getDouble("powerball"));
                final String loto = currencyFormat.format(prizes.getDouble("loto"));
                final String revancha = currencyFormat.format(prizes.getDouble("revancha"));

                // doInBackground is off the UI thread, so the labels and drawer must be updated
                // through runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        powerballAmount.setText(powerball);
                        lotoAmount.setText(loto);
                        revanchaAmount.setText(revancha);
                        drawerView.setVisibility(View.VISIBLE);
                    }
                });
                complete = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * This runs even when parsing failed, but only a payload that parsed completely becomes the
         * cached "data". Clearing here as well drops rows that another task added since onPreExecute.
         */
        protected void onPostExecute(Void result) {
            results.clear();
            results.addAll(parsed);
            adapter.notifyDataSetChanged();

            // A malformed download never overwrites the last good cache, so the next offline
            // fallback in onResultsReceived can still render it.
            if (!complete) return;
            SharedPreferences data = getSharedPreferences("DATA", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = data.edit();
            editor.putString("data", rawData);
            editor.apply();
        }
    }
}
