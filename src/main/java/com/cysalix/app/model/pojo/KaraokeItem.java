/*
 * Holds one karaoke song entry, filled in through the nested Builder, whose fields mirror the
 * item's and whose setters each return the builder so calls can be chained before build(). build()
 * clears the group-header flag and then hands the builder to the public constructor. The
 * constructor copies every field except score. The two state enums are volatile, so a change
 * written on one thread is seen by a read on another; the isPlaying and isDownloading booleans
 * have no such guarantee.
 */
package com.cysalix.app.model.pojo;

public class KaraokeItem {
    public String category;
    public String url;

    public String country;
    public String artist_name;
    /**
     * Private and without an accessor in this class. After build() it is always false, so it can
     * only be true if the public constructor is called directly with a builder whose flag is true.
     */
    private boolean isGroupHeader = false;


    public String id;
    public String song_title;

    public int duration;
    public boolean isPlaying = false;
    public boolean isDownloading = false;
    public volatile DownloadState downloadState = DownloadState.NOT_STARTED;
    public volatile PlayState playState = PlayState.NOT_STARTED;

    public KaraokeItem(Builder builder) {
        this.category = builder.category;
        this.url = builder.url;
        this.country = builder.country;
        this.artist_name = builder.artist_name;
        this.id = builder.id;
        this.song_title=builder.song_title;
        this.duration=builder.duration;
        this.downloadState   = builder.downloadState;
        this.isGroupHeader=builder.isGroupHeader;
        this.playState = builder.playState;
        this.isPlaying=builder.isPlaying;
        this.isDownloading=builder.isDownloading;
    }

    /**
     * Separate from Timeline.DownloadState even where the constant names match. This one also has
     * PLAYING and STOPED, and values cannot be passed between the two types.
     */
    public enum DownloadState {
        NOT_STARTED,
        QUEUED,
        PLAYING,
        COMPLETE,
        STOPED

    }

    public enum PlayState {
        NOT_STARTED,
        QUEUED,
        PLAYING,
        STOPED

    }

    public static class Builder {
        public String category;
        public String url;
        public String country;
        public String artist_name;

        public boolean isGroupHeader = false;


        public String id;
        public String song_title;

        /**
         * Kept on the builder only: the KaraokeItem constructor never reads it, so setScore has no
         * effect on the built item.
         */
        public int score;
        public int duration;

        public boolean isPlaying = false;
        public boolean isDownloading = false;

        public volatile DownloadState downloadState = DownloadState.NOT_STARTED;
        public volatile PlayState playState = PlayState.NOT_STARTED;

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }



        public Builder setSongTitle(String song_title){
            this.song_title=song_title;
            return this;
        }

        public Builder setArtistName(String artist_name){
            this.artist_name=artist_name;
            return this;
        }


        public Builder setCountry(String country){
            this.country=country;
            return this;
        }

        public Builder setIsPlaying(boolean isPlaying) {
            this.isPlaying= isPlaying;
            return this;
        }

        public Builder setIsDownloading(boolean isDownloading) {
            this.isDownloading=isDownloading;
            return this;
        }
        public Builder setGroupHeader(boolean groupHeader) {
           isGroupHeader= groupHeader;
            return this;
        }

        public Builder setScore(int score) {
            this.score=score;
            return this;
        }


        public Builder setDownloadState(DownloadState downloadState) {
            this.downloadState= downloadState;
            return this;
        }



        public Builder setPlayState(PlayState playState) {
            this.playState =playState;
            return this;
        }


        /**
         * Integer overload. A call with an int literal such as setDuration(30) picks
         * setDuration(int) instead. Passing a null Integer here throws NullPointerException when
         * it is unboxed into the int field.
         */
        public Builder setDuration(Integer duration){
            this.duration=duration;
            return this;
        }


        public Builder setUrl(String url){
            this.url=url;
            return this;
        }
        public Builder setId(String id){
            this.id=id;
            return this;
        }
        public Builder setCategory(String category) {
              this.category=category;
            return this;
        }
        public KaraokeItem build() {
            // Any value given through setGroupHeader or the public field is overwritten here, so
            // items made by build() never start as group headers.
            this.isGroupHeader = false; // force that
            return new KaraokeItem(this);
        }
    }

}
