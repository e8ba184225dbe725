/*
 * Runs a walkthrough of the home screen using a ShowcaseView kept in static fields. setUp creates
 * and shows the first card, then attaches a next-button listener once the toolbar has its search
 * item. Each press advances stage and moves the highlight, title and text to another view; a press
 * past the last card hides the view and resets stage to 0. show and hide act only after setUp has
 * created the view, and stage keeps its value between them.
 */
package com.cysalix.app.utils;

import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;

import com.cysalix.app.R;
import com.cysalix.app.activity.HomeScreenActivity;
import co.hashtap.showcaseview.ShowcaseView;
import co.hashtap.showcaseview.targets.Target;
import co.hashtap.showcaseview.targets.ViewTarget;

/**
 * Tour Guide Util Class :
 * This Class is used to show Walkthough for different Screens
 */
@SuppressWarnings("FieldCanBeLocal")
public class TourGuide {


    /**
     * All state is static, so one tour exists per process, and calling setUp again replaces the
     * view and restarts at stage 0.
     */
    public static class MainActivity {
        private static HomeScreenActivity homeActivity;
        private static ShowcaseView showcaseView;
        /**
         * Counts next presses: 0 is the opening card shown by setUp, and 1 to 5 are the cards in
         * the switch.
         */
        private static int stage;

        private static Resources resources;

        /**
         * Used only to tell whether the toolbar has built its search item yet.
         */
        private static MenuItem searchItem;


        /**
         * Shows the opening card at once, but the next button only advances the tour after the
         * hook below has found the search item.
         */
        public static void setUp(final HomeScreenActivity
                                         mainActivity, final MyToolbar toolbar) {
            homeActivity = mainActivity;
            resources = mainActivity.getResources();

            showcaseView = CommonUtils.getNewShowcaseView(mainActivity, R.string.orbi_header,
                    R.string.What_is_Orbi_text, null, null);

            showcaseView.show();
            stage = 0;


            // Retries until the toolbar has its search item, then wires the "next" handler.
            final Runnable hook = new Runnable() {
                @Override
                public void run() {
                    searchItem = toolbar.getSearchItem();
                    if (searchItem == null) {
                        // post queues this same Runnable on the toolbar's message queue, so it
                        // retries on every pass, with no limit, until the search item exists.
                        toolbar.post(this);
                    } else {
                        showcaseView.setNextButtonClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Target target = null;
                                Integer titleId = null, contentId = null;
                                boolean highlightTarget = true;
                                // Because of the pre-increment, the first press moves stage from 0
                                // to 1 and shows the create-orb card on btnVoiceOrb; the sixth
                                // press makes it 6, which falls through to default.
                                switch (++stage) {
                                    case 0:
                                        target = new ViewTarget(R.id.btnVoiceOrb, mainActivity);
                                        titleId = R.string.orbi_q;
                                        contentId = R.string.What_is_Orbi_text;
                                        highlightTarget = false;
                                        break;
                                    case 1:
                                        target = new ViewTarget(R.id.btnVoiceOrb, mainActivity);
                                        titleId = R.string.discover;
                                        contentId = R.string.create_orb_text;
                                        break;
                                    case 2:
                                        target = new ViewTarget(R.id.btnVoiceOrb, mainActivity);
                                        titleId = R.string.record_hint;
                                        contentId = R.string.record_hint;
                                        highlightTarget = false;
                                        break;
                                    case 3:
                                        target = new ViewTarget(R.id.action_search, mainActivity);
                                        titleId = R.string.search;
                                        contentId = R.string.search;
                                        break;


                                    case 4:
                                        target = new ViewTarget(R.id.micImage, mainActivity);
                                        titleId = R.string.record_hint;
                                        contentId = R.string.reaction_msg;
                                        break;
                                    case 5:
                                        target = new ViewTarget(R.id.profile_pic_display, mainActivity);
                                        titleId = R.string.prompt_username;
                                        contentId = R.string.gender;
                                        break;

                                    // Past the last card the tour closes and stage returns to 0,
                                    // so after a re-show the next press starts again at card 1.
                                    default:
                                        stage = 0;
                                        showcaseView.hide();
                                        return;
                                }

                                // This is true unless a case sets highlightTarget to false.
                                showcaseView.setHighlightTarget(highlightTarget);

                                // A null id leaves the current title, text or target in place.
                                if (titleId != null) {
                                    showcaseView.setContentTitle(resources.getString(titleId));
                                }
                                if (contentId != null) {
                                    showcaseView.setContentText(resources.getString(contentId));
                                }
                                if (target != null) {
                                    showcaseView.setTarget(target);
                                }
                            }
                        });
                    }
                }
            };
            // The first attempt runs synchronously. Only a missing search item defers the hookup
            // to a post.
            hook.run();
        }

        /**
         * Does nothing before setUp or while the tour is already showing. Apart from calling
         * goNext at stage 1, it re-shows the view without changing stage.
         */
        public static void show() {
            if (showcaseView != null && !isShowing()) {
                if (stage == 1) {
                    showcaseView.goNext();
                }
                showcaseView.show();
            }
        }

        public static void hide() {
            if (showcaseView != null && isShowing()) {
                showcaseView.hide();
            }
        }

        public static ShowcaseView getShowcaseView() {
            return showcaseView;
        }

        public static boolean isShowing() {
            return showcaseView != null && showcaseView.isShowing();
        }
    }
}
