/*
 * Carries the data for one notification row, built by setting values on the nested Builder and
 * calling build(), which passes the builder to the constructor that copies all eight fields. The
 * builder's fields are public, so they can also be assigned directly before build(). Nothing is
 * checked, and any field left unset stays null, false or 0.
 */
package com.cysalix.app.model.pojo;

public class NotificationItemData {

    public String profileImageNormal;

    public String timestamp;

    public String type;

    public String username;

    public String orbId;

    /**
     * following holds a string, while isfollwing is a separate boolean. setFollowing and
     * setIsFollowing each set only one of them, so the two are not kept in agreement.
     */
    public String following;
    public boolean isfollwing;
    public int notification;

    public NotificationItemData(Builder builder) {
        this.timestamp=builder.timestamp;
        this.type=builder.type;
        this.username=builder.username;
        this.profileImageNormal= builder.profileImageNormal;
        this.orbId=builder.orbId;
        this.following=builder.following;
        this.isfollwing=builder.isfollwing;
        this.notification=builder.notification;
    }

    public static class Builder {

        public String profileImageNormal;

        public String timestamp;

        public String type;

        public String username;

        public String orbId;

        public String following;
        public boolean isfollwing;
        public int notification;

        public Builder setProfileImageNormal(String profileImageNormal){
            this.profileImageNormal=profileImageNormal;
            return this;
        }


        public Builder setTimestamp(String timestamp){
            this.timestamp=timestamp;
            return this;
        }
        public Builder setType(String type){
            this.type=type;
            return this;
        }


        public Builder setUsername(String username){
            this.username=username;
            return this;
        }
        public Builder setOrbId(String orbId){
            this.orbId=orbId;
            return this;
        }


        /**
         * Named in the plural, but it writes the single notification counter that the constructor
         * copies.
         */
        public Builder setNotifications(int notification) {
            this.notification=notification;
            return this;
        }



        public Builder setFollowing(String following) {
            this.following=following;
            return this;
        }





        public Builder setIsFollowing(boolean isfollwing) {
            this.isfollwing=isfollwing;
            return this;
        }

        public NotificationItemData build() {
            return new NotificationItemData(this);
        }
    }

}
