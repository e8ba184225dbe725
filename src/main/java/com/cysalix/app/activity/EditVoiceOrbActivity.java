/*
 * Lets the user finish a recorded voice post before sending it: it plays back the recording whose
 * path arrives in the "voice" extra, optionally attaches a photo from the camera or gallery, takes
 * a caption with @-mention completion from a stored followers list, and posts it all to the
 * server. onCreate wires the views and listeners. play, startTimer and stopPlay share myPlayer,
 * countDownTimer and isPlaying to drive the circular progress bar. onActivityResult decodes a
 * chosen picture into encodedImage and switches type to "photo_orb". doPostOrb reads and
 * Base64-encodes the voice file, then doSendPostToServer sends a Volley form POST and opens the
 * share screen on success.
 */
package com.cysalix.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cysalix.app.R;
import com.cysalix.app.app.AppController;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.ui.CircularView;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Listens to its own MediaPlayer for buffering and completion events, so the progress bar and play
 * state follow the player.
 */
public class EditVoiceOrbActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {

    private MediaPlayer myPlayer;
    private float max = 1, update = 0;
    private RestApiManager mApiManager;
    /**
     * Set true by play and false by stopPlay and onCompletion; a tap on the progress area reads it
     * to decide whether to stop or start playback.
     */
    private boolean isPlaying = false;
    private boolean threadRunning = false;
    private Handler handler = new Handler();
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarBackground;
    private RelativeLayout layoutProgressBar;
    private CircularView circularView;
    Runnable notification;
    private int mediaFileLengthInMilliseconds; // the voice file duration in milliseconds, from MediaPlayer.getDuration()
    private String outputFile;
    /**
     * Set to "voice_orb" only when the launch intent carries an orb_id, and switched to
     * "photo_orb" once a picture decodes; it is sent as the "type" form field.
     */
    private String type;
    /**
     * Copied from the toggle on each click; when true the post carries "private" = "1".
     */
    private boolean isToggleChecked = false;
    String msg = " ";
    private String orbId = "";
    private String[] colors;
    private AlertDialog dialog;
    private ImageView picView;
    private String TAG = EditVoiceOrbActivity.class.getSimpleName();
    File voiceFile;
    private MultiAutoCompleteTextView captionText;
    private FrameLayout caption_layout;
    String authorisationHeader = " ";
    private ArrayAdapter<String> adapter;
    private ImageButton ibNavigationAccept;
    private String slug;
    private String videoOrb;
    private ToggleButton timelinetoprivate;

     /*Capture Image*/
    private final int PICK_IMAGE = 1, CAMERA_CAPTURE = 2;
    /**
     * The gallery entry created just before the camera launches; onActivityResult decodes the
     * photo from here because the camera writes to this Uri.
     */
    private Uri cameraUri;
    /**
     * encodedImage stays null until a picture decodes; encodedVoice is filled by doPostOrb just
     * before sending.
     */
    private String encodedImage = null, encodedVoice;
    /**
     * Filesystem path of the recording, used both as the MediaPlayer data source and as the file
     * read for upload.
     */
    private String voiceFilename;
    String captionString;
    private String filename;

    /**
     * Rebuilt by startTimer on every play and cancelled by stopPlay.
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_voice_orb);

        colors = getResources().getStringArray(R.array.colors);
        mProgressBar = (ProgressBar) findViewById(R.id.circle_progress_bar);
        mProgressBarBackground = (ProgressBar) findViewById(R.id.circle_progress_bar_background);
        circularView = (CircularView) findViewById(R.id.circular_view);

        circularView.setFirstWidth(getResources().getDimension(R.dimen.third))
                .setFirstColor(getResources().getColor(R.color.followyellow))
                .setBackgroundColor(getResources().getColor(R.color.app_white));

        // Read once here for the Retrofit client; the Volley request reads the session id again
        // when it builds its headers.
        authorisationHeader = SessionManager.getSessionID(getApplicationContext());

        mApiManager = new RestApiManager();

        /*Capture Image*/
        captureImageInitialization();

        // The followers are stored as one comma-separated preference. An empty preference splits
        // into a single empty string, so the adapter then holds one blank entry.
        String[] followers = SessionManager.getSharedPreference(getApplicationContext(), SessionManager.FOLLOWERSLIST, "").split(",");

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, followers);

        caption_layout = (FrameLayout)findViewById(R.id.caption_layout);

        timelinetoprivate = (ToggleButton) findViewById(R.id.timelinetoprivate);
        // The flag is updated on each click rather than read from the toggle at post time, so the
        // two stay in step only through this listener.
        timelinetoprivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (timelinetoprivate.isChecked()) {
                    isToggleChecked = true;

                } else {
                    isToggleChecked = false;
                }
            }
        });


        captionText = (MultiAutoCompleteTextView)findViewById(R.id.captionTextview);
        captionText.setAdapter(adapter);
        // Suggestions appear once two characters of an @-token have been typed.
        captionText.setThreshold(2);
        captionText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {

            // Walks back from the cursor to the nearest '@'. For "hi @jo" with the cursor at 6, it
            // stops at index 4 because the char at 3 is '@', so the token is "jo". With no '@'
            // before the cursor it returns the cursor, giving an empty token and no suggestions.
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                // Scan backward looking for matching '@' in front of word
                int i = cursor;
                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }

                // Check if token really started with '@', and use current
                // position if not
                if (i < 1 || text.charAt(i - 1) != '@') {
                    i = cursor;
                }
                return i;
            }

            // Returns the index of the first space at or after the cursor, or the text length when
            // none follows; for "@jo here" from cursor 1 that is 3.
            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                // Scan forward looking for ' ' at end of word
                int i = cursor;
                int len = text.length();
                while (i < len) {
                    if (text.charAt(i) == ' ') {
                        return i;
                    } else {
                        i++;
                    }
                }

                // No space found, the token runs to the end of the text
                return  i;
            }

            // Turns a picked follower name into the name followed by one space, so typing
            // continues outside the token; for Spanned input the spans are copied onto the new
            // SpannableString at the same offsets.
            @Override
            public CharSequence terminateToken(CharSequence text) {

                // Scan backward looking for last non-space character
                int i = text.length();
                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }

                // Use that index unless no ' ' was entered
                if (i > 0 && text.charAt(i - 1) == ' ') {
                    return text;
                } else {
                    // Preserve original spans and their order
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0,
                                text.length(), Object.class, sp, 0);
                        return sp;
                    } else {
                        return text + " ";
                    }
                }
            }

        });

        picView = (ImageView)findViewById(R.id.image);
        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog was built by captureImageInitialization earlier in onCreate, which
                // must run before this listener can fire.
                dialog.show();
            }
        });

        layoutProgressBar = (RelativeLayout)findViewById(R.id.layoutProgressBar);
        layoutProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The caption area becomes visible on the first tap; each tap then toggles between
                // stopping and starting playback.
                caption_layout.setVisibility(View.VISIBLE);
                if (isPlaying) {
                    stopPlay();
                } else {
                    play(v);
                }
            }
        });

        ImageButton btnContentRemove =  (ImageButton) findViewById(R.id.ib_cancel);
        btnContentRemove.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {

            /*Stop voice*/
                stopPlay();
            /*Return to VoiceOrb Activity*/
                Intent i = new Intent(getApplicationContext(), VoiceOrbActivity.class);
                // The orb id is read again from the launch intent so VoiceOrbActivity reopens on
                // the same orb.
                orbId = getIntent().getStringExtra("orb_id");
                i.putExtra("orb_id", orbId);
                startActivity(i);
                finish();

            }
        });

        ibNavigationAccept = (ImageButton)findViewById(R.id.ib_navigation_accept);
        ibNavigationAccept.setImageResource(R.mipmap.navigation_accept);
        // Without an orb_id extra, type stays null until a photo is attached.
        if (getIntent().getStringExtra("orb_id") != null) {
            orbId = getIntent().getStringExtra("orb_id");
            if (orbId != null) {
                type = "voice_orb";
            }
        }

        voiceFilename = getIntent().getStringExtra("voice");

        // A picture shared from another app (ShareVoiceOrbActivity) becomes the orb's photo, as a
        // gallery pick does.
        if (getIntent().getData() != null) {
            // Routing the launch intent through onActivityResult reuses the gallery branch, which
            // takes the image Uri from getData().
            onActivityResult(PICK_IMAGE, RESULT_OK, getIntent());
        }

        ibNavigationAccept.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                doPostOrb();

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera or picker, leave the image and
        // type unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE) {

                // The camera wrote the photo to cameraUri; its result intent may carry no data.
                Bitmap myImage = null;
                // decodeUri throws FileNotFoundException when the Uri cannot be opened; the trace
                // is printed and myImage stays null.
                try {
                    myImage = decodeUri(cameraUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // An image that cannot be opened or decoded leaves the orb without a photo.
                if (myImage != null) {
                    doEncodeImage(myImage);
                    type = "photo_orb";
                    picView.setImageBitmap(myImage);
                }
            }
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE) {

                //get the Uri for the picked image
                Uri picUri = data.getData();

                Bitmap myImage = null;
                try {
                    myImage = decodeUri(picUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (myImage != null) {
                    doEncodeImage(myImage);
                    type = "photo_orb";
                    picView.setImageBitmap(myImage);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and stores it Base64-encoded in encodedImage;
     * Base64.DEFAULT inserts line breaks in the output. Only the upload params read this field.
     */
    private void doEncodeImage(Bitmap myImage) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        myImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

    }

    //decode the file to decrease the scale size
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds the first decode returns no bitmap and only fills outWidth and
        // outHeight. The stream is opened again for the real decode because this pass consumes it.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);

        //The new size we want to scale
        final int REQUIRED_SIZE = 512;

        //Find the correct scale value. It should be the power of 2
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Halves the size while both halves stay at least 512. A 3000x2000 image halves once to
        // 1500x1000, scale 2; the next half would make the height 500, so the loop stops. An image
        // under 1024 on either side decodes at scale 1.
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize 2 decodes every second pixel in each direction, so the bitmap is roughly
        // width/scale by height/scale.
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
    }

    private void captureImageInitialization() {
        final String [] items			= new String [] {"Take from camera", "Select from gallery"};
        // Dialog row 0 is the camera and row 1 is the gallery; onClick below branches on that
        // position.
        ArrayAdapter<String> adapter	= new ArrayAdapter<String> (this, android.R.layout.select_dialog_item,items);
        AlertDialog.Builder builder		= new AlertDialog.Builder(this);

        builder.setTitle("Select Image");
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int item ) { //pick from camera
                if (item == 0) {
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

                    // The camera takes its output as a Uri: a new image in the gallery.
                    cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                    // "output" is the value of MediaStore.EXTRA_OUTPUT, so the camera saves the
                    // full photo to cameraUri.
                    intent.putExtra("output", cameraUri);
                    intent.putExtra("return-data", true);

                    startActivityForResult(intent, CAMERA_CAPTURE);
                } else { //pick from file

                    Intent intent = new Intent();

                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    // The chooser lets the user pick which app supplies the image; its result
                    // arrives with request code PICK_IMAGE.
                    startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_IMAGE);
                }
            }
        } );

        dialog = builder.create();

    }

    /**
     * Runs when the accept button is tapped: it prepares caption and voice, then sends only if the
     * network is up.
     */
    private void doPostOrb() {

        // Reset errors.
        captionText.setError(null);

        // Read the caption text.
        captionString = captionText.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid captionString.
        if (TextUtils.isEmpty(captionString)) {
            captionText.setError(null);
            // An empty caption is sent as a single space rather than blocking the post.
            captionString = " ";
            cancel = false;
        }

        try {
            voiceFile = new File(voiceFilename);
            // The whole recording is read into memory and Base64-encoded. On IOException the trace
            // is printed and encodedVoice keeps its previous value, null on a first attempt, while
            // the post still proceeds.
            encodedVoice = Base64.encodeToString(FileUtils.readFileToByteArray(voiceFile), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (cancel) {
            // There was an error; don't attempt to post data and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else if(CommonUtils.isNetworkAvailable(
                getApplicationContext())){
            // Voice, image and caption go in as parameters, and the request's params closure
            // captures these values.
            doSendPostToServer(encodedVoice, encodedImage, captionString);

        } else {
            // When offline nothing is sent; the toast is the only feedback and the user can tap
            // accept again.
            Toast.makeText(getApplicationContext(), "Network Unavailable!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Posts the same form fields through the Retrofit client built with authorisationHeader,
     * reading captionString, encodedVoice and encodedImage from the fields rather than from
     * parameters.
     */
    private void doSendPostToServerWithRetrofit() {
        /*Show Progress*/
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Creating your Orb");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.show();
        try {
            //posting param

            final Map<String, String> params = new HashMap<String, String>();
            params.put("source", "Android");
            params.put("text", captionString);
            params.put("voice_orb", encodedVoice);
            if (isToggleChecked) {
                params.put("private", "1");
            }
            if (type == "photo_orb") {
                params.put("photo_orb", encodedImage);
            }
            params.put("type", type);

            final OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);

            //posting request to server
            orbiApi.postNewOrb(params, new Callback<String>() {

                @Override
                public void success(String s, Response response) {
                    Log.d(TAG, "SUCCES POSTING  >> " + s);

                    try {
                        JSONObject object = new JSONObject(s);
                        String status = object.getString("status");
                        JSONObject data = object.getJSONObject("data");
                        // slug and video_orb are read before the status check, so a reply without
                        // a data object throws JSONException, which is only logged here.
                        slug = data.getString("slug");
                        videoOrb = data.getString("video_orb");
                        //if posting was successful
                        if (status.equals("success")) {
                            Toast.makeText(getApplicationContext(), "Orb Post Successful!", Toast.LENGTH_LONG).show();

                            //go to the share page
                            Intent i = new Intent(getApplicationContext(), ShareOrbActivity.class);
                            // The share screen receives the slug under "voice_url" and the
                            // video_orb value under "video_url".
                            i.putExtra("voice_url", slug);
                            i.putExtra("video_url", videoOrb);
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                            finish();
                        } else {
                            //Display error message if orb fail to post
                            String msg = object.getString("message");

                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                            pDialog.dismiss();
                        }
                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, "ERROR NOTIFY" + error.getMessage());
                    Toast.makeText(
                            getApplicationContext(),
                            "Something went wrong while posting", Toast.LENGTH_LONG)
                            .show();
                    pDialog.dismiss();

                }
            });

        } catch (Exception ex) {
            msg = "Error :" + ex.getMessage();
            Log.e(TAG, "ERROR EXCEPTION" + msg);
        }

    }

    /*
        * Posting Voice Orb
    */
    private void doSendPostToServer(final String encodedVoice, final String encodedImage, final String caption) {

        //show Progress
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Creating your Orb");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.show();

        // Volley delivers onResponse and onErrorResponse on the main thread, so they can show
        // toasts and start activities directly.
        StringRequest strReq = new StringRequest(Request.Method.POST, "https://api.voiceposts.example/orb/new", new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    //Get status response from server
                    JSONObject jsonObject = new JSONObject(response);
                    // The status key and the success value come from CommonUtils constants, unlike
                    // the literal keys used for data below.
                    String status = jsonObject.getString(CommonUtils.STATUS_RESPONSE);
                    JSONObject data = jsonObject.getJSONObject("data");
                    slug = data.getString("slug");
                    videoOrb = data.getString("video_orb");

                    //if posting was successful

                    if (status.equals(CommonUtils.SUCCESS_RESPONSE)) {
                        Toast.makeText(getApplicationContext(), "Orb Post Successful!", Toast.LENGTH_LONG).show();


                        //go to the share page

                        Intent i = new Intent(getApplicationContext(), ShareOrbActivity.class);
                        i.putExtra("voice_url", slug);
                        i.putExtra("video_url", videoOrb);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        finish();

                    } else {
                        // On a non-success status the server's message is shown and the user is
                        // sent to HomeScreenActivity instead of staying on this screen.
                        pDialog.dismiss();
                        msg = jsonObject.getString("message");
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                        startActivity(new Intent(EditVoiceOrbActivity.this, HomeScreenActivity.class));
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        finish();
                    }
                } catch (JSONException e) {

                    e.printStackTrace();

                }

            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures, timeouts and HTTP error codes land here; the screen stays open
                // so the user can try again.
                pDialog.dismiss();

                if (getApplicationContext() != null) {
                    Toast.makeText(getApplicationContext(), "Something went wrong while posting", Toast.LENGTH_LONG).show();
                }
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();
                // The session id is sent as the cookie header, read from SessionManager when
                // Volley builds the request.
                headers.put("cookie", SessionManager.getSessionID(getApplicationContext()));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as the POST body. The photo is added only for a
                // photo orb, and "private" only when the toggle was on.
                Map<String, String> params = new HashMap<String, String>();
                params.put("source", "Android");
                params.put("type", type);
                params.put("text", caption);
                params.put("voice_orb", encodedVoice);
                if (isToggleChecked) {
                    params.put("private", "1");
                }
                if (type == "photo_orb") {
                    params.put("photo_orb", encodedImage);
                }

                return params;
            }
        };

        int socketTimeout = 10000;//10 seconds
        // With a maximum retry count of -1, DefaultRetryPolicy allows no retry, so a request that
        // gets no reply within 10 seconds goes straight to onErrorResponse.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(strReq, CommonUtils.POST_ORB_NETWORK_TAG);
    }

    /*
    *   Play Voice
    */
    public void play(View view) {
        try {
            // A short start sound plays on its own throwaway player before the recording starts.
            MediaPlayer.create(this, R.raw.play1).start();

            // Each play builds and synchronously prepares a fresh player on voiceFilename, because
            // stopPlay releases the previous one.
            myPlayer = new MediaPlayer();
            myPlayer.setDataSource(voiceFilename);
            myPlayer.prepare();
            myPlayer.setOnBufferingUpdateListener(this);
            myPlayer.setOnCompletionListener(this);
            isPlaying = true;

            // Read after prepare(), since the duration is known only once the player is prepared;
            // startTimer sizes both the bar and the timer from it.
            mediaFileLengthInMilliseconds = myPlayer.getDuration(); // get the voice file's total duration

            // A freshly prepared player is not yet playing, so this starts the audio and the
            // progress timer together.
            if (!myPlayer.isPlaying()) {
                myPlayer.start();
                startTimer(view);
            } else {
                myPlayer.pause();
            }

        } catch (Exception e) {
            // Any failure to open or prepare the file only prints the trace, and no progress timer
            // starts.
            e.printStackTrace();
        }
    }

    public void stopPlay() {
        try {
            // Does nothing when no player exists, so cancel and back can call it whether or not
            // audio is playing.
            if (myPlayer != null) {
                myPlayer.stop();
                myPlayer.release();
                // Clearing the reference after release lets this null check catch a later call,
                // and play creates a new player next time.
                myPlayer = null;
                circularView.setAnimation(null);
                // Stops the progress timer so the bar freezes where playback stopped.
                countDownTimer.cancel();
                isPlaying = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startTimer(View v) {

        // The bar's maximum is 100 ms short of the duration. For a 5000 ms file the max is 4900,
        // so the bar fills about 100 ms before the timer ends.
        mProgressBar.setMax(mediaFileLengthInMilliseconds-100);

        // Ticks every 10 ms across the file's length, so the bar advances at roughly the playback
        // rate without polling the player.
        countDownTimer = new CountDownTimer(mediaFileLengthInMilliseconds, 10) {
            public void onTick(long leftTimeInMilliseconds) {
                // Elapsed time is the duration minus the time left; with 3200 ms left of 5000,
                // progress is 1800.
                int currentVal = mediaFileLengthInMilliseconds - ((int) leftTimeInMilliseconds);
                mProgressBar.setProgress(currentVal);
            }

            public void onFinish() {
            }
        }.start();
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        // Plays an end sound and clears isPlaying, so the next tap on the progress area calls play
        // again.
        MediaPlayer.create(this, R.raw.play2).start();
        isPlaying = false;
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The buffering percentage, 0 to 100, is shown as the bar's secondary progress.
        mProgressBar.setSecondaryProgress(percent);
    }

    /*
    * Action on backpressed device
    */
    @Override
    public void onBackPressed() {
        // Playback stops before leaving so the recording does not keep sounding after this screen
        // closes.
        stopPlay();
        Intent i = new Intent(this,VoiceOrbActivity.class);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        // Passes the same orb id back so VoiceOrbActivity reopens on the orb being edited.
        i.putExtra("orb_id", orbId);
        startActivity(i);
        handler.removeCallbacks(notification, 0);
        finish();
    }

}
