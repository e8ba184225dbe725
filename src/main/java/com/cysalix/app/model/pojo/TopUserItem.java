/*
 * Describes one user entry, built through the nested Builder, whose chainable setters fill public
 * fields that build() hands to the constructor. The constructor copies all fourteen fields the two
 * classes share. The builder's own CONTACT_WITH_IMAGE is never read by it.
 */
package com.cysalix.app.model.pojo;

public class TopUserItem {

    public boolean follower;
    public int followersCount;
    public boolean following;
    public int followingCount;


    public String id;
    public String age;
    public String dob;
    public String name;
    public int orbsCount;
    public String profilePic;
    public String username;
    /**
     * Stored as a primitive double, so an unset distance reads as 0.0.
     */
    public double distance;


    /**
     * The builder's field of the same name is separate; setting it does not change this one.
     */
    public static int CONTACT_WITH_IMAGE = 0;


    public String gender;
    public int score;

    public TopUserItem(Builder builder) {
        this.follower = builder.follower;
        this.followersCount = builder.followersCount;
        this.following = builder.following;
        this.followingCount = builder.followingCount;
        this.id = builder.id;
        this.age = builder.age;
        this.dob = builder.dob;
        this.name = builder.name;
        this.orbsCount = builder.orbsCount;
        this.profilePic = builder.profilePic;
        this.username = builder.username;
        this.distance = builder.distance;
        this.gender = builder.gender;
        this.score = builder.score;

    }

    public static class Builder {

        public boolean follower;
        public int followersCount;
        public boolean following;
        public int followingCount;


        public String id;
        public String age;
        public String dob;
        public String name;
        public int orbsCount;
        public String profilePic;
        public String username;
        public double distance;

        /**
         * Instance field, unlike the static one on TopUserItem. It defaults to 0 on each builder,
         * and nothing in this file reads it.
         */
        public int CONTACT_WITH_IMAGE;
        public String gender;
   public int score;



        public Builder setFollower(boolean follower){
            this.follower=follower;
            return this;
        }

        public Builder setFollowersCount(int followersCount) {
            this.followersCount=followersCount;
            return this;
        }

        /**
         * Returns void rather than the builder, so it must be a statement of its own and cannot
         * sit inside a chain of setter calls.
         */
        public void setCONTACT_WITH_IMAGE(int CONTACT_WITH_IMAGE) {
            this.CONTACT_WITH_IMAGE=CONTACT_WITH_IMAGE;
        }


        public Builder setFollowing(boolean following) {
            this.following=following;
            return this;
        }

        public Builder setGender(String gender) {
            this.gender=gender;
            return this;
        }

        public Builder setScore(int score) {
            this.score=score;
            return this;
        }

        public Builder setFollowingCount(int followingCount) {
            this.followingCount=followingCount;
            return this;
        }

        public Builder setId(String id) {
            this.id=id;
            return this;
        }

        public Builder setName(String name) {
            this.name=name;
            return this;
        }

        public Builder setOrbsCount(int orbsCount) {
            this.orbsCount=orbsCount;
            return this;
        }

        public Builder setAge(String age) {
            this.age=age;
            return this;
        }

        public Builder setDob(String dob) {
            this.dob=dob;
            return this;
        }


        public Builder setProfilePic(String profilePic) {
            this.profilePic=profilePic;
            return this;
        }

        /**
         * Takes a boxed Double and unboxes it into the double field, so passing null throws
         * NullPointerException. A double argument such as 2.5 autoboxes on the way in and is
         * stored as 2.5.
         */
        public Builder setDistance(Double distance) {
            this.distance=distance;
            return this;
        }

        public Builder setUsername(String username) {
            this.username=username;
            return this;
        }

        /**
         * Creates a new item on each call, so one builder can produce several items that share the
         * values set so far.
         */
        public TopUserItem build() {
            return new TopUserItem(this);
        }
    }

}
