package com.cysalix.app.model.pojo;

/**
 * Every field is public and can be changed after build(). The builder only supplies starting
 * values.
 */
public class KaraokeItem {
    public String category;
    public String url;

    public String country;
    public String artist_name;
    private boolean isGroupHeader = false;


    public String id;
    public String song_title;

    public int duration;
    public boolean isPlaying = false;
    public boolean isDownloading = false;
    /**
     * volatile makes each write visible to reads on other threads. It does not make check-then-set
     * sequences atomic.
     */
    public volatile DownloadState downloadState = DownloadState.NOT_STARTED;
    public volatile PlayState playState = PlayState.NOT_STARTED;

    public KaraokeItem(Builder build) {
        this.category = build.category;
        this.url = build.url;
        this.country = build.country;
        this.artist_name = build.artist_name;
        this.id = build.id;
        this.song_title=build.song_title;
        this.duration=build.duration;
        this.downloadState   = build.downloadState;
        this.isGroupHeader=build.isGroupHeader;
        this.playState = build.playState;
        this.isPlaying=build.isPlaying;
        this.isDownloading=build.isDownloading;
    }

    /**
     * This enum is separate from Timeline.DownloadState. Constants with the same names in the two
     * enums are different types and cannot be assigned across.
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
         * An Integer argument selects this overload, and a null throws NullPointerException when
         * unboxed into the int field. An int literal such as setDuration(30) selects the int
         * overload instead.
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
            // Every built item has isGroupHeader false, whatever setGroupHeader was given. The
            // flag is private and has no accessor in this class.
            this.isGroupHeader = false; // force that
            return new KaraokeItem(this);
        }
    }

}
