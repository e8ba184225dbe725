/*
 * Binds each timeline post to a recycled row view and runs the row's actions: follow, like, reorb,
 * comment, flag, share, delete and playing the post's voice recording. getView fills a
 * ViewHolderTimeline and picks titles and visible buttons from the post's type and fields. It also
 * attaches click listeners that call the REST methods below through Retrofit callbacks, which
 * update the shared list and call notifyDataSetChanged. Voice files are cached in one folder on
 * external storage, and a tap plays the cached file or starts a DownloadOrbTask that plays it once
 * written. One MediaPlayer, one progress bar, and the row and post of the latest voice tap are
 * held in adapter fields shared by play, stopPlay, onCompletion and the audio focus listener, so
 * only one recording plays at a time.
 */
package com.cysalix.app.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cysalix.app.R;
import com.cysalix.app.activity.AskReplyOrbActivity;
import com.cysalix.app.activity.HashTagActivity;
import com.cysalix.app.activity.ProfileActivity;
import com.cysalix.app.activity.ReplyVoiceOrbActivity;
import com.cysalix.app.activity.SingleOrbActivity;
import com.cysalix.app.app.AppController;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.Timeline;
import com.cysalix.app.ui.CircleTransform;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the buffering and completion callbacks itself, so play() can register the adapter on
 * each new MediaPlayer it creates.
 */
public class TimelineListAdapter extends BaseAdapter implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {

    /**
     * Log tag used by favoriteOrb, unfavoriteOrb and the download task.
     */
    public static String TAG = TimelineListAdapter.class.getSimpleName();
    private LayoutInflater inflater = null;
    private String comment = "none";
    private String FAV_ORB;
    private String RE_ORB;
    private String SHARE_ORB_ID;
    /**
     * These ids are copied from the row last acted on, because the anonymous listeners and
     * Retrofit callbacks run after the getView call that made them. ORB_ID is written by both the
     * voice tap and the menu tap. It is read by the popup menu actions, the delete callback and
     * onCompletion, so whichever tap came last decides which post they act on.
     */
    private String ORB_ID;
    /**
     * Like, reorb and follow icons are loaded again on every getView call. The click handlers
     * compare ImageButton.getDrawable() to these fields by object identity, not by image content.
     */
    Drawable drawableFaved;
    Drawable drawableUnFaved;
    private Drawable drawableFollow;
    private Drawable drawableFollowing;
    Drawable drawableReorbed;
    Drawable drawableReorbedInactive;
    Drawable drawableComment;
    Drawable drawableProgress;
    /**
     * Post of the latest voice tap. onclickToggle and onCompletion clear its isPlaying flag.
     */
    Timeline.Builder itemPlay;

    /**
     * Working copies of a row's like and reorb counts inside the click handlers. For example,
     * fCount = 3 becomes 4 after a like and is written back with setFavCount.
     */
    int fCount;
    int rCount;
    String favCount;
    String reorbCount;

    /**
     * Last path segment of the latest bound voice URL, slash included. Only getView sets it.
     */
    private String outputFile = null;
    /**
     * Session id sent with every OrbiApi call. It is refreshed from SessionManager at the start of
     * each getView, so a call made before any row is bound sends a single space.
     */
    String authorisationHeader =" ";
    /**
     * Action words passed as parameters to the follow, flag, favorite and reorb API calls. The one
     * favorite endpoint takes fav or unfav to choose the direction.
     */
    String follow="follow";
    String content_flag="content_flag";
    String fav="fav";
    String unfav="unfav";
    String reorb="reorb";
    /**
     * Progress animation timer of the current playback, kept so stopPlay can cancel it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Result slot written by the favorite callbacks: 1 for success, 0 for an error answer or the
     * reset before a request, 99 for a failed request.
     */
    private int statusCode = 0;
    private int mediaFileLengthInMilliseconds; // this value contains the song duration in milliseconds. Look at getDuration() method in MediaPlayer class

    /**
     * The single player for voice posts, null when nothing is loaded. play() builds a new one for
     * each recording after the old one is released.
     */
    private MediaPlayer myPlayer;
    private Context context;
    private RestApiManager mApiManager;

    /**
     * Progress bar of the row now playing, taken from item.progressBar in play(). The completion,
     * buffering, stop and timer paths all write to it.
     */
    private ProgressBar mProgressBar;

    /**
     * Cache path of the latest tapped or downloaded post, built as pathname + id + ".mp4". For
     * example, id 42 gives .../Android/data/orbi/42.mp4.
     */
    private String filename;
    /**
     * Row holder of the latest voice tap. The download task's spinner, stopPlay's mic image and
     * onCompletion's mic image all act on this row.
     */
    ViewHolderTimeline viewHolder_;
    private PopupWindow popupWindow;
    String type;
    /**
     * Adapter-wide flag that the shared player is running; each post also keeps its own isPlaying.
     * stopPlay acts only while this is true and leaves it unchanged, so callers clear it
     * themselves.
     */
    private boolean isPlaying = false;
    private boolean mUpdateProgress = false;
    /**
     * Cache folder for downloaded voice files on external storage. DownloadOrbTask creates it on
     * demand.
     */
    String pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/orbi/";
    ImageButton followButton;
    /**
     * Activity used for dialogs, popups and network checks. The context field holds its
     * application context, used for resources and for starting activities.
     */
    FragmentActivity fragmentActivity;
    String urlDelete;
    /**
     * Medium and semibold faces loaded from assets on every getView call, applied to row text and
     * to the delete dialog.
     */
    Typeface tf;
    Typeface tf_bold;
    private List<Timeline.Builder> timelineItems;
    /**
     * Mic image remembered by onclickToggle, so the next voice tap can show it again.
     */
    ImageView imgRowLastClicked;
    /**
     * Handles audio focus changes for the focus requested in play(). Gaining focus restores full
     * volume and resumes, a permanent loss stops, a transient loss pauses, and a duckable loss
     * lowers the volume to 0.2. Each call sits in a try block because myPlayer is set to null or
     * released between plays, and the exception is dropped.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange)
                {

                    AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // resume playback
                            try {
                                // Volume goes back to 1.0 here because an earlier duck event may
                                // have left it at 0.2.
                                myPlayer.setVolume(1.0f, 1.0f);
                                myPlayer.start();
                            }catch(Exception  e){}
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Lost focus for an unbounded amount of time: stop playback
                            try{
                                myPlayer.stop();}catch(Exception  e){}
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Lost focus for a short time, but we have to stop
                            // playback. We don't release the media player because playback
                            // is likely to resume
                            try{
                                myPlayer.pause();}catch(Exception  e){}
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Lost focus for a short time, but it's ok to keep playing
                            // at an attenuated level
                            try{
                                myPlayer.setVolume(0.2f, 0.2f);}catch(Exception  e){}
                            break;
                    }
                }
            };

    /**
     * Stores the caller's list object itself, so additions and removals made here are seen by the
     * caller. Activities are later started from the application context, which is why every intent
     * in this class sets FLAG_ACTIVITY_NEW_TASK.
     */
    public TimelineListAdapter(FragmentActivity activity, List<Timeline.Builder> timelineItems) {
        this.fragmentActivity = activity;
        this.timelineItems = timelineItems;
        context = fragmentActivity.getApplicationContext();
        inflater = (LayoutInflater) fragmentActivity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);


    }

    /**
     * Appends one post to the end of the shared list and redraws. Duplicates are not checked.
     */
    public void addOrbs(Timeline.Builder item){
        timelineItems.add(item);
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return timelineItems.size();
    }

    @Override
    public Object getItem(int location) {
        return timelineItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift when delete removes an item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Context, session id, API manager and fonts are set again on each bind. Calls made later
        // from this row's listeners use the session id current at the time of the call.
        context = fragmentActivity.getApplicationContext();
        String fontPath = "fonts/FreigSanProMed.otf";
        // Loading Font Face

        String fontPath_bold = "fonts/FreigSanProSem.otf";
        authorisationHeader = SessionManager.getSessionID(context);
        mApiManager = new RestApiManager();

        tf = Typeface.createFromAsset(context.getAssets(), fontPath);
        tf_bold = Typeface.createFromAsset(context.getAssets(), fontPath_bold);

        View v = convertView;
        final ViewHolderTimeline viewHolder;

        // Inflates timeline_item only for a new row. A recycled row reuses the holder stored in
        // its tag, so every view shown below must be set again, or it keeps the previous post's
        // state.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) fragmentActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.timeline_item, null);

            viewHolder = new ViewHolderTimeline(v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderTimeline) v.getTag();
        }
        // getItem returns Object, so the post is cast back. It is final so the listeners below can
        // read it.
        final Timeline.Builder item = (Timeline.Builder) getItem(position);
        // Play and download states are reset to NOT_STARTED on every bind, whatever they held
        // before scrolling.
        item.setPlayState(Timeline.PlayState.NOT_STARTED);
        item.setDownloadState(Timeline.DownloadState.NOT_STARTED);

        drawableFaved = context.getResources().getDrawable(R.mipmap.like);
        drawableUnFaved = context.getResources().getDrawable(R.mipmap.like_inactive);
        drawableFollow = context.getResources().getDrawable(R.drawable.follow1_icn);
        drawableFollowing = context.getResources().getDrawable(R.drawable.followed1_icn);
        drawableReorbed = context.getResources().getDrawable(R.mipmap.re_orb);
        drawableReorbedInactive = context.getResources().getDrawable(R.mipmap.re_orb_inactive);
        drawableComment = context.getResources().getDrawable(R.mipmap.comment);
        drawableProgress = context.getResources().getDrawable(R.drawable.progress_circle);

        // Hides the download spinner, which DownloadOrbTask shows on the row of the latest voice
        // tap.
        viewHolder.loadingProgress.setVisibility(View.GONE);

        viewHolder.timelineItem = item;

        // Links the post to this row's circular bar. play() later reads item.progressBar to draw
        // playback progress, so the bar used is the one from the row that bound this post last.
        viewHolder.voiceOrb.setProgress(item.progress);
        item.setProgressBar(viewHolder.voiceOrb);
        viewHolder.username.setText(item.name);
        viewHolder.username.setTypeface(tf_bold);
        viewHolder.favCount.setTypeface(tf);
        viewHolder.reorbCount.setTypeface(tf);

        // username is final so the listeners below can use it. username_use is the adapter field
        // read by the reorb and karaoke checks further down and by showFilterPopup; it holds the
        // name of the row bound most recently.
        final String username = viewHolder.username.getText().toString().trim();
        username_use = viewHolder.username.getText().toString().trim();

        viewHolder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity
                        .class);
                intent.putExtra("username", username);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // Any running playback is stopped and released when the profile screen is opened.
                if(myPlayer!=null && myPlayer.isPlaying()) {
                    isPlaying = false;
                    stopPlay(item);
                    myPlayer.stop();
                    myPlayer.release();
                    myPlayer = null;
                }
            }
        });

        // A followed post hides the button. Any other post shows it with the follow icon, set here
        // explicitly because a recycled row may still show the followed icon.
        if (item.following ){
            viewHolder.profile_follow.setVisibility(View.GONE);
            item.following = true;
        } else {
            viewHolder.profile_follow.setVisibility(View.VISIBLE);
            // setBackground exists from API 16 (JELLY_BEAN); older devices use
            // setBackgroundDrawable.
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.profile_follow.setBackgroundDrawable(drawableFollow);
            } else {
                viewHolder.profile_follow.setBackground(drawableFollow);
            }
            item.following = false;
        }
        viewHolder.profile_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followButton = (ImageButton)v;
                // Only a post not yet followed reacts. The icon switches at once and the post is
                // marked followed without waiting for the server, and the next bind hides the
                // button.
                if(!item.following) {
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                        followButton.setBackgroundDrawable( drawableFollowing );
                    } else {
                        followButton.setBackground( drawableFollowing );
                    }
                    follow(item.name);
                    item.setFollowing(true);
                }
            }
        });

        //onclick of profile image open profile activity
        viewHolder.profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity
                        .class);
                intent.putExtra("username", username);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                if(myPlayer!=null && myPlayer.isPlaying()) {
                    isPlaying = false;
                    stopPlay(item);
                    myPlayer.stop();
                    myPlayer.release();
                    myPlayer = null;
                }
            }
        });
        //showing popups onclick of 3 dots
        viewHolder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies this row's id, slug and author into fields, because showFilterPopup and
                // its menu handlers read the fields, not the post.
                ORB_ID = item.id;
                SHARE_ORB_ID = item.slug;
                username_use = item.name;
                showFilterPopup(v);
            }
        });

        // Binding any post that is not marked playing shows its mic image. It also clears the
        // adapter-wide isPlaying flag.
        if(!item.isPlaying) {
            viewHolder.micImage.setVisibility(View.VISIBLE);
            item.setIsPlaying(false);
            item.setProgressBar(viewHolder.voiceOrb);
            isPlaying = false;
        }
        //onclick of play animation
        viewHolder.voiceOrb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {


                // Records the tapped row and post for the download task, stopPlay and
                // onCompletion. It also points filename and ORB_ID at this post before any branch
                // runs.
                viewHolder_ = viewHolder;
                itemPlay = item;
                filename = pathname + item.id + ".mp4";
                File f = new File(filename);
                ORB_ID = item.id;


                // Offline, only a cached file can play; without one a toast is shown and nothing
                // changes. Online, a cached file toggles between play and stop, and a missing file
                // is downloaded, then played by DownloadOrbTask.onPostExecute.
                if(!CommonUtils
                        .isNetworkAvailable(fragmentActivity)) {

                    if(f.exists()) {
                        onclickToggle(v, item);
                        play(item);
                        item.setIsPlaying(true);
                        viewHolder.micImage.setVisibility(View.GONE);
                    }else{Toast.makeText(context, "No network connectivity, Please Check !" , Toast.LENGTH_LONG).show();}
                }else {
                    // Runs before the branches, so the mic of the previously tapped row shows
                    // again and its player is stopped.
                    onclickToggle(v, item);

                    if(f.exists() && !item.isPlaying) {
                        play(item);

                        item.setIsPlaying(true);
                        viewHolder.micImage.setVisibility(View.GONE);
                    }else if(f.exists() && item.isPlaying){
                        stopPlay(item);
                        isPlaying = false;
                        item.setIsPlaying(false);
                        item.setPlayState(Timeline.PlayState.STOPED);
                        viewHolder.micImage.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Before downloading, the current player is stopped and released and this
                        // post is marked stopped.
                        if (myPlayer != null) {
                            myPlayer.stop();
                            myPlayer.release();
                            myPlayer = null;
                            item.isPlaying = false;
                            stopPlay(item);
                            isPlaying = false;
                            item.setPlayState(Timeline.PlayState.STOPED);
                        }
                        // From API 11, plain execute runs tasks one at a time, so the thread pool
                        // executor is chosen there to let downloads run side by side.
                        item.setDownloadState(Timeline.DownloadState.QUEUED);

                        DownloadOrbTask task = new DownloadOrbTask(item);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            task.execute();
                        }

                        viewHolder.micImage.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Parsing stops after the seconds, so the server's fraction (microseconds) is not read as
        // milliseconds. If parsing fails, the milliseconds field keeps its previous value.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            milliseconds = sdf.parse(item.timeStamp).getTime();


        }

        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // A minimum resolution of 1000 ms makes the label count in seconds at the finest, for
        // example "5 minutes ago".
        CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(
                milliseconds, System.currentTimeMillis(),
                DateUtils.SECOND_IN_MILLIS);
        viewHolder.timestamp.setTypeface(tf);
        viewHolder.timestamp.setText(timeAgo);

        // Checking for null feed msg
        if (!TextUtils.isEmpty(item.status)) {
            viewHolder.statusMsg.setText(item.status);
            viewHolder.statusMsg.setTypeface(tf);
            viewHolder.statusMsg.setVisibility(View.VISIBLE);
            // Matches a run of '@', '#' or '?' characters ('?' is literal inside the brackets)
            // followed by letters, digits, '-' or '_', for example "@amy" or "#music". Linkify
            // with an empty scheme makes each match's own text the link URL, which
            // URLSpanNoUnderline.onClick reads to pick a profile or hashtag screen.
            Pattern tagPattern = Pattern.compile("[@?#?]+[A-Za-z0-9-_]+\\b");
            Matcher tagMatctcher = tagPattern.matcher(item.status);
            String usernameMentions = "";



            if (tagMatctcher.find()) {
                for (int i = 1; i <= tagMatctcher.groupCount(); i++) {
                    usernameMentions += tagMatctcher.group(i);

                }
            }
            String newActivityURL = "";


            Linkify.addLinks(viewHolder.statusMsg, tagPattern, newActivityURL);

            // Swaps each link span for a URLSpanNoUnderline, so the links lose their underline and
            // open app screens on click.
            stripUnderlines(viewHolder.statusMsg);


        } else {
            // status is empty, remove from view
            viewHolder.statusMsg.setVisibility(View.GONE);
        }

        // Checking for null Url
        if (item.url != null) {
            // htmlEncode escapes quotes, ampersands and angle brackets, so the URL text cannot
            // break the anchor markup built below.
            String urlText = TextUtils.htmlEncode(item.url);
            String urlScheme = Uri.parse(item.url).getScheme();
            // Only http, https or schemeless values become anchors; any other scheme is shown as
            // plain text. A bare host and path has a null scheme and is still linked.
            if (urlScheme == null || urlScheme.equalsIgnoreCase("http")
                    || urlScheme.equalsIgnoreCase("https")) {
                viewHolder.url.setText(Html.fromHtml("<a href=\"" + urlText + "\">"
                        + urlText + "</a> "));
            } else {
                viewHolder.url.setText(item.url);
            }

            // Making url clickable
            viewHolder.url.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.url.setVisibility(View.VISIBLE);

        } else {
            // url is null, remove from the view
            viewHolder.url.setVisibility(View.GONE);
        }
        // user profile pic
        Picasso.with(context).load(item.profilePic).resize(90, 90)
                .centerCrop().transform(new CircleTransform()).into(viewHolder.profilePic);

        // Buttons and counts are made visible and titles hidden by default. The type checks below
        // hide or show them again for this post.
        viewHolder.btnComment.setVisibility(View.VISIBLE);
        viewHolder.btnLike.setVisibility(View.VISIBLE);
        viewHolder.btnReorb.setVisibility(View.VISIBLE);

        // Showing reorb and like counts
        viewHolder.reorbCount.setVisibility(View.VISIBLE);
        viewHolder.favCount.setVisibility(View.VISIBLE);
        viewHolder.mTitle.setVisibility(View.GONE);
        viewHolder.mReorbTitle.setVisibility(View.GONE);
        viewHolder.txt_answer_title.setVisibility(View.GONE);
        // Label rule: a count of 1 gives "1 Like", above 1 gives "N Likes", and 0 gives an empty
        // label. A negative count matches no branch and leaves the recycled row's text.
        if (item.isFaved) {
            viewHolder.btnLike.setImageDrawable(drawableFaved);
            item.setFaved(true);

            if (item.favCount == 1) {
                viewHolder.favCount.setText(item.favCount + " Like");
            } else if (item.favCount > 1) {
                viewHolder.favCount.setText(item.favCount + " Likes");
            } else if (item.favCount == 0) {
                viewHolder.favCount.setText("");
            }

        } else if (!item.isFaved) {
            viewHolder.btnLike.setImageDrawable(drawableUnFaved);
            item.setFaved(false);

            if (item.favCount == 1) {
                viewHolder.favCount.setText(item.favCount + " Like");
            } else if (item.favCount > 1) {
                viewHolder.favCount.setText(item.favCount + " Likes");
            } else if (item.favCount == 0) {
                viewHolder.favCount.setText("");
            }

        }

        //set titiles for reorb
        if (item.orbType != null && item.orbType.equals("reorb")) {
            viewHolder.mTitle.setVisibility(View.GONE);
            viewHolder.mReorbTitle.setVisibility(View.VISIBLE);
            viewHolder.mReorbTitle.setText(context.getResources().getString(R.string.in_reored_to) + item.reorb_receiver_name);
            Picasso.with(context).load(item.reorbprofilePic).resize(90, 90).centerCrop().transform(new CircleTransform()).into(viewHolder.circularView);

            if(username_use.equals(SessionManager.getUsername(fragmentActivity))) {
                item.setReorbed(true);
            }
        }else {
            Picasso.with(context).load(item.profilePic).resize(90, 90).centerCrop().transform(new CircleTransform()).into(viewHolder.circularView);

        }

        // set titles for karaoke
        if (item.orbType != null && item.orbType.equals("karaoke")) {
            viewHolder.mTitle.setVisibility(View.GONE);
            viewHolder.mReorbTitle.setVisibility(View.GONE);
            viewHolder.layout_timestamp.setVisibility(View.VISIBLE);

            if(username_use.equals(SessionManager.getUsername(fragmentActivity))) {
                item.setReorbed(true);
            }
        }else {
            viewHolder.layout_timestamp.setVisibility(View.GONE);
        }



        // Feed image
        if (item.image != null) {
            Picasso.with(context).load(item.image).into(viewHolder.timelineImageView);
            viewHolder.timelineImageView.setVisibility(View.VISIBLE);

            viewHolder.btnComment.setVisibility(View.VISIBLE);
            viewHolder.btnLike.setVisibility(View.VISIBLE);
            viewHolder.btnReorb.setVisibility(View.VISIBLE);

            // Showing reorb and like counts
            viewHolder.reorbCount.setVisibility(View.VISIBLE);
            viewHolder.favCount.setVisibility(View.VISIBLE);

            viewHolder.mTitle.setVisibility(View.GONE);
            viewHolder.mReorbTitle.setVisibility(View.GONE);
            viewHolder.txt_answer_title.setVisibility(View.GONE);

        } else {
            viewHolder.timelineImageView.setVisibility(View.GONE);
        }
        if (item.voice != null) {
            // Keeps the voice URL from its last '/', slash included; for example "/a/b.mp4" gives
            // "/b.mp4". A URL with no '/' makes lastIndexOf return -1 and substring throw.
            outputFile = item.voice.substring(item.voice.lastIndexOf("/"));
            // The progress layout shows for any post with a voice URL.
            viewHolder.layoutProgressBar.setVisibility(View.VISIBLE);
            // item.type must be non-null here and in the no-voice branch, since equals is called
            // on it. Reorbs keep the defaults set above.
            if (!item.type.equals("reorb")) {
                // A voice reply shows the "in reply to" title and hides the text. Links are still
                // added to the hidden text view when the status has a tag.
                if (item.type.equals("reply_orb")) {
                    //titlebar for replyorb
                    viewHolder.mTitle.setVisibility(View.VISIBLE);
                    viewHolder.mTitle.setText(context.getResources().getString(R.string.in_reply_to)  + item.reply_receiver_name);
                    viewHolder.statusMsg.setVisibility(View.GONE);
                    Pattern tagPattern = Pattern.compile("[@?#?]+[A-Za-z0-9-_]+\\b");
                    Matcher tagMatctcher = tagPattern.matcher(item.status );
                    String usernameMentions = "";
                    if (tagMatctcher.find()) {
                        for (int i = 1; i <= tagMatctcher.groupCount(); i++) {
                            usernameMentions = usernameMentions + tagMatctcher.group(i);
                        }

                        String newActivityURL = "";
                        Linkify.addLinks(viewHolder.statusMsg, tagPattern, newActivityURL);
                        stripUnderlines(viewHolder.statusMsg);
                    }
                } else if (item.type.equals("ask_reply")) {
                    //title bar for ask reply
                    viewHolder.btnComment.setVisibility(View.GONE);
                    viewHolder.btnLike.setVisibility(View.VISIBLE);
                    viewHolder.btnReorb.setVisibility(View.GONE);

                    viewHolder.reorbCount.setVisibility(View.GONE);
                    viewHolder.favCount.setVisibility(View.VISIBLE);
                    viewHolder.mTitle.setVisibility(View.GONE);
                    viewHolder.txt_answer_title.setVisibility(View.VISIBLE);
                    viewHolder.statusMsg.setVisibility(View.GONE);
                    viewHolder.txt_answer_title.setText(context.getResources().getString(R.string.in_response_to)  + item.ask_receiver_name);


                    Pattern tagPattern = Pattern.compile("[@?#?]+[A-Za-z0-9-_]+\\b");
                    Matcher tagMatctcher = tagPattern.matcher(item.status );
                    String usernameMentions = "";
                    if (tagMatctcher.find()) {
                        for (int i = 1; i <= tagMatctcher.groupCount(); i++){
                            usernameMentions = usernameMentions + tagMatctcher.group(i);
                        }

                        String newActivityURL = "";
                        Linkify.addLinks(viewHolder.statusMsg, tagPattern, newActivityURL);
                        stripUnderlines(viewHolder.statusMsg);
                    }





                }
            }
        } else {
            // Without a voice URL the progress layout is hidden, and only ask posts get further
            // handling.
            viewHolder.layoutProgressBar.setVisibility(View.GONE);
            if (item.type.equals("ask_orb")) {
                comment = "ask_comment";
                viewHolder.mTitle.setVisibility(View.GONE);
                viewHolder.txt_answer_title.setVisibility(View.GONE);
                viewHolder.btnLike.setVisibility(View.VISIBLE);
                viewHolder.btnReorb.setVisibility(View.GONE);
                // Hiding reorb count
                viewHolder.reorbCount.setVisibility(View.GONE);
                viewHolder.favCount.setVisibility(View.VISIBLE);
                viewHolder.txt_answer_title.setVisibility(View.GONE);
                viewHolder.layoutProgressBar.setVisibility(View.GONE);
                viewHolder.statusMsg.setText(item.status );
                Pattern tagPattern = Pattern.compile("[@?#?]+[A-Za-z0-9-_]+\\b");
                // The match test runs over the reply text and the status joined by a space. Links
                // are added only to statusMsg, which shows the status alone.
                Matcher tagMatctcher = tagPattern.matcher(item.replyText  + " " + item.status );
                if (item.isFaved) {
                    viewHolder.btnLike.setImageDrawable(drawableFaved);
                }
                // The comment button shows for an ask with no '@' at all, or for one containing
                // "@" plus the signed-in username. With a status "hi @bob", user bob sees it and
                // user amy does not; the test is a substring check, so "@bobby" also counts for
                // bob.
                if (item.status.contains("@")) {
                    if (item.status.contains("@" +SessionManager.getUsername(fragmentActivity))) {
                        viewHolder.btnComment.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.btnComment.setVisibility(View.GONE);
                    }

                } else {
                    viewHolder.btnComment.setVisibility(View.VISIBLE);
                }


                String usernameMentions = "";
                if (tagMatctcher.find()) {
                    for (int i = 1; i <= tagMatctcher.groupCount(); i++)
                        usernameMentions = usernameMentions + tagMatctcher.group(i);

                    String newActivityURL = "";
                    Linkify.addLinks(viewHolder.statusMsg, tagPattern, newActivityURL);
                    stripUnderlines(viewHolder.statusMsg);
                }
            }
        }
        // Same like rendering as above, run again after the type branches, so the final icon and
        // label follow isFaved whatever those branches set.
        if (item.isFaved) {
            viewHolder.btnLike.setImageDrawable(drawableFaved);
            item.setFaved(true);

            if (item.favCount == 1) {
                viewHolder.favCount.setText(item.favCount + " Like");
            } else if (item.favCount > 1) {
                viewHolder.favCount.setText(item.favCount + " Likes");
            } else if (item.favCount == 0) {
                viewHolder.favCount.setText("");
            }

        } else if (!item.isFaved) {
            viewHolder.btnLike.setImageDrawable(drawableUnFaved);
            item.setFaved(false);

            if (item.favCount == 1) {
                viewHolder.favCount.setText(item.favCount + " Like");
            } else if (item.favCount > 1) {
                viewHolder.favCount.setText(item.favCount + " Likes");
            } else if (item.favCount == 0) {
                viewHolder.favCount.setText("");
            }

        }
        //call for fav button click
        viewHolder.btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the count at tap time. The current icon and isFaved together then choose
                // unlike or like.
                fCount = item.favCount;

                if (!CommonUtils.isNetworkAvailable(fragmentActivity)) {
                    Toast.makeText(context, context.getResources()
                            .getString(R.string.toast_network), Toast.LENGTH_LONG).show();
                } else {
                    // Unlike runs only when the post is marked liked and the icon is not the
                    // unliked drawable; any other state is treated as a like.
                    if (item.isFaved && ((ImageButton) v).getDrawable() != drawableUnFaved) {

                        FAV_ORB = item.id;
                        int favCode = unfavoriteOrb(FAV_ORB);
                        fCount = item.favCount;
                        // A code of 99 would mean the request failed, but unfavoriteOrb returns
                        // before the server answers; a failed request's callback takes the unlike
                        // back.
                        if (favCode == 99) {
                            item.setFavCount(fCount);
                            ((ImageButton) v).setImageDrawable(drawableFaved);
                            item.setFaved(true);


                            String favCount = item.favCount + "";

                            if (fCount == 1) {
                                viewHolder.favCount.setText(favCount + " Like");
                            } else if (fCount > 1) {
                                viewHolder.favCount.setText(favCount + " Likes");
                            } else
                                viewHolder.favCount.setText("");
                        } else {
                            ((ImageButton) v).setImageDrawable(drawableUnFaved);
                            --fCount;
                            item.setFavCount(fCount);
                            String favCount = item.favCount + "";

                            if (fCount == 1) {
                                viewHolder.favCount.setText(favCount + " Like");

                            } else if (fCount > 1) {
                                viewHolder.favCount.setText(favCount + " Likes");
                            } else
                                viewHolder.favCount.setText("");
                            ((ImageButton) v).setImageDrawable(drawableUnFaved);
                            item.setFaved(false);


                        }
                    } else {
                        FAV_ORB = item.id;
                        int favCode = favoriteOrb(FAV_ORB);
                        fCount = item.favCount;
                        // A code of 99 would mean the request failed, but favoriteOrb returns
                        // before the server answers; a failed request's callback takes the like
                        // back.
                        if (favCode == 99) {
                            item.setFavCount(fCount);
                            ((ImageButton) v).setImageDrawable(drawableUnFaved);
                            item.setFaved(false);


                            String favCount = item.favCount + "";

                            if (fCount == 1) {
                                viewHolder.favCount.setText(favCount + " Like");
                            } else if (fCount > 1) {
                                viewHolder.favCount.setText(favCount + " Likes");
                            } else
                                viewHolder.favCount.setText("");
                        } else {
                            ((ImageButton) v).setImageDrawable(drawableFaved);
                            ++fCount;
                            item.setFavCount(fCount);

                            String favCount = item.favCount + "";

                            if (fCount == 1) {
                                viewHolder.favCount.setText(favCount + " Like");
                            } else if (fCount > 1) {
                                viewHolder.favCount.setText(favCount + " Likes");
                            } else
                                viewHolder.favCount.setText("");
                            ((ImageButton) v).setImageDrawable(drawableFaved);
                            item.setFaved(true);

                        }
                    }
                }
            }
        });

        // Reorb label rule mirrors the like label: 1 gives "1 Reorb", above 1 gives "N Reorbs",
        // and 0 gives an empty label.
        if (item.isReorbed) {
            viewHolder.btnReorb.setImageDrawable(drawableReorbed);
            item.setReorbed(true);


            if (item.reorbCount == 1) {
                viewHolder.reorbCount.setText(item.reorbCount + " Reorb");
            } else if (item.reorbCount > 1) {
                viewHolder.reorbCount.setText(item.reorbCount + " Reorbs");
            } else if (item.reorbCount == 0) {
                viewHolder.reorbCount.setText("");
            }
        } else {
            viewHolder.btnReorb.setImageDrawable(drawableReorbedInactive);

            item.setReorbed(false);
            // If current user didn't re-orbed, show empty icon


            if (item.reorbCount == 1) {
                viewHolder.reorbCount.setText(item.reorbCount + " Reorb");
            } else if (item.reorbCount > 1) {
                viewHolder.reorbCount.setText(item.reorbCount + " Reorbs");
            } else if (item.reorbCount == 0) {
                viewHolder.reorbCount.setText("");
            }
        }

        //onclick comment button start comment activity
        viewHolder.btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!CommonUtils.isNetworkAvailable(fragmentActivity)) {
                    Toast.makeText(context, context.getResources()
                            .getString(R.string.toast_network), Toast.LENGTH_LONG).show();
                } else {
                    // Ask posts open AskReplyOrbActivity and all others open
                    // ReplyVoiceOrbActivity, each given the post id under "orb_id". The id is also
                    // saved on the post as its ask or reply id.
                    if (item.type != null && item.type.equals("ask_orb")  ) {
                        Intent i = new Intent(context,
                                AskReplyOrbActivity.class);
                        i.putExtra("orb_id", item.id);
                        item.setAskId(item.id);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                        if(myPlayer!=null && myPlayer.isPlaying()) {
                            isPlaying = false;
                            stopPlay(item);
                            myPlayer.stop();
                            myPlayer.release();
                            myPlayer = null;
                        }
                    } else {

                        Intent intent = new Intent(context,
                                ReplyVoiceOrbActivity.class);
                        intent.putExtra("orb_id", item.id);
                        item.setReplyId(item.id);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        if(myPlayer!=null && myPlayer.isPlaying()) {
                            isPlaying = false;
                            stopPlay(item);
                            myPlayer.stop();
                            myPlayer.release();
                            myPlayer = null;
                        }
                    }

                }
            }
        });

        // Coding for reOrb
        viewHolder.btnReorb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The count is read before the dialog opens and is used later inside the positive
                // button handler.
                rCount = item.reorbCount;
                if (!CommonUtils
                        .isNetworkAvailable(fragmentActivity)) {
                    Toast.makeText(context, context.getResources()
                            .getString(R.string.toast_network), Toast.LENGTH_SHORT).show();
                } else {
                    // Getting reference to AlertDialog Builder class to build a AlertDialog
                    if (!item.isReorbed && ((ImageButton)v).getDrawable() != drawableReorbed) {

                        if (!item.isReorbed || ((ImageButton)v).getDrawable() == drawableReorbedInactive) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.setMessage(context.getResources()
                                    .getString(R.string.toast_reorb_prompt));

                            // Setting Positive Message
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().
                                    getString(R.string.toast_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // A progress dialog that cannot be cancelled covers the
                                    // request and is dismissed in both result branches.
                                    final ProgressDialog pDialog = new ProgressDialog(fragmentActivity);
                                    pDialog.setMessage(context.getResources().getString(R.string.toast_dialog_reorb));
                                    pDialog.setIndeterminate(true);
                                    pDialog.setCancelable(false);
                                    pDialog.setTitle(context.getResources().getString(R.string.toast_dialog_confirm_reorb));
                                    pDialog.show();


                                    RE_ORB = item.id;
                                    boolean orbCode = reOrb(RE_ORB);
                                    if (!orbCode) {

                                        item.setReorbCount(rCount);
                                        ((ImageButton) v).setImageDrawable(drawableReorbedInactive);
                                        item.setReorbed(false);


                                        reorbCount = item.reorbCount + "";

                                        if (rCount == 1) {
                                            viewHolder.reorbCount.setText(reorbCount + " Reorb");
                                        } else if (rCount > 1) {
                                            viewHolder.reorbCount.setText(reorbCount + " Reorbs");
                                        } else if (rCount == 0) {
                                            viewHolder.reorbCount.setText("");
                                        }
                                        pDialog.dismiss();
                                    } else {
                                        ((ImageButton) v).setImageDrawable(drawableReorbed);
                                        // Success path: the count rises by one. For example, 4
                                        // becomes 5 and the label reads "5 Reorbs".
                                        ++rCount;
                                        item.setReorbCount(rCount);
                                        String reorbCount = rCount + "";

                                        if (rCount == 1) {
                                            viewHolder.reorbCount.setText(reorbCount + " Reorb");
                                        } else if (rCount > 1) {
                                            viewHolder.reorbCount.setText(reorbCount + " Reorbs");
                                        } else
                                            viewHolder.reorbCount.setText("");

                                        ((ImageButton) v).setImageDrawable(drawableReorbed);
                                        item.setReorbed(true);
                                        pDialog.dismiss();
                                    }
                                }
                            });

                            // Setting Negative Message
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources()
                                    .getString(R.string.toast_no), new DialogInterface.OnClickListener() {
                                // The negative button does nothing itself; AlertDialog closes on
                                // any button press.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            // Showing Alert Message
                            alertDialog.show();
                        }
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.toast_reorb_already), Toast
                                .LENGTH_SHORT).show();
                    }
                }

            }

        });


        return v;
    }

    /**
     * Called on every voice tap before playing or stopping. If an earlier tap left a mic image,
     * that image is shown again, and a running player is stopped, released and cleared. Its bar is
     * then filled to 100 of 100, and both the tapped post and the earlier played post are marked
     * not playing. The view found under micImage in the tapped view is kept for the next call.
     */
    private void onclickToggle(View view, final Timeline.Builder item)
    {
        if(imgRowLastClicked!=null ) {
            // The mic image of the previously clicked row
            // show it (in case the last row it was clicking in is not this row)

            imgRowLastClicked.setVisibility(View.VISIBLE);
            if (myPlayer != null && myPlayer.isPlaying()) {
                //Stop the perfroming media stream
                myPlayer.stop();
                myPlayer.release();
                myPlayer = null;
                mProgressBar.setMax(100);
                mProgressBar.setProgress(100);
                item.isPlaying = false;
                itemPlay.isPlaying = false;
                //Reset media Player
                stopPlay(item);
                isPlaying = false;
                viewHolder_.micImage.setVisibility(View.VISIBLE);

                item.setPlayState(Timeline.PlayState.STOPED);

            }
        }
        // Now take the imageview in this row
        imgRowLastClicked = (ImageView) view.findViewById(R.id.micImage);
    }


    /**
     * Showing popup menu when tapping on 3 dots
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showFilterPopup(View v) {
        PopupMenu popup = new PopupMenu(context, v);

        // The post's author (username_use, set by the menu tap) decides the menu: popup_filters
        // for the signed-in user's own posts, popup__more for anyone else's.
        if(username_use.equals(SessionManager.getUsername(fragmentActivity))) {
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.popup_filters, popup.getMenu());
        }
        else if (!username_use.equals(SessionManager.getUsername(fragmentActivity))) {
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.popup__more, popup.getMenu());
        }

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                // Each handled item returns true to consume the click; unknown ids return false.
                switch (item.getItemId()) {
                    case R.id.flag:
                        // Flags the post whose menu was opened, by ORB_ID.
                        flag(ORB_ID);

                        return true;

                    case R.id.share_orb:

                        // Shares a plain-text link built from the post slug through the system
                        // chooser. The chooser intent gets NEW_TASK because it starts from the
                        // application context.
                        Intent sharedIntent = new Intent(Intent.ACTION_SEND);
                        sharedIntent.setType("text/plain");
                        String messageContent = "www.audioposts.example/o/" +
                                SHARE_ORB_ID;
                        sharedIntent.putExtra(Intent.EXTRA_TEXT, messageContent);
                        context.startActivity(Intent.createChooser(sharedIntent, context.getResources().getString(R.string.share))
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                        return true;

                    case R.id.view_orb:

                        // Opens the single-post screen with the id under "orbId" and stops any
                        // playback.
                        Intent intent = new Intent(context,
                                SingleOrbActivity.class);
                        intent.putExtra("orbId", ORB_ID);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        if(myPlayer!=null && myPlayer.isPlaying()) {
                            isPlaying = false;
                            myPlayer.stop();
                            myPlayer.release();
                            myPlayer = null;
                        }
                        return true;
                    case R.id.delete:


                        // A custom dialog without a title bar asks for confirmation. It closes
                        // first, and the delete runs only when the network check passes.
                        final Dialog dialog = new Dialog(fragmentActivity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_layout);

                        // Set dialog title
                        TextView body = (TextView) dialog.findViewById(R.id.bodytv);

                        TextView title = (TextView) dialog.findViewById(R.id.title);
                        title.setTypeface(tf);
                        title.setText("Delete this Orb?");
                        body.setTypeface(tf);
                        body.setText("Are you sure you want to Delete?");
                        Button positive = (Button) dialog.findViewById(R.id.posbtn);
                        positive.setTypeface(tf);
                        positive.setText("DELETE");
                        positive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();

                                if (CommonUtils
                                        .isNetworkAvailable(fragmentActivity)) {
                                    delete(ORB_ID);
                                } else {
                                    Toast.makeText(fragmentActivity, "Sorry there is no internet connection", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        Button negative = (Button) dialog.findViewById(R.id.negbtn);
                        negative.setTypeface(tf);
                        negative.setText("CANCEL");
                        negative.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                        return true;

                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

    /**
     * Picks the largest unit that fits the time since timeMillis and truncates. For example, 90
     * minutes (5,400,000 ms) is at least an hour but under a day, so 5,400,000 / 3,600,000 = 1
     * gives "1h". A time in the future clamps to 0 and gives "0s".
     */
    public static String getAbbreviatedTimeSpan(long timeMillis) {
        long span = Math.max(System.currentTimeMillis() - timeMillis, 0);
        if (span >= DateUtils.YEAR_IN_MILLIS) {
            return span / DateUtils.YEAR_IN_MILLIS + ABBR_YEAR;
        }
        if (span >= DateUtils.WEEK_IN_MILLIS) {
            return span / DateUtils.WEEK_IN_MILLIS + ABBR_WEEK;
        }
        if (span >= DateUtils.DAY_IN_MILLIS) {
            return span / DateUtils.DAY_IN_MILLIS + ABBR_DAY;
        }
        if (span >= DateUtils.HOUR_IN_MILLIS) {
            return span / DateUtils.HOUR_IN_MILLIS + ABBR_HOUR;
        }
        if (span >= DateUtils.MINUTE_IN_MILLIS) {
            return span / DateUtils.MINUTE_IN_MILLIS + ABBR_MINUTE;
        }

        return span / DateUtils.SECOND_IN_MILLIS + ABBR_SECOND;
    }

    /**
     * Unit suffixes; as static final constants they are set before getAbbreviatedTimeSpan can run,
     * though declared after it.
     */
    private static final String ABBR_YEAR = "y";
    private static final String ABBR_WEEK = "w";
    private static final String ABBR_DAY = "d";
    private static final String ABBR_HOUR = "h";
    private static final String ABBR_MINUTE = "m";
    private static final String ABBR_SECOND = "s";

    /**
     * Remove the orb with  id passed
     */
    public void delete(String orbId) {
        // A progress dialog that cannot be cancelled stays up until the response, a parse error or
        // a failure dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(fragmentActivity);
        pDialog.setMessage("Deleting orb...");
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        pDialog.show();
        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);

        orbiApi.deleteOrb(orbId, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                try {
                    JSONObject obj = new JSONObject(s);
                    String message = obj.getString("status");
                    // Only a "status" of "success" removes the post; any other status shows the
                    // server's "message". A response without these keys throws JSONException,
                    // which only closes the dialog.
                    if (message.equals("success")) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        pDialog.dismiss();
                        // Remove the deleted orb from the list
                        for (int i = 0; i < timelineItems.size(); i++) {
                            // The match uses the ORB_ID field as it is when the response arrives,
                            // not the orbId argument. Items with a null id are skipped, and only the
                            // first match is removed.
                            if (timelineItems.get(i).id != null && timelineItems.get(i).id.equals(ORB_ID)) {
                                timelineItems.remove(i);
                                break;
                            }
                        }
                        notifyDataSetChanged();

                    } else {
                        String msg = obj.getString("message");
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        pDialog.dismiss();
                    }
                } catch (JSONException exp) {
                    exp.printStackTrace();
                    pDialog.dismiss();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(context, "Orb Not deleted Succesfully", Toast.LENGTH_LONG).show();
                pDialog.dismiss();
            }
        });
    }

    //API for following a user
    public void follow(String username){
        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        // Sends the username with the follow action. A success answer shows the status word in a
        // toast, and any other answer shows the server's message. A failed request shows nothing,
        // and the icon already switched by the tap stays.
        orbiApi.follow(username, follow, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                try {
                    JSONObject obj = new JSONObject(s);
                    String message = obj.getString("status");
                    if(message.equals("success")) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }else {
                        String msg = obj.getString("message");
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    //API for flagging an orb
    public void flag(String orb_id){
        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        // Sends the flag action with the post id; the callbacks ignore both the answer and a
        // failure.
        orbiApi.flag(content_flag, orb_id, new Callback<String>() {
            @Override
            public void success(String s, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });


    }
    private String username_use;
    public void play(final Timeline.Builder item)
    {
        // Requests full audio focus on the music stream before playing, so focusChangeListener
        // gets later losses and gains.
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (am.isMusicActive()) {
        }

        // Creates a player for the raw sound play1 and starts it from onPrepared only if the
        // prepared player is that same one.
        final MediaPlayer player = MediaPlayer.create(context, R.raw.play1);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                if(mp == player) {
                    mp.start();
                }
            }
        });

        try
        {
            // A previous player is released only when isPlaying says it runs; its bar is then
            // filled and the post marked stopped.
            if(myPlayer != null){
                if(isPlaying == true){
                    myPlayer.stop();
                    myPlayer.release();
                    myPlayer=null;

                    item.isPlaying = false;
                    //release a prev playing player
                    mProgressBar.setMax(100);
                    mProgressBar.setProgress(100);
                    stopPlay(item);
                    isPlaying = false;
                    item.setPlayState(Timeline.PlayState.STOPED);

                }
            }
            // A new player reads the cached file for this post; filename is rebuilt from item.id
            // here rather than relying on its last value.
            myPlayer = new MediaPlayer();
            filename = pathname + item.id + ".mp4";
            myPlayer.setDataSource(filename);
            myPlayer.setOnBufferingUpdateListener(this);

            try {
                // prepare() is synchronous, so the start and the duration read below only run on a
                // prepared player.
                myPlayer.prepare();
            }catch (Exception e){
                e.printStackTrace();
                // A player whose prepare failed cannot be stopped, only released. The cached file
                // cannot be played: it is deleted, so the next tap downloads it again.
                myPlayer.release();
                stopPlay(item);
                myPlayer = null;
                new File(filename).delete();
                return;
            }
            item.setPlayState(Timeline.PlayState.PLAYING);


            myPlayer.start();
            isPlaying = true;
            item.setIsPlaying(true);
            // The duration in ms feeds primarySeekBarProgressUpdater, which must run after
            // isPlaying is set to true or it does nothing.
            mediaFileLengthInMilliseconds = myPlayer.getDuration(); // gets the song length in milliseconds
            mProgressBar = item.progressBar;

            // The bar's background becomes the playing shape, with the same API 16 split as the
            // follow icon.
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                mProgressBar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.progress_circle_shape));
            } else {
                mProgressBar.setBackground(context.getResources().getDrawable(R.drawable.progress_circle_shape));
            }
            primarySeekBarProgressUpdater();
            // The completion listener is attached after start; onCompletion then reports the play.
            myPlayer.setOnCompletionListener(this);

        } catch (IOException e) {

            // An IOException, for example from setDataSource on an unreadable file, deletes the
            // cached file so the next tap downloads it again.
            filename = pathname + item.id + ".mp4";
            File corrupt_file = new File(filename);
            if (corrupt_file.exists()) {
                corrupt_file.delete();
                myPlayer.setOnCompletionListener(this);
            }
            Log.d("PLAY-RESPONSE", e.toString());
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    private Date timestamp;

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Runs when playback ends. It releases the finished player, plays the raw sound play2,
        // shows the latest tapped row's mic again, fills the bar to 100 of 100, and reports one
        // play for ORB_ID, the id stored by the latest voice or menu tap.
        isPlaying = false;
            mp.stop();
            mp.release();
        MediaPlayer.create(context, R.raw.play2).start();
        itemPlay.isPlaying=false;
        myPlayer = null;

        viewHolder_.micImage.setVisibility(View.VISIBLE);
        if(mProgressBar !=null) {
            mProgressBar.setMax(100);

            mProgressBar.setProgress(100);
        }
        sendLoopRecord(ORB_ID);

    }

    /**
     * Updates the progress bar secondary progress with the buffering percentage
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mProgressBar.setSecondaryProgress(percent);
    }

    /**
     * Stops and releases the shared player and clears the reference. myPlayer must be non-null
     * when this is called, since stop is called on it first.
     */
    public void onBackPressed() {
        isPlaying=false;

        myPlayer.stop();
        myPlayer.release();
        myPlayer=null;
        if(myPlayer!=null){
            if(myPlayer.isPlaying())
                myPlayer.stop();
            myPlayer.release();
        }
    }

    /**
     * Acts only while the adapter flag isPlaying is true. It cancels the progress timer, stops and
     * releases the player, fills the bar to 100 of 100, shows the latest tapped row's mic and
     * marks the post stopped. isPlaying is left as it is, and exceptions, such as one from a null
     * player, are printed and dropped.
     */
    public void stopPlay(Timeline.Builder item)
    {
        try {
            if(isPlaying) {
                if(countDownTimer !=null){
                    countDownTimer.cancel();
                }
                myPlayer.stop();
                myPlayer.release();
                mProgressBar.setMax(100);
                mProgressBar.setProgress(100);
                mProgressBar.postInvalidate();

                viewHolder_.micImage.setVisibility(View.VISIBLE);
                item.setPlayState(Timeline.PlayState.STOPED);

                myPlayer.release();
                myPlayer = null;
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Favorite / unfavorite an orb
     */
    public int favoriteOrb(final String orb_id) {

        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        // The answer comes after this method returns; the code returned is never an earlier one's.
        statusCode = 0;

        // Sends the fav action. A parsed answer of "success" sets statusCode to 1, and "error"
        // sets it to 0.
        orbiApi.favorite(orb_id,fav, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.d(TAG,"favoriteOrb"+s);
                try {
                    JSONObject obj = new JSONObject(s);
                    String status = obj.getString("status");
                    if (status.equals("success")) {
                        String msg = obj.getString("message");
                        statusCode = 1;
                    } else if (status.equals("error")) {
                        String msg = obj.getString("message");
                        statusCode = 0;
                    }
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                statusCode = 99;
                // The like was shown at the tap; the failed request takes it back.
                for (Timeline.Builder item : timelineItems) {
                    // Every post with this id is reverted. For example, a tap that showed 5 likes
                    // from 4 goes back to 4 and to the unliked icon after the redraw.
                    if (orb_id.equals(item.id)) {
                        item.setFaved(false);
                        item.setFavCount(item.favCount - 1);
                    }
                }
                notifyDataSetChanged();
            }
        });
        return statusCode;
    }

    public int unfavoriteOrb(final String orb_id) {

        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        // The answer comes after this method returns; the code returned is never an earlier one's.
        statusCode = 0;

        // Same endpoint as favoriteOrb, with the unfav action and the same status codes.
        orbiApi.favorite(orb_id,unfav, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.d(TAG,"unfavoriteOrb"+s);

                try {
                    JSONObject obj = new JSONObject(s);
                    String status = obj.getString("status");
                    if (status.equals("success")) {
                        String msg = obj.getString("message");
                        statusCode = 1;

                    } else if (status.equals("error")) {
                        String msg = obj.getString("message");
                        statusCode = 0;
                    }
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                statusCode = 99;
                // The unlike was shown at the tap; the failed request takes it back.
                for (Timeline.Builder item : timelineItems) {
                    // Reverting an unlike: a tap that showed 3 likes from 4 goes back to 4 and to
                    // the liked icon.
                    if (orb_id.equals(item.id)) {
                        item.setFaved(true);
                        item.setFavCount(item.favCount + 1);
                    }
                }
                notifyDataSetChanged();
            }
        });
        return statusCode;
    }
    /**
     * Reorb CRUD
     * Right now we assume the service is always success.
     */
    public boolean reOrb(String orb_id) {
        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        // Sends the reorb action. The answer's status is read and a JSONException is printed; a
        // failure is dropped.
        orbiApi.reorb(orb_id, reorb, new Callback<String>() {
            @Override
            public void success(String s, Response response) {


                try {
                    JSONObject obj = new JSONObject(s);
                    obj.getString("status");
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
        return true;

    }


    /**
     * Making underlined URLs to not-underlined
     **/
    private class URLSpanNoUnderline extends URLSpan {
        /**
         * Keeps the URL given by stripUnderlines, which for tag links is the matched text itself.
         */
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The parent sets the link color and the underline; turning the underline off
            // afterwards keeps only the color.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {

            // The first character picks the screen: '@' opens the profile and '#' the hashtag
            // screen, with the mark cut off, so "#music" passes "music". Linkify matches are at
            // least two characters long, so charAt(0) always has a character to read. A match
            // starting with '?' opens nothing.
            String clickedText = getURL();
            if (clickedText.charAt(0) == '@') {
                Intent intent = new Intent(context,
                        ProfileActivity.class);
                intent.putExtra("username", clickedText.substring(1));

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                if(myPlayer!=null && myPlayer.isPlaying()) {
                    isPlaying = false;
                    myPlayer.stop();
                    myPlayer.release();
                    myPlayer = null;
                }

            } else if (clickedText.charAt(0) == '#') {
                // The hashtag screen opens only with a network connection; offline, the tap does
                // nothing.
                if (CommonUtils
                        .isNetworkAvailable(fragmentActivity)) {
                    Intent inte = new Intent(context,
                            HashTagActivity.class);
                    inte.putExtra("hash_tag", clickedText.substring(1));
                    inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(inte);
                    if(myPlayer!=null && myPlayer.isPlaying()) {
                        isPlaying = false;
                        myPlayer.stop();
                        myPlayer.release();
                        myPlayer = null;
                    }
                }

            }
        }
    }

    // Downloads the voice file of an orb and plays it when done
    private class DownloadOrbTask extends AsyncTask<Void, Void, Void>
    {
        String voice_orb;
        Timeline.Builder item;
        /**
         * Captures the post to download. The row used for the spinner is viewHolder_, the latest
         * tapped row, read when each step runs.
         */
        public DownloadOrbTask(Timeline.Builder item)
        {
            voice_orb = item.voice;
            this.item = item;
        }
        @Override
        protected void onPreExecute()
        {
            // Shows the spinner on the main thread before the download starts.
            viewHolder_.loadingProgress.setVisibility(View.VISIBLE);
        }
        @Override
        protected Void doInBackground(Void... params)
        {

            // Runs on a worker thread: creates the cache folder if needed, fetches the voice URL
            // with a blocking GET and writes the body to pathname + id + ".mp4". Any error is
            // logged and the method returns normally, so onPostExecute still runs.
            String downloadURL = item.voice;
            filename = pathname +item.id + ".mp4";

            try
            {
                File folder = new File(pathname);
                if(!folder.exists())
                {
                    folder.mkdirs();
                }

                filename = pathname +item.id + ".mp4";
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(downloadURL);
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();
                File file = new File(filename);
                entity.writeTo(new FileOutputStream(file));

            }
            catch (FileNotFoundException fe) {
                fe.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.d(TAG, "Couldn't write the file");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void param)
        {
            // Back on the main thread, hides the spinner and plays the file only if it exists; a
            // missing file leaves the row idle.
            viewHolder_.loadingProgress.setVisibility(View.GONE);
            try {
                filename = pathname +item.id + ".mp4";
                File f = new File(filename);
                if(f.exists()){
                    play(item);
                }
            }catch (Exception e){
                // If play throws out of this block, the file is deleted and a new task downloads
                // it again. A missing file ends the retry.
                filename = pathname +item.id + ".mp4";
                // delete the corrupt file and download it again
                File corrupt_file = new File(filename);
                if (corrupt_file.exists()) {
                    corrupt_file.delete();

                    item.setDownloadState(Timeline.DownloadState.QUEUED);

                    DownloadOrbTask task = new DownloadOrbTask(item);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                }

            }


        }
    }

    /**
     * Copies the text into a SpannableString, replaces every URLSpan with a URLSpanNoUnderline
     * over the same start and end, and sets the copy back. It must run after Linkify.addLinks,
     * which creates the spans it replaces.
     */
    private void stripUnderlines(TextView textView) {
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Looks up every child view of a timeline_item row once, when the row is inflated. getView
     * stores it in the row's tag and reuses it when the row is recycled; timelineItem is the post
     * bound last.
     */
    public class  ViewHolderTimeline {
        ImageButton profile_follow;
        ImageButton btn_karaoke;
        ImageButton btnReorb;
        TextView reorbCount;
        ImageButton btnLike;
        ImageButton btnComment;
        ImageButton btnMore;
        TextView username;
        TextView favCount;
        TextView timestamp;
        TextView mTitle;
        TextView txt_answer_title;
        TextView mReorbTitle;
        LinearLayout layout_timestamp;
        TextView statusMsg;
        TextView url;
        ImageView profilePic;
        ImageView timelineImageView;
        RelativeLayout layoutProgressBar;
        ProgressBar voiceOrb;
        public ProgressBar loadingProgress;
        ImageView circularView;
        ImageView micImage;
        Timeline.Builder timelineItem;


        public ViewHolderTimeline(View convertView) {
            profile_follow = (ImageButton) convertView.findViewById(R.id.profile_follow);
            btn_karaoke = (ImageButton) convertView.findViewById(R.id.btn_karaoke);
            btnReorb = (ImageButton) convertView.findViewById(R.id.btn_reorb);
            reorbCount = (TextView) convertView.findViewById(R.id.txt_reorb_count);
            btnLike = (ImageButton) convertView.findViewById(R.id.btn_like);
            btnComment = (ImageButton) convertView.findViewById(R.id.btn_comment);
            btnMore = (ImageButton) convertView.findViewById(R.id.btn_more);
            username = (TextView) convertView.findViewById(R.id.username);
            favCount = (TextView) convertView.findViewById(R.id.txt_fav_count);
            timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            mTitle = (TextView) convertView.findViewById(R.id.txt_response);
            txt_answer_title = (TextView) convertView.findViewById(R.id.txt_answer_response);
            mReorbTitle = (TextView) convertView.findViewById(R.id.txt_reorb_response);
            layout_timestamp = (LinearLayout)convertView.findViewById(R.id.layout_timestamp);
            statusMsg = (TextView) convertView.findViewById(R.id.txtStatusMsg);
            url = (TextView) convertView.findViewById(R.id.txtUrl);
            profilePic = (ImageView) convertView.findViewById(R.id.profilePic);
            timelineImageView = (ImageView) convertView.findViewById(R.id.feedImage1);
            layoutProgressBar = (RelativeLayout) convertView.findViewById(R.id.layoutProgressBar);
            voiceOrb = (ProgressBar) convertView.findViewById(R.id.circle_progress_bar);
            loadingProgress = (ProgressBar) convertView.findViewById(R.id.loadingProgress);
            circularView = (ImageView) convertView.findViewById(R.id.circular_view);
            micImage = (ImageView) convertView.findViewById(R.id.micImage);

        }
    }

    /**
     * Post time of the row bound last, in epoch milliseconds. getView reads it for the relative
     * time label right after parsing.
     */
    private long milliseconds;
    /**
     * Updates the progress bar primary progress by the current playing position
     */
    private void primarySeekBarProgressUpdater() {

        // While playback runs, the bar's max becomes the duration, and a timer ticking every 10 ms
        // sets progress to the elapsed time, duration minus remaining. For an 8000 ms file with
        // 3000 ms left, it shows 5000. The timer is stored in countDownTimer so stopPlay can
        // cancel it, and the empty onFinish leaves the last value shown.
        if(isPlaying) {
            mProgressBar.setMax(mediaFileLengthInMilliseconds); // This is the maximum value that our progress bar can hold.

            countDownTimer = new CountDownTimer(mediaFileLengthInMilliseconds, 10) {

                @Override
                public void onTick(long leftTimeInMilliseconds) {
                        int currentVal = mediaFileLengthInMilliseconds - (int) leftTimeInMilliseconds;
                        mProgressBar.setProgress(currentVal); // This will be from 0 miliseconds till mediaFileLengthInMilliseconds.

                }

                @Override
                public void onFinish() {
                }
            }.start();
        }
    }


    /**
     * Reports one completed play. The request is queued from a new thread on the app's one
     * Volley queue, which delivers the response and error callbacks on the main thread.
     */
    public void sendLoopRecord(final String orb_id) {
        Thread t = new Thread() {
            @Override
            public void run() {
                // The network check and queue.add run on the new thread; offline, no report is
                // sent. The request URL ends with the post id.
                if (CommonUtils
                        .isNetworkAvailable(fragmentActivity)) {
                RequestQueue queue = AppController.getInstance().getRequestQueue();
                String url = "http://api.audioposts.example/play/" + orb_id;
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("RESPONSE", "Loop report submitted");
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.d("ERROR", "Error submitting report");
                    }
                });
                // Adding to the queue starts the request; both callbacks only log.
                queue.add(stringRequest);
                }
            }
        };
        t.start();
    }


}
