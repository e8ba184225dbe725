/*
 * Shows a searchable list of karaoke beats fetched from a server and grouped under sticky headers,
 * and lets the user play, cache and record over each beat. onCreate takes the search query from
 * the launching intent, with "group" as the default, and fetches beats through the Retrofit API
 * using the session id as the authorisation value. parsJSON then fills the shared list that the
 * inner KaraokeAdapter renders. Tapping a row's icon plays the beat's cached mp3 from external
 * storage, or downloads it first with DownloadOrbTask, whose completion calls play. Tapping the
 * row itself also opens KaraokeRecordActivity once the file exists. The activity field myPlayer
 * holds the one current player, which the adapter replaces and which Up or back navigation
 * releases; submitting a search restarts the activity with the new query.
 */
package com.cysalix.app.activity;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.KaraokeItem;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class KaraokeActivity extends ActionBarActivity implements SearchView.OnQueryTextListener {

    /**
     * Tag for the failure log of the beats request.
     */
    private String TAG = getClass().getSimpleName();

    private StickyListHeadersListView listView;
    /**
     * The adapter's constructor stores this same list object, so clearing and adding here is
     * exactly what the adapter shows. Entries stay builders, and the adapter reads their public
     * fields directly.
     */
    private List<KaraokeItem.Builder> karaokeItems = new ArrayList<KaraokeItem.Builder>();
    private RestApiManager mApiManager;

    /**
     * Holds a single space until onCreate replaces it with the session id from SessionManager.
     */
    String authorisationHeader=" ";
    /**
     * Sent as the search term to getKaraokeBeats; set once in onCreate from the intent.
     */
    String querry = "";
    KaraokeAdapter adapter;

    /**
     * One player at a time for the current beat. The adapter creates, replaces and clears it, and
     * the home and back handlers stop and release it before leaving.
     */
    public MediaPlayer myPlayer;
    private SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#03A9F4"));
        actionBar.setBackgroundDrawable(cd);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.fragment_more);
        authorisationHeader = SessionManager.getSessionID(getApplicationContext());
        // Search submissions relaunch this activity with a "query" extra, so this line decides
        // whether the list shows search results or the default "group" listing.
        querry = getIntent().hasExtra("query") ? getIntent().getStringExtra("query") : "group";
        mApiManager = new RestApiManager();
        // The request is asynchronous. Retrofit delivers its callback on the main thread, so it
        // runs only after onCreate returns, when adapter and listView below are already assigned.
        checkConnectivity();
        adapter = new KaraokeAdapter(this, getApplicationContext(),  karaokeItems);
        listView = (StickyListHeadersListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
    }

    /**
     * This method verifies if network connection is avaible or not.
     */
    private void checkConnectivity() {
        // Without a network only a toast appears; nothing is fetched, and the list stays empty
        // until the activity is started again.
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(),
                    "Can't refresh Feed! Sorry there is no internet connection"
                    , Toast.LENGTH_SHORT).show();
        } else {
            manageKaraoke(authorisationHeader);
        }
    }

    /**
     * This method helps in getting the karaoke JSON array from the server by RETROFIT
     */

    private void manageKaraoke(String authorisationHeader) {
        // The API object is obtained for each call with the header value passed in.
        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.getKaraokeBeats(querry, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                // The raw response is parsed into the list and then stored in shared preferences
                // under "KARAOKE_JSON"; nothing in this class reads that key back.
                listView.setVisibility(View.VISIBLE);
                parsJSON(s);
                SessionManager.putSharedPreference(getApplicationContext(), "KARAOKE_JSON", s);
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are only logged, and the list keeps whatever it already showed.
                Log.e(TAG, "ERROR NOTIFY" + error.getMessage());
            }
        });
}


    /**
     * this methods helps in getting the values from the JSON array from RETOFIT
     */
    private void parsJSON(String json){
           Log.d(TAG, "KARAOKE "+json);
           // Clearing first makes each response replace the list rather than append to it.
           // Notifying at once keeps the view from holding positions past the end of the emptied
           // list.
           karaokeItems.clear();
           adapter.notifyDataSetChanged();

        try {
            JSONObject obj = new JSONObject(json);
            // Expected shape: {"data": [[item, item], [item]]}, an array of category arrays. These
            // are flattened into one list in server order, and header grouping later depends on
            // that order.
            JSONArray karaokeArray = obj.getJSONArray("data");
            for (int i = 0; i < karaokeArray.length(); i++) {
               JSONArray categoryArray = karaokeArray.getJSONArray(i);
               for (int j=0; j<categoryArray.length(); j++){
                   // getString and getInt throw JSONException on a missing key, which ends both
                   // loops. Items added before the bad one stay in the list.
                   JSONObject object = (JSONObject) categoryArray.get(j);
                   KaraokeItem.Builder item = new KaraokeItem.Builder();
                   item.setCategory(object.getString("category"));
                   item.setId(object.getString("_id"));
                   item.setCountry(object.getString("country"));
                   item.setUrl(object.getString("url"));
                   item.setDuration(object.getInt("duration"));
                   item.setSongTitle(object.getString("song_title"));
                   item.setArtistName(object.getString("artist_name"));
                   item.build();
                   karaokeItems.add(item);
                   adapter.notifyDataSetChanged();
               }
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // On malformed JSON the list keeps the items parsed so far, and the user sees no
            // message.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_discover_screen, menu);

        // Configure the search info and add any event listeners
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The action view of the action_search item; this activity handles its query events below.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Instead of filtering in place, a new instance is started with the query and this one is
        // finished, so onCreate fetches again. Submitting "pop", for example, leaves an activity
        // whose querry is "pop".
        Intent intent = new Intent(KaraokeActivity.this, KaraokeActivity.class);
        intent.putExtra("query", s);
        startActivity(intent);
        finish();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves typing to the default behaviour; only a submit triggers a search.
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId())
        {
            case android.R.id.home:

                // The player is released before navigating so the beat does not keep sounding
                // after this screen is gone.
                if(myPlayer!=null) {
                    myPlayer.stop();
                    myPlayer.release();
                    myPlayer=null;
                }

                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                    // Fade animations replace the default transition when returning within the
                    // same task.
                    overridePendingTransition(R.anim.abc_fade_out, R.anim.abc_fade_in);
                }
                break;
            case R.id.action_search:
                // Expands the search field when the item is tapped.
                mSearchView.setIconified(false);
                break;

            default:
                // Any other item goes to the superclass, and its result is returned.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    //To stop the audio when onBackPressed
    @Override
    public void onBackPressed() {
        if(myPlayer!=null) {
            myPlayer.stop();
            myPlayer.release();
            myPlayer=null;
        }
        // super.onBackPressed is never called. Back behaves like the Up button and goes to the
        // declared parent activity, recreating the task when this activity was opened from another
        // one.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            // This activity is NOT part of this app's task, so create a new task
            // when navigating up, with a synthesized back stack.
            TaskStackBuilder.create(this)
                    // Add all of this activity's parents to the back stack
                    .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                    .startActivities();
        } else {
            // This activity is part of this app's task, so simply
            // navigate up to the logical parent activity.
            NavUtils.navigateUpTo(this, upIntent);
            overridePendingTransition(R.anim.abc_fade_out, R.anim.abc_fade_in);
        }
    }

    /**
     * Caches the child views of an inflated target_item row, so getView looks them up once per
     * inflated row rather than on every bind.
     */
    class ViewHolderKaraoke {

        public ProgressBar loadingProgress;
        TextView item_title, artistname, item_counter;
        ImageButton item_icon;
        RelativeLayout layout;

        public ViewHolderKaraoke(View base) {
            item_title     = (TextView)    base.findViewById(R.id.item_title);
            item_counter   = (TextView)    base.findViewById(R.id.item_counter);
            artistname     = (TextView)    base.findViewById(R.id.artistname);
            item_icon      = (ImageButton) base.findViewById(R.id.item_icon);
            layout         = (RelativeLayout) base.findViewById(R.id.layout_item);
            // Shown while a download runs, on the holder recorded in viewHolder_ when the icon was
            // tapped.
            loadingProgress         = (ProgressBar) base.findViewById(R.id.loadingProgress);
        }
    }

    /**
     * Tagged on each inflated group_header_item view so header rebinds skip the lookup.
     */
    class HeaderViewHolder {
        TextView header;
    }

    /**
     * Besides binding rows, this adapter holds the playback state. viewHolder_ and itemPlay point
     * at the last tapped row and item, imgRowLastClicked at that row's icon, and isPlaying is a
     * shared flag. It also serves as the completion listener for myPlayer.
     */
    class KaraokeAdapter extends BaseAdapter implements StickyListHeadersAdapter, MediaPlayer.OnCompletionListener
    {
        /**
         * Download progress, stopPlay and onCompletion all update this holder. Because rows are
         * recycled, by then it may be bound to a different item than the one playing.
         */
        ViewHolderKaraoke viewHolder_;
        List<KaraokeItem.Builder> karaokeItems;
        private CountDownTimer countDownTimer;
        Activity activity;
        private Context context;

        Typeface tf,tf_bold;
        public String ORB_ID;

        ImageButton imgRowLastClicked;
        KaraokeItem.Builder itemPlay;
        private int mediaFileLengthInMilliseconds;

        private LayoutInflater inflater = null;
        String authorisationHeader=" ";
        public String filename;

        /**
         * Cache folder for beats. Each beat is stored as pathname plus item id plus ".mp3", so id
         * "abc" gives ".../Android/data/orbi/abc.mp3". Whether that file exists decides between
         * playing and downloading.
         */
        String pathname =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+"Android/data/"+"orbi"+"/";
        Drawable drawableStart,drawableStop;
        private boolean isPlaying = false;
        public String TAG = KaraokeAdapter.class.getSimpleName();

        public KaraokeAdapter(Activity activity, Context context, List<KaraokeItem.Builder> karaokeItems){
            this.context = context;
            this.karaokeItems = karaokeItems;
            this.activity    = activity;
            inflater         = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        /*-------Fonts dependecies----*/

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String fontPath      = "fonts/helvetica-neuebold.ttf";
            String fontPath_     = "fonts/FreigSanProMed.otf";
            // Both typefaces are loaded from assets on each bind. They are kept in fields because
            // getHeaderView reuses tf.
            tf      = Typeface.createFromAsset(context.getAssets(), fontPath);
            tf_bold = Typeface.createFromAsset(context.getAssets(), fontPath_);

            View v = convertView;

            ViewHolderKaraoke viewHolder = null;

            // Standard recycling: a row is inflated only when no convertView is offered; otherwise
            // its tagged holder is reused.
            if( v == null)
            {
                LayoutInflater vi = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                v = vi.inflate(R.layout.target_item, null);
                viewHolder = new ViewHolderKaraoke(v);
                v.setTag( viewHolder );
            }
            else
            {
                viewHolder = ( ViewHolderKaraoke ) v.getTag();
            }

            final KaraokeItem.Builder item = karaokeItems.get( position );
            // Every bind resets both states to NOT_STARTED, so they hold only until the row is
            // bound again.
            item.setPlayState(KaraokeItem.PlayState.NOT_STARTED);
            item.setDownloadState(KaraokeItem.DownloadState.NOT_STARTED);

            drawableStart  = context.getResources().getDrawable(R.mipmap.karaplay);
            drawableStop   = context.getResources().getDrawable(R.mipmap.karastop);

            viewHolder.artistname.setTypeface(tf);
            viewHolder.item_counter.setTypeface(tf);
            viewHolder.item_title.setTypeface(tf_bold);

            authorisationHeader = SessionManager.getSessionID(context);
            viewHolder.loadingProgress.setVisibility(View.GONE);

            viewHolder.artistname.setText(item.artist_name);

            // duration is taken as milliseconds and only minutes and seconds are shown, so
            // anything of an hour or more loses the hour. Read in UTC, no time zone offset shifts
            // it: 95000 shows as "01:35".
            SimpleDateFormat format = new SimpleDateFormat("mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formatted_string = format.format(new Date(item.duration));
            viewHolder.item_counter.setText(formatted_string);
            viewHolder.item_title.setText(item.song_title);

            // A final copy so the click listeners below capture this row's holder.
            final ViewHolderKaraoke rowHolder = viewHolder;

            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap first runs the icon's handler, so it plays, stops or downloads
                    // exactly as an icon tap would. The recording screen opens only when the
                    // cached file already exists.
                    rowHolder.item_icon.performClick();
                    filename  = pathname + item.id + ".mp3";
                    File f = new File(filename);

                    // When the file is missing, the simulated icon tap has just queued a download,
                    // and nothing more happens here; a later tap opens the recorder.
                    if (f.exists()) {

                        // The recorder receives the file path, the KARAOKE_ORB constant, the
                        // duration in milliseconds and the beat id. context is the application
                        // context, and starting an activity from it requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        Intent i = new Intent(context, KaraokeRecordActivity.class);
                        filename = pathname + item.id + ".mp3";
                        i.putExtra("voice", filename);
                        i.putExtra("orb_id", CommonUtils.KARAOKE_ORB);
                        i.putExtra("duration", item.duration);
                        i.putExtra("instrumental_id", item.id);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                        // After the handoff, any beat still sounding here is stopped so it does
                        // not play under the recording screen.
                        stopPlay(item);

                        if (myPlayer != null && myPlayer.isPlaying()) {
                            isPlaying = false;
                            item.setIsPlaying(false);
                            myPlayer.stop();
                            myPlayer.release();
                            myPlayer = null;

                        }

                        if (myPlayer != null) {
                            isPlaying = false;
                            item.setIsPlaying(false);
                            stopPlay(item);
                        }
                    }
                }
            });

            // The icon image follows item.isPlaying, so a recycled row shows the stop image only
            // for the item marked as playing.
            if (item.isPlaying) {
                viewHolder.item_icon.setImageDrawable(drawableStop);
                item.setIsPlaying(true);
                isPlaying = true;
            } else if (!item.isPlaying) {
                viewHolder.item_icon.setImageDrawable(drawableStart);
                item.setIsPlaying(false);
                isPlaying = false;
            }

            viewHolder.item_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Network is required even when the beat is already cached.
                    if (!CommonUtils.isNetworkAvailable(context)) {
                        Toast.makeText(context, "No network connectivity, Please Check !", Toast.LENGTH_LONG).show();
                    } else {
                        // Remembers the tapped item and row for the download task, stopPlay and
                        // onCompletion.
                        itemPlay = item;
                        viewHolder_ = rowHolder;
                        filename = pathname + item.id + ".mp3";
                        File f = new File(filename);
                        ORB_ID = item.id;

                        // The previously tapped icon is reset and any player is released before
                        // this tap is handled, so at most one beat plays at a time.
                        if (imgRowLastClicked != null) {
                            imgRowLastClicked.setImageDrawable(drawableStart);
                            if(myPlayer!=null) {
                                myPlayer.stop();
                                myPlayer.release();
                                myPlayer = null;

                                stopPlay(item);
                                isPlaying = false;
                                item.setPlayState(KaraokeItem.PlayState.STOPED);
                            }
                        }

                        // view is the icon itself, and View.findViewById also matches the view's
                        // own id, so this records the tapped icon.
                        imgRowLastClicked = (ImageButton) view.findViewById(R.id.item_icon);

                        // There are three cases. Cached and not playing starts playback. Cached
                        // and playing stops it. Not cached releases any player and downloads the
                        // file, showing the stop image at once, and the task plays the beat when
                        // it finishes.
                        if (f.exists() && !item.isPlaying) {
                            onclickToggle(view, item);
                            play(item);
                            isPlaying = true;
                            item.setPlayState(KaraokeItem.PlayState.PLAYING);
                            item.isPlaying = true;
                            ((ImageButton) view).setImageDrawable(drawableStop);

                        } else if (f.exists() && item.isPlaying) {
                            stopPlay(item);
                            onclickToggle(view, item);
                            isPlaying = false;
                            item.isPlaying = false;
                            item.setPlayState(KaraokeItem.PlayState.STOPED);
                            ((ImageButton) view).setImageDrawable(drawableStart);
                        } else if (!f.exists()) {
                            if (myPlayer != null) {
                                myPlayer.stop();
                                myPlayer.release();
                                myPlayer = null;
                                item.isPlaying = false;
                                stopPlay(item);
                                isPlaying = false;
                                item.setPlayState(KaraokeItem.PlayState.STOPED);
                            }
                            item.setDownloadState(KaraokeItem.DownloadState.QUEUED);
                            DownloadOrbTask task = new DownloadOrbTask(item);
                            // From Honeycomb on, the plain execute runs tasks one after another,
                            // so the thread-pool executor lets downloads of different beats run in
                            // parallel.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                task.execute();
                            }
                            ((ImageButton) view).setImageDrawable(drawableStop);
                        }
                    }
                }
            });
            return v;
        }

        /**
         * Resets the last tapped icon to the play image, releases any player, and records the new
         * icon. Called from the icon handler, it runs after imgRowLastClicked already points at
         * the tapped icon, which the handler then sets to its final image.
         */
        private void onclickToggle(View view, KaraokeItem.Builder item) {
            if (imgRowLastClicked != null) {
                imgRowLastClicked.setImageDrawable(drawableStart);
                if(myPlayer!=null) {
                    myPlayer.stop();
                    myPlayer.release();
                    myPlayer = null;
                    item.isPlaying=false;
                    stopPlay(item);
                    isPlaying = false;
                    item.setPlayState(KaraokeItem.PlayState.STOPED);
                }
            }
            imgRowLastClicked = (ImageButton) view.findViewById(R.id.item_icon);
        }

        @Override
        public int getCount()
        {
            return karaokeItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return karaokeItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Positions serve as ids, so ids change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent)
        {
            HeaderViewHolder holder;
            if (convertView == null)
            {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.group_header_item, parent, false);
                holder.header = (TextView) convertView.findViewById(R.id.header);
                convertView.setTag(holder);
            }
            else
            {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // The header shows the full category of the row at this position, while grouping uses
            // only its first character.
            String header = karaokeItems.get(position).category;
            holder.header.setText(header);
            holder.header.setTypeface(tf);

            return convertView;
        }

        /**
         * Rows whose categories share a first character share one header. "Pop" and "Punk", for
         * example, both get id 'P'. The category must be non-empty, because charAt(0) throws on an
         * empty string.
         */
        @Override
        public long getHeaderId(int position) {
            //return the first character of the category as ID because this is what headers are based upon
            return karaokeItems.get(position).category.charAt(0);
        }


        /**
         * Requests audio focus, stops and releases any earlier player, then plays this item's
         * cached file from the start.
         */
        public void play(final KaraokeItem.Builder item) {

            // Focus is requested with the shared focusChangeListener on every play, so later focus
            // changes act on whatever myPlayer is at that moment.
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            manager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (manager.isMusicActive()) {
                // you can short circuit here
            }

            // A separate cue player from the raw play1 resource. releaseCue frees it when it
            // completes.
            final MediaPlayer player = MediaPlayer.create(context, R.raw.play1);

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    if (mp == player) {
                        mp.start();
                    }
                }
            });
            player.setOnCompletionListener(releaseCue);

            try {

                // Any earlier player is stopped and released first, so two beats never overlap.
                if (myPlayer != null) {
                    myPlayer.stop();
                    myPlayer.release();
                    myPlayer = null;
                    item.isPlaying = false;
                    stopPlay(item);
                    isPlaying = false;
                    item.setPlayState(KaraokeItem.PlayState.STOPED);
                }

                // A fresh player for the cached file. prepare is synchronous here, since the
                // source is a local path.
                myPlayer = new MediaPlayer();
                filename = pathname + item.id + ".mp3";
                myPlayer.setDataSource(filename);

                try {
                    myPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A player whose prepare failed cannot be stopped. It is released and cleared,
                    // and the catch below fetches the beat again.
                    myPlayer.release();
                    myPlayer = null;
                    stopPlay(item);
                    throw e;
                }

                item.setPlayState(KaraokeItem.PlayState.PLAYING);
                myPlayer.start();

                isPlaying = true;
                item.setIsPlaying(isPlaying);
                mediaFileLengthInMilliseconds = myPlayer.getDuration();
                // The adapter's onCompletion takes over when the beat ends.
                myPlayer.setOnCompletionListener(this);
                item.setIsPlaying(false);

            } catch (Exception e) {

                // Reached when setDataSource or prepare fails. An existing file is treated as
                // damaged, deleted and queued for download again, and that task's onPostExecute
                // calls play once more. A missing file is only logged.
                e.printStackTrace();
                filename = pathname + item.id + ".mp3";
                File corrupt_file = new File(filename);

                if (corrupt_file.exists()) {
                    corrupt_file.delete();
                    item.setDownloadState(KaraokeItem.DownloadState.QUEUED);
                    DownloadOrbTask task = new DownloadOrbTask(item);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                }
                Log.d("PLAY-RESPONSE", e.toString());
            }
        }

        /**
         * Stops the player only if it is playing, then releases it. The field itself is left set.
         */
        public void onBackPressed() {
            if(myPlayer != null) {
                if (myPlayer.isPlaying()) {
                    myPlayer.stop();
                }
                myPlayer.release();
            }
        }

        /**
         * Acts only when item.isPlaying is true. It cancels the timer, releases the player and
         * resets the icon of viewHolder_. If myPlayer is already null, stop throws, the catch
         * swallows the exception, and the item's flags stay unchanged.
         */
        public void stopPlay(KaraokeItem.Builder item) {
            try {
                if (item.isPlaying) {

                    if (countDownTimer != null)
                        countDownTimer.cancel();

                    myPlayer.stop();
                    myPlayer.release();
                    myPlayer = null;
                    item.isPlaying = false;
                    isPlaying = false;
                    item.setPlayState(KaraokeItem.PlayState.STOPED);
                    viewHolder_.item_icon.setImageDrawable(drawableStart);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Releases a cue player once its sound has played. */
        private final MediaPlayer.OnCompletionListener releaseCue = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        };

        /*-------release the player on the song completion-------*/

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // The beat has finished. Its player is released, the play2 cue sounds and is freed by
            // releaseCue, myPlayer is cleared, and the last tapped icon returns to the play image.
            // The item's own isPlaying flag is not changed here.
            isPlaying = false;
            mp.stop();
            mp.release();
            MediaPlayer cue = MediaPlayer.create(context, R.raw.play2);
            cue.setOnCompletionListener(releaseCue);
            cue.start();
            myPlayer = null;
            viewHolder_.item_icon.setImageDrawable(drawableStart);
        }

        /**
         * Fetches a beat's url into its cache file on a background thread, then plays it on the
         * main thread.
         */
        private class DownloadOrbTask extends AsyncTask<Void, Void, Void>
        {
            KaraokeItem.Builder item;
            String karaoke_beat;

            public DownloadOrbTask(KaraokeItem.Builder item) {
                this.karaoke_beat = item.url;
                this.item = item;
            }

            @Override
            protected void onPreExecute(){
                try {
                    // The catch covers a null viewHolder_, when no row was tapped before the
                    // download started.
                    viewHolder_.loadingProgress.setVisibility(View.VISIBLE);
                } catch (Exception e){ }
            }

            @Override
            protected Void doInBackground(Void... param) {
                String url = item.url;
                // filename is an adapter field, so this background write can overlap writes from
                // taps on the main thread.
                filename = pathname + item.id + ".mp3";
                try {
                    File folder = new File(pathname);
                    // mkdirs creates every missing directory in the Android/data/orbi path.
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    filename = pathname + item.id + ".mp3";
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);
                    // The response body is written whatever the HTTP status. A saved file that
                    // then fails to prepare is deleted in play's catch and fetched again.
                    response.getEntity().writeTo(new FileOutputStream(new File(filename)));


                } catch (FileNotFoundException e) {
                    // Download errors are only logged. onPostExecute still calls play, which fails
                    // on a missing file without starting another download.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("RESPONSE", "couldnt write the file");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread and hides the progress bar of the last tapped row, which
                // may differ from the row this task started for.
                viewHolder_.loadingProgress.setVisibility(View.GONE);
                play(item);
                item.setIsPlaying(true);
            }
        }


        /**
         * Gaining focus restores full volume and resumes playback. Permanent loss stops the
         * player, transient loss pauses it, and ducking lowers the volume. Each action is wrapped
         * so that a null myPlayer is ignored.
         */
        private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                switch (focusChange) {
                    case (AudioManager.AUDIOFOCUS_GAIN):
                        // Set volume level to desired levels
                        try {
                            myPlayer.setVolume(1f, 1f);
                            myPlayer.start();
                        } catch (Exception e) {
                        }

                        break;

                    case (AudioManager.AUDIOFOCUS_LOSS):
                        // You have audio focus for a long time, you must stop

                        try {
                            myPlayer.stop();
                        } catch (Exception e) {

                        }
                        break;
                    case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                        // You have lost focus for short time, remember the state

                        try {
                            myPlayer.pause();
                        } catch (Exception e) {

                        }
                        break;

                    case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
                        // You have lost focus but should continue playback at low volume (audio ducking) (transient)
                        // for example, you are playing directions while audio is playing, and directions should be heard = lower music volume

                        try {
                            // Ducking plays at a fifth of full volume on both channels until focus
                            // is regained.
                            myPlayer.setVolume(.2f, .2f);
                        } catch (Exception e) {

                        }
                        break;

                    default:
                        break;

                }
            }
        };
    }
}
