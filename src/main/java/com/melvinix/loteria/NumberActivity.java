/*
 * Shows the past draw results for one lottery game, picked by the integer "TYPE" extra (1 to 6),
 * in a RecyclerView under a collapsing app bar. onCreate first fills the list from a JSON string
 * cached in the "DATA" preferences under "data" plus the type, then starts a NumbersDownloadTask;
 * pull-to-refresh starts another. Each download hands its body to a ResultsParseTask, or hands
 * over the cache when the body is null or blank. That task rebuilds the shared items list read by
 * NumberAdapter and saves fully parsed input back as the cache. A failed download shows an
 * indefinite connection-error snackbar, and on Android 13 and later the screen may lead the user
 * to grant the notification permission.
 */
package com.melvinix.loteria;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import common.ListDividerDecoration;
import common.ResultEntry;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NumberActivity
  extends AppCompatActivity
  implements SwipeRefreshLayout.OnRefreshListener, AppBarLayout.OnOffsetChangedListener
{
  /**
   * A NumberAdapter built over items with no click listener, so its rows carry no game title.
   */
  private RecyclerView.Adapter adapter;
  private AdView adView;
  private AppBarLayout appBarLayout;
  private CollapsingToolbarLayout collapsingToolbar;
  private ImageView headerLogo;
  /**
   * The list backing the adapter, held by reference; only ResultsParseTask's onPreExecute and
   * onPostExecute change it, and both run on the UI thread.
   */
  private ArrayList<ResultEntry> items;
  private RecyclerView.LayoutManager layoutManager;
  private RecyclerView recyclerView;
  /**
   * Built once in onCreate and reused for every failed download.
   */
  private Snackbar snackbar;
  private SwipeRefreshLayout swipeRefresh;
  private String title;
  /**
   * Game code from the "TYPE" extra, 0 if absent; it selects the title, logo, download path, JSON
   * array and cache key "data" + type.
   */
  private int type;
  
  /**
   * Returns early below API 33, where the runtime permission does not exist, when the permission
   * is already held, and on the first visit to this screen. Otherwise the explanation dialog is
   * shown, and its OK button may then trigger the system request.
   */
  private void requestNotificationPermission()
  {
    if (Build.VERSION.SDK_INT < 33) {
      return;
    }
    if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // isFirstVisit records the visit as a side effect, so the dialog is never offered on the first
    // opening but can appear from the second onCreate on.
    if (isFirstVisit()) {
      return;
    }
    // Only reached after the first visit; calling it marks the explanation as seen, so it reports
    // false exactly once.
    if (hasSeenNotificationExplanation())
    {
      // After the first explanation, the dialog is skipped only while the system says a rationale
      // is due; when none is due, as after a permanent denial, the dialog appears again.
      if (shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
        return;
      }
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    View dialogView = getLayoutInflater().inflate(R.layout.notification_explanation, null);
    builder.setView(dialogView);
    // Not cancelable, so the only way out is OK, which goes through onNotificationDialogOk.
    builder.setCancelable(false);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        onNotificationDialogOk(dialogInterface, which);
      }
    });
    final AlertDialog dialog = builder.create();
    // The message views exist only once the dialog's content is attached, so choosing between them
    // happens in onShow rather than before show().
    dialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(DialogInterface dialogInterface)
      {
        updateNotificationMessage(dialog, dialogInterface);
      }
    });
    dialog.show();
  }
  
  /**
   * The first call returns true and stores the visited flag; every later call returns false.
   */
  private boolean isFirstVisit()
  {
    SharedPreferences sharedPreferences = getSharedPreferences("DATA", 0);
    if (sharedPreferences.getBoolean("NUMBERS_ACTIVITY_VISITED", false)) {
      return false;
    }
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean("NUMBERS_ACTIVITY_VISITED", true);
    editor.apply();
    return true;
  }
  
  /**
   * With request code 101, asks for POST_NOTIFICATIONS unless it is already granted or a rationale
   * is due; in those cases tapping OK only closes the dialog.
   */
  private void onNotificationDialogOk(DialogInterface dialogInterface, int which)
  {
    if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
      return;
    }
    if (shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
      return;
    }
    ActivityCompat.requestPermissions(this, new String[] { "android.permission.POST_NOTIFICATIONS" }, 101);
  }
  
  /**
   * message2 is shown when a rationale is due, otherwise message1.
   */
  private void updateNotificationMessage(AlertDialog dialog, DialogInterface dialogInterface)
  {
    if (shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS"))
    {
      dialog.findViewById(R.id.message1).setVisibility(View.GONE);
      dialog.findViewById(R.id.message2).setVisibility(View.VISIBLE);
      return;
    }
    dialog.findViewById(R.id.message1).setVisibility(View.VISIBLE);
    dialog.findViewById(R.id.message2).setVisibility(View.GONE);
  }
  
  /**
   * Reads and sets the flag in one call: the first call returns false and stores true, every later
   * call returns true.
   */
  private boolean hasSeenNotificationExplanation()
  {
    SharedPreferences sharedPreferences = getSharedPreferences("DATA", 0);
    if (sharedPreferences.getBoolean("NOTIFICATIONS_EXPLANATION_SHOWN", false)) {
      return true;
    }
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean("NOTIFICATIONS_EXPLANATION_SHOWN", true);
    editor.apply();
    return false;
  }
  
  // Pull-to-refresh only works while the app bar is fully expanded
  @Override
  public void onOffsetChanged(AppBarLayout appBar, int verticalOffset)
  {
    swipeRefresh.setEnabled(verticalOffset == 0);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_number);
    swipeRefresh = ((SwipeRefreshLayout)findViewById(R.id.swipe_container));
    swipeRefresh.setOnRefreshListener(this);
    appBarLayout = ((AppBarLayout)findViewById(R.id.appbar));
    headerLogo = ((ImageView)findViewById(R.id.header_logo));
    // With no extra, type is 0 and the switch falls to default, leaving the title empty.
    type = getIntent().getIntExtra("TYPE", 0);
    title = "";
    int logoRes;
    switch (type)
    {
    case 1: 
      title = getString(R.string.loto);
      logoRes = R.drawable.logo_loto;
      break;
    case 2: 
      title = getString(R.string.revancha);
      logoRes = R.drawable.logo_revancha;
      break;
    case 3: 
      title = getString(R.string.powerball);
      logoRes = R.drawable.logo_powerball;
      break;
    case 4: 
      // pega_x is formatted with the digit count: 2 for type 4, 3 for type 5, 4 for type 6.
      title = getString(R.string.pega_x, 2);
      logoRes = R.drawable.logo_pega2;
      break;
    case 5: 
      title = getString(R.string.pega_x, 3);
      logoRes = R.drawable.logo_pega3;
      break;
    case 6: 
      title = getString(R.string.pega_x, 4);
      logoRes = R.drawable.logo_pega4;
      break;
    default: 
      logoRes = 0;
      break;
    }
    headerLogo.setImageDrawable(ContextCompat.getDrawable(this, logoRes));
    setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    collapsingToolbar = ((CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar));
    collapsingToolbar.setTitle(title);
    recyclerView = ((RecyclerView)findViewById(R.id.my_recycler_view));
    recyclerView.setHasFixedSize(true);
    items = new ArrayList();
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // A null listener makes the adapter leave row titles empty and row backgrounds transparent.
    adapter = new NumberAdapter(this, items, null);
    ListDividerDecoration divider = new ListDividerDecoration(ContextCompat.getDrawable(this, android.R.drawable.divider_horizontal_bright));
    recyclerView.addItemDecoration(divider);
    recyclerView.setAdapter(adapter);
    // Show the cached results first, then refresh from the server
    SharedPreferences preferences = getSharedPreferences("DATA", 0);
    // With no cache the string is empty, so JSONObject throws and the parse task leaves the list
    // empty without saving anything.
    String cached = preferences.getString("data" + Integer.toString(type), "");
    new ResultsParseTask(cached).execute(new Void[0]);
    // Posting delays showing the spinner and starting the download until the view has been laid
    // out.
    swipeRefresh.post(new Runnable()
    {
      @Override
      public void run()
      {
        swipeRefresh.setRefreshing(true);
        new NumbersDownloadTask().execute(new Void[0]);
      }
    });
    // The completion callback is empty; the ad request below is built without waiting for it.
    MobileAds.initialize(this, new OnInitializationCompleteListener()
    {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {}
    });
    adView = ((AdView)findViewById(R.id.adView));
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
    // The error stays on screen until a later download succeeds
    // and dismisses it.
    snackbar = Snackbar.make(recyclerView, getString(R.string.connection_error), Snackbar.LENGTH_INDEFINITE);
    // Runs last, so any dialog appears over the fully built screen.
    requestNotificationPermission();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }
  
  @Override
  public void onDestroy()
  {
    // The ad view is paused, resumed and destroyed only while it is visible. The same check is
    // used in onPause and onResume.
    if (adView.getVisibility() == View.VISIBLE) {
      adView.destroy();
    }
    super.onDestroy();
  }
  
  /**
   * Home closes this screen; About and Settings open app activities, and the privacy item opens
   * the configured URL with ACTION_VIEW.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent;
    switch (item.getItemId())
    {
    case android.R.id.home: 
      finish();
      return true;
    case R.id.about: 
      intent = new Intent(this, AboutActivity.class);
      break;
    case R.id.privacy_policy: 
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
      break;
    case R.id.settings: 
      intent = new Intent(this, SettingsActivity.class);
      break;
    default: 
      return super.onOptionsItemSelected(item);
    }
    startActivity(intent);
    return true;
  }
  
  @Override
  public void onPause()
  {
    // The listener is removed here and re-added in onResume, so only a visible activity toggles
    // swipeRefresh.
    appBarLayout.removeOnOffsetChangedListener(this);
    if (adView.getVisibility() == View.VISIBLE) {
      adView.pause();
    }
    super.onPause();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the first result is checked because one permission was requested; a grant turns on
    // "notification" in the default preferences, a separate file from "DATA".
    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("notification", true).apply();
    }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    appBarLayout.addOnOffsetChangedListener(this);
    if (adView.getVisibility() == View.VISIBLE) {
      adView.resume();
    }
  }
  
  /**
   * SwipeRefreshLayout already shows the spinner for a user pull;
   * NumbersDownloadTask.onPostExecute hides it.
   */
  @Override
  public void onRefresh()
  {
    new NumbersDownloadTask().execute(new Void[0]);
  }
  
  /**
   * GETs server_url + "/" + the game name for this type. It returns null on any exception or error
   * status, and onPostExecute treats that like an empty body.
   */
  class NumbersDownloadTask
    extends AsyncTask<Void, Void, String>
  {
    public NumbersDownloadTask() {}
    
    @Override
    protected String doInBackground(Void... params)
    {
      try
      {
        // The path segment comes from MyApplication.getGameName(type), so each game has its own
        // URL under server_url.
        Request request = new Request.Builder().url(getString(R.string.server_url) + "/" + MyApplication.getGameName(type)).build();
        Response response = MyApplication.httpClient.newCall(request).execute();
        // The body is read before close; isSuccessful only checks the status code already
        // received, so calling it after close still works.
        String body = response.body().string();
        response.close();
        return response.isSuccessful() ? body : null;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return null;
    }
    
    @Override
    protected void onPostExecute(String result)
    {
      // The spinner stops whether or not the download worked.
      swipeRefresh.setRefreshing(false);
      if ((result == null) || (result.trim().isEmpty()))
      {
        SharedPreferences preferences = getSharedPreferences("DATA", 0);
        String cached = preferences.getString("data" + Integer.toString(type), "");
        // Reparses the cache because the list would otherwise remain as the last parse left it;
        // the snackbar then stays until a later non-blank download.
        new ResultsParseTask(cached).execute(new Void[0]);
        snackbar.show();
        return;
      }
      // A fresh body replaces the cache only if ResultsParseTask parses all of it.
      new ResultsParseTask(result).execute(new Void[0]);
      if (snackbar.isShown()) {
        snackbar.dismiss();
      }
    }
  }
  
  /**
   * onPreExecute clears the shared list on the UI thread. doInBackground collects one ResultEntry
   * per array element, and onPostExecute puts them in the shared list and refreshes the adapter. A
   * JSON error stops parsing but keeps the entries already collected.
   */
  class ResultsParseTask
    extends AsyncTask<Void, Void, Void>
  {
    /**
     * The input string, saved unchanged as the cache when parsing completes.
     */
    String json;
    /**
     * Filled off the UI thread and moved into items only in onPostExecute.
     */
    ArrayList entries = new ArrayList();
    /**
     * True only if doInBackground ran to the end without an exception; with a type outside 1 to 6
     * no branch runs, so valid JSON still counts as complete and an empty list is cached.
     */
    boolean complete;
    
    public ResultsParseTask(String json)
    {
      this.json = json;
    }
    
    @Override
    protected Void doInBackground(Void... params)
    {
      try
      {
        // Each branch reads only its own game's array from the root object, such as "powerball",
        // "loto" or "revancha".
        JSONObject root = new JSONObject(json);
        int i;
        if (type == 3)
        {
          JSONArray results = root.getJSONArray("powerball");
          i = 0;
          while (i < results.length())
          {
            JSONObject result = results.getJSONObject(i);
            ResultEntry entry = new ResultEntry();
            entry.setType(3);
            entry.setDate(result.getString("date"));
            entry.setNumbers(result.getString("numbers"));
            // Powerball's multiplier comes from "powerplay" and Loto's from "multiplier"; Revancha
            // entries store none.
            entry.setMultiplier(result.getInt("powerplay"));
            entry.setWinner(result.getInt("winner"));
            entries.add(entry);
            i += 1;
          }
        }
        else if (type == 1)
        {
          JSONArray results = root.getJSONArray("loto");
          i = 0;
          while (i < results.length())
          {
            JSONObject result = results.getJSONObject(i);
            ResultEntry entry = new ResultEntry();
            entry.setType(1);
            entry.setDate(result.getString("date"));
            entry.setNumbers(result.getString("numbers"));
            entry.setMultiplier(result.getInt("multiplier"));
            entry.setWinner(result.getInt("winner"));
            entries.add(entry);
            i += 1;
          }
        }
        else if (type == 2)
        {
          JSONArray results = root.getJSONArray("revancha");
          i = 0;
          while (i < results.length())
          {
            JSONObject result = results.getJSONObject(i);
            ResultEntry entry = new ResultEntry();
            entry.setType(2);
            entry.setDate(result.getString("date"));
            entry.setNumbers(result.getString("numbers"));
            entry.setWinner(result.getInt("winner"));
            entries.add(entry);
            i += 1;
          }
        }
        else if ((type == 6) || (type == 5) || (type == 4))
        {
          // Number of digits in the Pega game: type 4 -> 2, 5 -> 3, 6 -> 4
          int digits = 3;
          if (type == 6) {
            digits = 4;
          } else if (type != 5) {
            digits = 2;
          }
          // For example, type 5 gives digits = 3 and reads the "pega3" array.
          JSONArray results = root.getJSONArray("pega" + Integer.toString(digits));
          i = 0;
          while (i < results.length())
          {
            JSONObject result = results.getJSONObject(i);
            ResultEntry entry = new ResultEntry();
            entry.setType(type);
            entry.setDate(result.getString("date"));
            // Pega elements use "number" and "number2" rather than "numbers"; the adapter treats
            // an empty number2 as having no second draw.
            entry.setNumbers(result.getString("number"));
            entry.setNumbers2(result.getString("number2"));
            entries.add(entry);
            i += 1;
          }
        }
        // Skipped if any lookup threw: a missing key or a wrong value type raises JSONException
        // and leaves complete false.
        complete = true;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return null;
    }
    
    @Override
    protected void onPostExecute(Void unused)
    {
      // Clearing again drops entries that another task added since onPreExecute. The string this
      // task was given is then saved as the cache for the current type, if it parsed completely.
      items.clear();
      items.addAll(entries);
      adapter.notifyDataSetChanged();
      if (!complete) {
        return;
      }
      SharedPreferences.Editor editor = getSharedPreferences("DATA", 0).edit();
      editor.putString("data" + Integer.toString(type), json);
      editor.apply();
    }
    
    @Override
    protected void onPreExecute()
    {
      // The list is emptied at once, so the screen stays blank until this task's onPostExecute.
      items.clear();
      adapter.notifyDataSetChanged();
    }
  }
}
