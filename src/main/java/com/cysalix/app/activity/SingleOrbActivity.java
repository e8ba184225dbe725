/*
 * Shows one orb and its responses in a pull-to-refresh list. On create and on every swipe, the
 * activity checks the network and, if it is up, asks OrbiApi for the orb named by the "orbId"
 * extra, sending the stored session ID as the header. The success callback passes the JSON string
 * to parsJSON, which rebuilds timelineItems in place and then swaps the progress panel for the
 * list. Up goes through NavUtils, and Back brings the home screen to the front.
 */
package com.cysalix.app.activity;

import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.adapter.TimelineListAdapter;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.Timeline;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SingleOrbActivity extends ActionBarActivity{
	
	private TimelineListAdapter listAdapter;
	private ListView listView;
	private RestApiManager mApiManager;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * This list is handed to TimelineListAdapter in onCreate, so parsJSON fills it in place and
	 * calls notifyDataSetChanged instead of building a new list.
	 */
	private List<Timeline.Builder> timelineItems = new ArrayList<Timeline.Builder>();
	/**
	 * The single-space default is replaced in onCreate by the session ID, before the first request
	 * is sent.
	 */
	String authorisationHeader = " ";
	private View progressPanel;
	String orbId;
    private String TAG = SingleOrbActivity.class.getSimpleName();


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_orb);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// create ColorDrawable and assign to actionbar
		ColorDrawable cd = new ColorDrawable(Color.parseColor("#03A9F4"));
		actionBar.setBackgroundDrawable(cd);


		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		listAdapter = new TimelineListAdapter(this, timelineItems);
		authorisationHeader = SessionManager.getSessionID(getApplicationContext());
        // A missing extra leaves orbId null, and that null goes as is to getSingleOrbs.
        orbId = getIntent().getStringExtra("orbId");
		progressPanel=findViewById(R.id.progresspanel);
		listView=(ListView)findViewById(R.id.singleOrbs);
        listView.setAdapter(listAdapter);

		mSwipeRefreshLayout.setColorScheme(R.color.app_blue, R.color.Green, R.color.Orange,R.color.ourlightred);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				checkConnectivity();
			}
		});

		mApiManager= new RestApiManager();
		// The first load runs here; later loads come only from the swipe listener.
		checkConnectivity();


    }

	private void checkConnectivity() {
		if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), "Can't refresh Feed! Sorry there is no internet connection", Toast.LENGTH_SHORT).show();
			mSwipeRefreshLayout.setRefreshing(false);
		} else {
			manageOrb(authorisationHeader);
			// This runs right after the request is issued, not when the answer arrives, so the
			// success callback and parsJSON clear the spinner again.
			mSwipeRefreshLayout.setRefreshing(false);
		}


	}

	private void manageOrb(String authorisationHeader)

	{

		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.getSingleOrbs(orbId,new retrofit.Callback<String>()
	 {

			public void success(String s, Response response) {
				parsJSON(s);
				// The progress panel is hidden only on success, so a first load that fails leaves
				// it showing over a hidden list.
				progressPanel.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				mSwipeRefreshLayout.setRefreshing(false);
     		}

			@Override
            public void failure(RetrofitError error) {
                // A failure is only logged; the list keeps whatever the last successful parse put
                // in it.
                Log.e(TAG, "ERROR NOTIFY" + error.getMessage());
				 mSwipeRefreshLayout.setRefreshing(false);

             }

		});

	}

	/**
	 * Parsing empties the list first, so a JSONException in the main orb (a missing key makes
	 * getString and getInt throw) leaves the screen empty. If a response fails, the loop stops and
	 * the main orb is never appended.
	 */
	private void parsJSON(String json) {

		/** Clear the list & refresh feeds **/
		timelineItems.clear();
		listAdapter.notifyDataSetChanged();

		try {
			JSONObject obj = new JSONObject(json);
			JSONObject singleOrbObject = obj.getJSONObject("data");
            JSONArray singleOrbResponse = singleOrbObject.getJSONArray("responses");

			String voice;
			// isNull is true both for a missing key and for JSON null, so either case gives a null
			// voice without throwing.
			voice=singleOrbObject.isNull("voice_orb")?null:singleOrbObject.getString("voice_orb");

			// The main orb's builder gets the raw voice_orb value. Response builders below get a
			// URL built from the response id.
			Timeline.Builder item = new Timeline.Builder(voice,1000);
            item.setVoice(voice);
		item.setStatus(singleOrbObject.getString("text"));
		item.setType(singleOrbObject.getString("type"));
		item.setOrbType(singleOrbObject.getString("orb_type"));
		item.setTimeStamp(singleOrbObject.getString("timestamp"));
		item.setId(singleOrbObject.getString("_id"));
		item.setShareOrbId(singleOrbObject.getString("slug"));
		item.setFavCount(singleOrbObject.getInt("fav_count"));
        item.setReorbCount(singleOrbObject.getInt("reorb_count"));
		String image;
		image = singleOrbObject.isNull("photo_orb") ? null : singleOrbObject.getString("photo_orb");
		item.setImage(image);
		JSONObject authorObject = singleOrbObject.getJSONObject("author");
		item.setName(authorObject.getString("username"));
		item.setProfilePic(authorObject.getString("profile_image_normal"));
        item.setProfileBanner(authorObject.getString("profile_cover"));
		item.setFollowing_(authorObject.getString("following"));
            // Only ask_orb items skip "duration". Every other type must carry an int duration, or
            // the whole parse fails.
            if (!item.type.equals("ask_orb")) {
                item.setDuration(singleOrbObject.getInt("duration"));

            } else {
                item.setStatus(singleOrbObject.getString("text"));
                item.setProfilePic(authorObject.getString("profile_image_normal"));

            }

            // The reply check uses type and the reorb check uses orbType, and they are exclusive:
            // a reply_orb never reads reorbed_orb_author, even if its orb_type is reorb.
            if (item.type.equals("reply_orb")) {
                JSONObject receiverAuthorObject = singleOrbObject.getJSONObject("replied_orb_author");
                item.setReply_receiver_name(receiverAuthorObject.getString("username"));
                voice = singleOrbObject.getString("voice_orb");

            } else if(item.orbType.equals("reorb")) {
                JSONObject receiverAuthorObject = singleOrbObject.getJSONObject("reorbed_orb_author");
                item.setReorbprofilePic((receiverAuthorObject.getString("profile_image_normal")));

			}
		if (authorObject.getString("following").equals("yes"))
        	{item.setFollowing(true);}
        else {item.setFollowing(false);}

        // A faved value other than 0 or 1 skips both setters and leaves the builder's default. For
        // example, 2 leaves it unset.
        int faved = singleOrbObject.isNull("faved") ? 0 : (singleOrbObject.getInt("faved"));
        if (faved == 1) {
            item.setFaved(true);
        } else if (faved == 0) {
            item.setFaved(false);
        }


        int reorbed = singleOrbObject.isNull("reorbed") ? 0 : (singleOrbObject.getInt("reorbed"));
        if (reorbed == 1) {
            item.setReorbed(true);
        } else if (reorbed == 0) {
            item.setReorbed(false);
        }


            item.setUrl(singleOrbObject.isNull("url") ? null : singleOrbObject.getString("url"));
        item.build();
        // With no responses, the main orb is the only row. Otherwise it is appended after the
        // loop, so it ends up last.
        if(singleOrbResponse.length()==0)// if response array  empty
		timelineItems.add(item);

            if (singleOrbResponse.length() != 0) { // response array is not empty

                // This inner try catches errors in the responses only. Rows added before a bad
                // response stay in the list, but the main orb is lost.
                try {


                    // Rows keep the array order. Two responses give the list [response 0, response
                    // 1, main orb].
                    for (int i = 0; i < singleOrbResponse.length(); i++) {
                        singleOrbObject = (JSONObject) singleOrbResponse.get(i);
						String responseVoiceUrl;
						// The constructor gets this derived URL only when voice_orb is present;
						// otherwise it gets null.
						responseVoiceUrl = singleOrbObject.isNull("voice_orb") ? null : "http://api.sample-host.example/" + singleOrbObject.getString("_id");

						Timeline.Builder responseitem =
								new Timeline.Builder(responseVoiceUrl, 1000);
                        responseitem.setId(singleOrbObject.getString("_id"));
                        responseitem.setShareOrbId(singleOrbObject.getString("slug"));

                        responseitem.setFavCount(singleOrbObject.getInt("fav_count"));
                        responseitem.setReorbCount(singleOrbObject.getInt("reorb_count"));
                        String timeStamp = singleOrbObject.getString("timestamp");
                        JSONObject replyAuthorObject = (JSONObject) singleOrbObject.get("author");
                        responseitem.setName(replyAuthorObject.getString("username"));
                        String replyprofilePicUrl = replyAuthorObject.getString("profile_image_normal");
                        if (replyAuthorObject.getString("following").equals("yes"))
                        {responseitem.setFollowing(true);}
                        else {responseitem.setFollowing(false);}

                        String responseImage;
                        responseImage = singleOrbObject.isNull("photo_orb") ? null : singleOrbObject.getString("photo_orb");
                        String responseVoice;
                        // setVoice gets the raw voice_orb value, unlike the URL passed to the
                        // constructor above.
                        responseVoice = singleOrbObject.isNull("voice_orb") ? null : singleOrbObject.getString("voice_orb");

                        responseitem.setVoice(responseVoice);
                        responseitem.setImage(responseImage);
                        responseitem.setStatus(singleOrbObject.getString("text"));
                        responseitem.setType(singleOrbObject.getString("type"));
                        responseitem.setOrbType(singleOrbObject.getString("orb_type"));
                        if (responseitem.type.equals("reply_orb")) {
                            JSONObject receiverAuthorObject = singleOrbObject.getJSONObject("replied_orb_author");
                            responseitem.setReply_receiver_name(receiverAuthorObject.getString("username"));
                            voice = singleOrbObject.getString("voice_orb");

                        } else if (responseitem.orbType.equals("reorb")) {
                            JSONObject receiverAuthorObject = singleOrbObject.getJSONObject("reorbed_orb_author");
                            responseitem.setReorbprofilePic((receiverAuthorObject.getString("profile_image_normal")));

                        }

                        responseitem.setProfilePic(replyprofilePicUrl);
                        responseitem.setTimeStamp(timeStamp);


                    // This uses the same 0/1 rule as for the main orb: missing or null counts as
                    // 0, and any other number leaves the flag unset.
                    int faved_ = singleOrbObject.isNull("faved") ? 0 : (singleOrbObject.getInt("faved"));
                    if (faved_ == 1) {
                        responseitem.setFaved(true);
                    } else if (faved_ == 0) {
                        responseitem.setFaved(false);
                    }

                    int reorbed_ = singleOrbObject.isNull("reorbed") ? 0 : (singleOrbObject.getInt("reorbed"));
                    if (reorbed_ == 1) {
                        responseitem.setReorbed(true);
                    } else if (reorbed_ == 0) {
                        responseitem.setReorbed(false);
                    }
                    responseitem.setUrl(singleOrbObject.isNull("url") ? null : singleOrbObject.getString("url"));
                        responseitem.build();

// adding item to timeline list
					timelineItems.add(responseitem);
					} timelineItems.add(item);

                    // This notifies after a full loop; the outer notify below also covers the
                    // no-response case and a loop cut short.
                    listAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            listAdapter.notifyDataSetChanged();

		} catch (JSONException e) {
			// The list was cleared at the start, so after this catch it holds whatever was added
			// before the failing key.
			e.printStackTrace();
		}
		// This clears the spinner again, since parsJSON is reached only from the success callback.
		mSwipeRefreshLayout.setRefreshing(false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_single_orb, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.

			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// This is true when the activity runs outside the app's own task, for example when
			// another app started it. In that case the parent stack is rebuilt, not navigated
			// into.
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
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed() {
		// Neither super nor finish is called here, so this activity stays in the back stack while
		// the existing home screen is brought forward.
		Intent intent = new Intent(this, HomeScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	}
