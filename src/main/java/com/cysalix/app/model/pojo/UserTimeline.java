/*
 * Holds one timeline entry as a mutable record: a user's profile data, ask and reply details, orb
 * fields, location, counters and playback state, all in public fields. The only constructor takes
 * the nested Builder, so an entry is made by chaining Builder setters, each storing one value and
 * returning the same Builder, and then calling build(), which hands the Builder to the constructor
 * to copy field by field. Download state, play state, progress and the attached ProgressBar are
 * volatile, so a value written by one thread is seen by another thread reading the same entry. The
 * two enums list the values those two state fields can take.
 */
package com.cysalix.app.model.pojo;

import android.widget.ProgressBar;

/**
 * Fields are public and can be changed after construction; nothing here keeps counts, flags and
 * states consistent with one another.
 */
public class UserTimeline {
    /**
     * user
     */


    public String banner;


    public boolean follower;


    public int followersCount;


    public boolean following;


    public int followingCount;


    public String name;


    public int notifications;


    public int orbsCount;


    public String profilePic;
    /**
     * ask receive user
     */


    public float _long;


    public String ask_receiver_name;


    public String askId;


    public String askOrb;

    public boolean isFaved = false;
    public boolean isPlaying = false;
    /**
     * These initial values are always overwritten, because the only constructor assigns every
     * field from the Builder; the Builder's own initializers give the real defaults.
     */
    public volatile DownloadState downloadState = DownloadState.NOT_STARTED;
    public volatile PlayState playState = PlayState.NOT_STARTED;
    /**
     * Boxed Integer rather than int, so it can hold null if the Builder was given null; a reader
     * unboxing it would then throw NullPointerException.
     */
    public Integer fileSize = 0;
    public Integer duration = 0;

    public int favCount;


    public String following_;


    public String fullname;


    public String id;


    public String image;


    public String slug;


    public boolean isReorbed;


    public float lat;


    public String username;
    /**
     * orb
     */


    public String orbId;


    public String orbType;


    public String profileBanner;


    /**
     * Volatile makes a progress write on one thread visible to a reader on another, but a
     * read-modify-write such as progress++ is still not atomic.
     */
    public volatile int progress;

    /**
     * Holds a view reference inside the model, so the entry keeps that ProgressBar reachable for
     * as long as the entry itself is reachable. Transient, so Gson leaves the view out when a User
     * holding this entry is sent (OrbiApi.signUp).
     */
    public transient volatile ProgressBar progressBar;


    public int reorbCount;


    public String reorbprofilePic;
    /**
     * Reply
     */


    public String reply_receiver_name;


    public String replyId;


    public String replyText;


    public String replyType;
    /**
     * orb
     */


    public String share_orb_id;


    public String status;


    public String timeStamp;


    public String type;


    public String url;


    public String voice;


    public String voiceOrbUrl;

    /**
     * Copies each Builder field into the new entry; a null builder throws NullPointerException on
     * the first read. Primitives are copied by value and references are shared, so later setter
     * calls on the same Builder don't change this entry, but both refer to the same ProgressBar
     * object.
     */
    public UserTimeline(Builder builder) {
        this.banner = builder.banner;
        this.follower = builder.follower;
        this.followersCount = builder.followersCount;
        this.following = builder.following;
        this.followingCount = builder.followingCount;
        this.name = builder.name;
        this.notifications = builder.notifications;
        this.orbsCount = builder.orbsCount;
        this.profilePic = builder.profilePic;
        this._long = builder._long;
        this.ask_receiver_name = builder.ask_receiver_name;
        this.askId = builder.askId;
        this.askOrb = builder.askOrb;
        // Copies the Builder's state as is, so a Builder that never called setDownloadState yields
        // NOT_STARTED, and one given null yields null here.
        this.downloadState =  builder.downloadState;
        this.duration = builder.duration;
        this.favCount = builder.favCount;
        this.fileSize = builder.fileSize;
        this.following = builder.following;
        this.following_ = builder.following_;
        this.fullname = builder.fullname;
        this.id = builder.id;
        this.image = builder.image;
        this.slug = builder.slug;
        this.isFaved = builder.isFaved;
        this.isPlaying = builder.isPlaying;
        this.isReorbed = builder.isReorbed;
        this.lat = builder.lat;
        this.username = builder.username;
        this.orbId = builder.orbId;
        this.orbType = builder.orbType;
        this.playState = builder.playState;
        this.profileBanner= builder.profileBanner;
        this.profilePic= builder.profilePic;
        this.progress= builder.progress;
        this.progressBar= builder.progressBar;
        this.reorbCount= builder.reorbCount;
        this.reorbprofilePic= builder.reorbprofilePic;
        this.reply_receiver_name= builder.reply_receiver_name;
        this.replyId= builder.replyId;
        this.replyText= builder.replyText;
        this.replyType= builder.replyType;
        this.share_orb_id=builder.share_orb_id;
        this.status= builder.status;
        this.timeStamp=builder.timeStamp;
        this.type= builder.type;
        this.url= builder.url;
        this.voice= builder.voice;
        this.voiceOrbUrl= builder.voiceOrbUrl;
    }


    /**
     * Values for downloadState; nothing in this class checks the order in which they are assigned.
     */
    public enum DownloadState {     NOT_STARTED, QUEUED, PLAYING, COMPLETE }

    /**
     * Values for playState; the spelling STOPED is the constant's name and any code or saved value
     * referring to it must match it exactly.
     */
    public enum PlayState {NOT_STARTED, QUEUED, PLAYING, STOPED }
    /**
     * Collects values before construction; setters can be called in any order and any number of
     * times, with the last call for a field winning. Fields never set keep Java defaults (null, 0,
     * false) or the initializers shown, and the public fields may also be assigned directly.
     */
    public static class Builder {
        public String banner;

        public boolean follower;


        public int followersCount;


        public boolean following;


        public int followingCount;


        public String name;


        public int notifications;


        public int orbsCount;


        public String profilePic;
        /**
         * ask receive user
         */


        public float _long;


        public String ask_receiver_name;


        public String askId;


        public String askOrb;

        public boolean isFaved = false;
        public boolean isPlaying = false;
        /**
         * Gives every built entry NOT_STARTED unless setDownloadState is called; playState below
         * works the same way.
         */
        public volatile DownloadState downloadState = DownloadState.NOT_STARTED;
        public volatile PlayState playState = PlayState.NOT_STARTED;
        /**
         * Starts both sizes at 0 rather than null, so an entry built without setFileSize or
         * setDuration reports 0.
         */
        public Integer fileSize = 0;
        public Integer duration = 0;

        public int favCount;


        public String following_;


        public String fullname;


        public String id;


        public String image;


        public String slug;


        public boolean isReorbed;


        public float lat;


        public String username;
        /**
         * orb
         */


        public String orbId;


        public String orbType;


        public String profileBanner;


        public volatile int progress;

        /**
         * Unlike the entry's field, this one is not transient, so the Builder itself keeps the
         * view reference for as long as the Builder is reachable.
         */
        public volatile ProgressBar progressBar;


        public int reorbCount;


        public String reorbprofilePic;
        /**
         * Reply
         */


        public String reply_receiver_name;


        public String replyId;


        public String replyText;


        public String replyType;
        /**
         * orb
         */


        public String share_orb_id;


        public String status;


        public String timeStamp;


        public String type;


        public String url;


        public String voice;


        public String voiceOrbUrl;

        public Builder setBanner(String banner) {
            this.banner = banner;
            return this;
        }

        public Builder setFollower(boolean follower) {
            this.follower = follower;
            return this;
        }

        public Builder setFollowersCount(int followersCount) {
            this.followersCount = followersCount;
            return this;
        }

        public Builder setFollowingCount(int followingCount) {
            this.followingCount = followingCount;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setNotifications(int notifications) {
            this.notifications = notifications;
            return this;
        }

        public Builder setOrbsCount(int orbsCount) {
            this.orbsCount = orbsCount;
            return this;
        }

        public Builder set_long(float _long) {
            this._long = _long;
            return this;
        }

        public Builder setAsk_receiver_name(String ask_receiver_name) {
            this.ask_receiver_name = ask_receiver_name;
            return this;
        }

        public Builder setAskId(String askId) {
            this.askId = askId;
            return this;
        }

        public Builder setAskOrb(String askOrb) {
            this.askOrb = askOrb;
            return this;
        }

        public Builder setDownloadState(DownloadState downloadState) {
            this.downloadState = downloadState;
            return this;
        }

        /**
         * Accepts null because the parameter is boxed; the value is stored unchanged and passed on
         * by build().
         */
        public Builder setDuration(Integer duration) {
            this.duration = duration;
            return this;
        }

        public Builder setFavCount(int favCount) {
            this.favCount = favCount;
            return this;
        }

        /**
         * Same as setDuration: a null argument reaches the entry's fileSize unchanged.
         */
        public Builder setFileSize(Integer fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setFollowing(boolean following) {
            this.following = following;
            return this;
        }

        public Builder setFollowing_(String following_) {
            this.following_ = following_;
            return this;
        }

        public Builder setFullname(String fullname) {
            this.fullname = fullname;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Writes its argument into slug, not share_orb_id; share_orb_id is filled only by
         * setShare_orb_id or direct assignment. For example setShareOrbId("a").build() gives slug
         * "a" and share_orb_id null.
         */
        public Builder setShareOrbId(String slug) {
            this.slug = slug;
            return this;
        }
        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        /**
         * Named without the is prefix, but it fills isFaved; setReorbed below likewise fills
         * isReorbed.
         */
        public Builder setFaved(boolean faved) {
            isFaved = faved;
            return this;
        }

        public Builder setIsPlaying(boolean isPlaying) {
            this.isPlaying = isPlaying;
            return this;
        }

        public Builder setReorbed(boolean reorbed) {
            isReorbed = reorbed;
            return this;
        }

        public Builder setLat(float lat) {
            this.lat = lat;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setOrbId(String orbId) {
            this.orbId = orbId;
            return this;
        }

        public Builder setOrbType(String orbType) {
            this.orbType = orbType;
            return this;
        }

        public Builder setPlayState(PlayState playState) {
            this.playState = playState;
            return this;
        }

        public Builder setProfileBanner(String profileBanner) {
            this.profileBanner = profileBanner;
            return this;
        }

        public Builder setProfilePic(String profilePic) {
            this.profilePic = profilePic;
            return this;
        }

        /**
         * Stores the number as given; no range such as 0 to 100 is enforced here.
         */
        public Builder setProgress(int progress) {
            this.progress = progress;
            return this;
        }

        /**
         * The same view object goes to every entry built afterwards from this Builder, so two
         * entries built in a row share one ProgressBar.
         */
        public Builder setProgressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
            return this;
        }

        public Builder setReorbCount(int reorbCount) {
            this.reorbCount = reorbCount;
            return this;
        }

        public Builder setReorbprofilePic(String reorbprofilePic) {
            this.reorbprofilePic = reorbprofilePic;
            return this;
        }

        public Builder setReply_receiver_name(String reply_receiver_name) {
            this.reply_receiver_name = reply_receiver_name;
            return this;
        }

        public Builder setReplyId(String replyId) {
            this.replyId = replyId;
            return this;
        }

        public Builder setReplyText(String replyText) {
            this.replyText = replyText;
            return this;
        }

        public Builder setReplyType(String replyType) {
            this.replyType = replyType;
            return this;
        }

        /**
         * Sets share_orb_id only; slug is set by setShareOrbId.
         */
        public Builder setShare_orb_id(String share_orb_id) {
            this.share_orb_id = share_orb_id;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setVoice(String voice) {
            this.voice = voice;
            return this;
        }

        public Builder setVoiceOrbUrl(String voiceOrbUrl) {
            this.voiceOrbUrl = voiceOrbUrl;
            return this;
        }

        /**
         * Each call makes a new, separate entry from the Builder's current values, so one Builder
         * can be reused; later setter calls affect only entries built after them.
         */
        public UserTimeline build() {
            return new UserTimeline(this);
        }
    }
}
