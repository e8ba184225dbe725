/*
 * Models one timeline entry, combining post data (ids, media URLs, reply and ask details, counts)
 * with profile fields and client-side playback and download state. A Timeline is made only by the
 * constructor that takes a Builder. The builder's build() returns the builder itself, and
 * builder() is the call that produces the Timeline. The constructor copies every instance field
 * from the builder, while askId and replyId are static on both classes and are never carried
 * across. The state, progress and ProgressBar fields are volatile, so a write on one thread is
 * seen by a later read on another.
 */
package com.cysalix.app.model.pojo;

import android.widget.ProgressBar;

public class Timeline {



    public boolean isReorbed;
    /**
     * Boolean flag, distinct from the string field following_. The two are set by separate setters
     * and neither is derived from the other.
     */
    public boolean following;
    public boolean follower;
    public String image;


    public String banner;
    public int notifications;
    public int followingCount;
    public int followersCount;
    public String fullname;
    public String username;
    public String slug;

    public String videoOrb;
    public int orbsCount;
    public int score;
    /**
     * lat and _long are floats set by setLat and set_long. An unset pair reads as 0.0, which
     * cannot be told apart from a real zero coordinate.
     */
    public float lat;
    public float _long;
    public boolean isFaved = false;


    public String name;
    public String orbId;
    public int favCount;
    public int reorbCount;
    public String type;
    public String profilePic;
    public String profileBanner;

    public String url;

    /**
     * Boxed, so it starts at 0 but becomes null if setDuration(null) is used, because neither the
     * builder nor the constructor unboxes it. Code that unboxes it must allow for null.
     */
    public Integer duration = 0;

    /**
     * Static: there is one value for the whole class, shared by every Timeline. The constructor
     * never writes these, and they are separate from the Builder's statics of the same names.
     */
    public static String askId;
    public static String replyId;
    public String askOrb;
    public String timeStamp;

    public String reorb_receiver_name;
    public String ask_receiver_name;

    public String share_orb_id;


    public boolean isPlaying = false;
    /**
     * volatile makes a state change written on one thread visible to the next read on another. It
     * does not make a read-then-write sequence atomic.
     */
    public volatile DownloadState downloadState = DownloadState.NOT_STARTED;
    public volatile PlayState playState = PlayState.NOT_STARTED;
    /**
     * Boxed like duration, with a default of 0. The two-argument Builder constructor fills it from
     * an int, which autoboxes.
     */
    public Integer fileSize =0;
    public volatile int progress ;
    /**
     * Holds a reference to an Android view. The constructor copies the reference, so the builder
     * and the Timeline point at the same ProgressBar.
     */
    public volatile ProgressBar progressBar;

    public String replyText;
    public String replyType;
    public String reply_receiver_name;
    public String voice;
    public String voiceOrbUrl;
    public String video;

    public String reorbprofilePic;
    public String orbType;
    public String following_;
    public String dob;
    public String gender;
    public String id;
    public String status;


    /**
     * Separate from KaraokeItem's enums of the same names. This DownloadState has no STOPED value.
     */
    public enum DownloadState {
        NOT_STARTED,
        QUEUED,
        PLAYING,
        COMPLETE
    }

    public enum PlayState {
        NOT_STARTED,
        QUEUED,
        PLAYING,
        STOPED
    }

    /**
     * Copies each instance field from the builder with no checks. Unset strings stay null, and
     * unset numbers keep the builder's defaults: 0, or the boxed 0 for duration and fileSize.
     */
    public Timeline(Builder builder) {



        this.banner = builder.banner;
        this.follower = builder.follower;
        this.followersCount =  builder.followersCount;
        this.following = builder.following;
        this.followingCount = builder.followingCount;
        this.name = builder.name;
        this.notifications = builder.notifications;
        this.orbsCount = builder.orbsCount;
        this._long = builder._long;
        this.reorb_receiver_name = builder.reorb_receiver_name;
        this.ask_receiver_name = builder.ask_receiver_name;
        this.askOrb = builder.askOrb;
        this.downloadState = builder.downloadState;
        this.duration = builder.duration;
        this.favCount = builder.favCount;
        this.fileSize = builder.fileSize;
        this.following_ = builder.following_;
        this.fullname = builder.fullname;
        this.id = builder.id;
        this.username = builder.username;
        this.image = builder.image;
        this.slug = builder.slug;
        this.videoOrb = builder.videoOrb;
        this.isFaved = builder.isFaved;
        this.isPlaying = builder.isPlaying;
        this.isReorbed = builder.isReorbed;
        this.lat = builder.lat;
        this.name = builder.name;
        this.orbId = builder.orbId;
        this.orbType = builder.orbType;
        this.playState = builder.playState;
        this.profileBanner = builder.profileBanner;

        this.profilePic = builder.profilePic;
        this.progress = builder.progress;
        this.progressBar = builder.progressBar;
        this.reorbCount = builder.reorbCount;
        this.reorbprofilePic = builder.reorbprofilePic;
        this.reply_receiver_name = builder.reply_receiver_name;
        this.replyText = builder.replyText;
        this.replyType = builder.replyType;
        this.share_orb_id = builder.share_orb_id;
        this.status = builder.status;
        this.dob = builder.dob;
        this.gender = builder.gender;
        this.timeStamp = builder.timeStamp;
        this.type = builder.type;
        this.url = builder.url;
        this.voice = builder.voice;
        this.video = builder.video;
        this.voiceOrbUrl = builder.voiceOrbUrl;
        this.score = builder.score;


    }


    public static class Builder {



        public boolean isReorbed;
        public boolean following;
        public boolean follower;
        public String image;
        public String profileBanner;
        public String banner;
        public int notifications;
        public int followingCount;
        public int followersCount;
        public String fullname;
        public String username;
        public String slug;

        public String videoOrb;
        public int orbsCount;
        public int score;
        public float lat;
        public float _long;
        public boolean isFaved = false;



        public String name;
        public String orbId;
        public int favCount;
        public int reorbCount;
        public String type;
        public String profilePic;


        public Integer duration = 0;
        public String url;

        /**
         * Static, so every Builder instance reads and writes the same two values, and they are not
         * copied into Timeline.
         */
        public static String askId;
        public static String replyId;
        public String askOrb;

        public String reorb_receiver_name;
        public String ask_receiver_name;

        public String share_orb_id;

        public String timeStamp;

        public boolean isPlaying = false;
        public volatile DownloadState downloadState = DownloadState.NOT_STARTED;
        public volatile PlayState playState = PlayState.NOT_STARTED;
        public Integer fileSize =0;
        public volatile int progress ;
        public volatile ProgressBar progressBar;

        public String replyText;
        public String replyType;
        public String reply_receiver_name;
        public String voice;
        public String voiceOrbUrl;
        public String video;

        public String reorbprofilePic;
        public String orbType;
        public String following_;
        public String dob;
        public String gender;
        public String id;
        public String status;




        public Builder   setBanner(String banner) {
            this.banner =banner;
            return this;
        }


        public Builder   setFollower(boolean follower) {
            this.follower =follower;
            return this;
        }

        public Builder   setFollowersCount(int followersCount) {
            this.followersCount =followersCount;
            return this;
        }

        public Builder   setFollowingCount(int followingCount) {
            this.followingCount =followingCount;
            return this;
        }



        public Builder   setUsername(String username) {
            this.username =username;
            return this;
        }

        public Builder   setNotifications(int notifications) {
            this.notifications =notifications;
            return this;
        }

        public Builder   setOrbsCount(int orbsCount) {
            this.orbsCount =orbsCount;
            return this;
        }

        public Builder   set_long(float _long) {
            this._long =_long;
            return this;
        }


        public Builder   setAsk_receiver_name(String ask_receiver_name) {
            this.ask_receiver_name =ask_receiver_name;
            return this;
        }



        /**
         * Writes the class-wide static, not this builder. If builder A calls setAskId("a") and
         * builder B then calls setAskId("b"), Builder.askId is "b" for both, and neither resulting
         * Timeline receives it.
         */
        public Builder   setAskId(String askId) {
            Builder.askId =askId;
            return this;
        }


        public Builder   setAskOrb(String askOrb) {
            this.askOrb =askOrb;
            return this;
        }

        public Builder   setDownloadState(DownloadState downloadState) {
            this.downloadState =downloadState;
            return this;
        }


        /**
         * Stores the Integer as given, including null, and the constructor passes it straight
         * through into Timeline.duration.
         */
        public Builder   setDuration(Integer duration) {
            this.duration =duration;
            return this;
        }


        public Builder   setFavCount(int favCount) {
            this.favCount =favCount;
            return this;
        }


        public Builder   setFileSize(Integer fileSize) {
            this.fileSize =fileSize;
            return this;
        }

        public Builder   setScore(int score) {
            this.score =score;
            return this;
        }


        public Builder   setFollowing(boolean following) {
            this.following =following;
            return this;
        }

        public Builder   setFollowing_(String following_) {
            this.following_ =following_;
            return this;
        }
        public Builder   setFullname(String fullname) {
            this.fullname =fullname;
            return this;
        }

        public Builder   setId(String id) {
            this.id =id;
            return this;
        }


        /**
         * Writes the slug field, not share_orb_id. share_orb_id is set only by setShare_orb_id or
         * by assigning the public field.
         */
        public Builder setShareOrbId(String slug) {
            this.slug = slug;
            return this;

        }

        /**
         * The _id argument lands in videoOrb, while setOrbId stores its own _id in orbId. The two
         * fields are independent.
         */
        public Builder   setVideoOrb(String _id) {
            this.videoOrb =_id;
            return this;
        }

        public Builder   setImage(String image) {
            this.image =image;
            return this;
        }

        public Builder   setFaved(boolean isFaved) {
            this.isFaved =isFaved;
            return this;
        }

        public Builder   setIsPlaying(boolean isPlaying ) {
            this.isPlaying = isPlaying ;
            return this;
        }

        public Builder   setReorbed(boolean isReorbed) {
            this.isReorbed =isReorbed;
            return this;
        }

        public Builder   setLat(float lat) {
            this.lat =lat;
            return this;
        }


        public Builder   setName(String name) {
            this.name =name;
            return this;
        }

        public Builder   setOrbId(String _id) {
            this.orbId = _id;
            return this;
        }
        public Builder   setOrbType(String orbType) {
            this.orbType = orbType;
            return this;
        }

        public Builder   setPlayState(PlayState playState) {
            this.playState = playState;
            return this;
        }

        public Builder   setProfileBanner(String profileBanner) {
            this.profileBanner =profileBanner;
            return this;
        }

        public Builder   setProfilePic(String profilePic) {
            this.profilePic =profilePic;
            return this;
        }

        /**
         * Sets the starting value of the volatile progress counter. Nothing here limits it to a
         * range.
         */
        public Builder   setProgress(int progress) {
            this.progress =progress;
            return this;
        }


        /**
         * The reference is stored as is and later shared with the built Timeline. A null leaves
         * the item without a bar.
         */
        public Builder   setProgressBar(ProgressBar progressBar) {
            this.progressBar =progressBar;
            return this;
        }


        public Builder   setReorbCount(int reorbCount) {
            this.reorbCount =reorbCount;
            return this;
        }

        public Builder   setReorbprofilePic(String reorbprofilePic) {
            this.reorbprofilePic =reorbprofilePic;
            return this;
        }

        public Builder   setReply_receiver_name(String reply_receiver_name) {
            this.reply_receiver_name =reply_receiver_name;
            return this;
        }


        public Builder   setReorb_receiver_name(String reorb_receiver_name) {
            this.reorb_receiver_name =reorb_receiver_name;
            return this;
        }


        /**
         * Like setAskId, this writes the static Builder.replyId that all builders share.
         */
        public Builder setReplyId(String replyId) {
            Builder.replyId = replyId;
            return this;
        }

        public Builder   setDob(String dob) {
            this.dob =dob;
            return this;
        }
        public Builder   setGender(String gender) {
            this.gender =gender;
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


        public Builder setShare_orb_id(String share_orb_id) {
            this.share_orb_id = share_orb_id;
            return this;
        }
        public Builder     setStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder    setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder    setType(String type) {
            this.type = type;
            return this;
        }


        public Builder     setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder    setVoice(String voice) {
            this.voice = voice;
            return this;
        }


        public Builder    setVoiceOrbUrl(String voiceOrbUrl) {
            this.voiceOrbUrl = voiceOrbUrl;
            return this;
        }

        /**
         * builder() is the method that makes a Timeline. build() returns this Builder, with every
         * field set on it.
         */
        public  Timeline builder() {
            return new Timeline(this);
        }


        /**
         * Empty constructor for the chained-setter style. Every field keeps its declared default.
         */
        public Builder()
        {

        }

        /**
         * Sets only the voice URL and file size. Progress 0 and a null ProgressBar match the
         * defaults, so every other field stays unset. Example: new Builder(u, 2048) leaves
         * fileSize at 2048 and duration at 0.
         */
        public Builder( String voiceOrbUrl , int fileSize)
        {
            this.voiceOrbUrl = voiceOrbUrl;
            this.fileSize = fileSize;
            this.progress = 0;
            this.progressBar = null;

        }



        /**
         * Fills seventeen post fields by position, so the argument order must match the parameter
         * list exactly. Most parameters are Strings, so swapping two still compiles. Counts,
         * flags, orbId, location and playback state keep their defaults.
         */
        public Builder(String id,
                       String name,
                       String image,
                       String voice,

                       String video,

                       String status,
                       String profilePic,
                       String timeStamp,
                       String url,
                       String replyText,

                       String type,

                       String replyType,
                       String reply_receiver_name,

                       String ask_receiver_name,
                       String reorb_receiver_name,

                       String ask_orb ,
                        Integer duration

        )
        {

            this.id = id;
            this.name = name;
            this.image = image;
            this.voice = voice;

            this.video = video;
            this.status = status;
            this.profilePic = profilePic;
            this.timeStamp = timeStamp;
            this.duration = duration;
            this.url = url;

            this.replyText = replyText;
            // From here the setters are used instead of direct assignment. Each one only assigns
            // and returns this, which is discarded, so the effect is the same.
            setType(type);
            setReplyType(replyType);
            setReply_receiver_name(reply_receiver_name);
            setAsk_receiver_name(ask_receiver_name);
            setReorb_receiver_name(reorb_receiver_name);
            setAskOrb(ask_orb);
            setFullname(fullname);


        }


        /**
         * A full chain therefore reads new Builder().setId(x).build().builder(), or leaves out
         * build() altogether.
         */
        public Builder build() {
            return this;
        }
    }

}
