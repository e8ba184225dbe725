package com.cysalix.app.model.pojo;

/**
 * A plain get/set bean with only the default constructor. Every field starts as null, false or 0
 * until it is set, and the setters accept null without checks.
 */
public class User {

    private String country;
    private String createdDate;
    private String email;
    private String facebookAccessToken;
    private String facebookUserId;
    private String firstName;
    /**
     * The field name is capitalised. Its accessors are getId and setId.
     */
    private String Id;
    private String iosDeviceToken;
    private String lang;
    private String lastActive;

    private String profileBanner;
    private String profileCover;
    private String profileImageLarge;
    private String profileImageNormal;
    private String screenName;
    /**
     * following is a String here, while Timeline and TopUserItem keep following as a boolean.
     */
    private String following;

    private String timezone;
    private String userType;
    private String username;
    private String lastName;


    public String getProfileBanner() {
        return profileBanner;
    }

    public void setProfileBanner(String profileBanner) {
        this.profileBanner = profileBanner;
    }



    public int getHotness() {
        return hotness;
    }

    public void setHotness(int hotness) {
        this.hotness = hotness;
    }

    /**
     *
     * @return
     * The lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     *
     * @param lastName
     * The lastName
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }




    /**
     * Stays false until setNewbie is called.
     */
    private boolean newbie;

    /**
     *
     * @return
     * The newbie
     */
    public boolean isNewbie() {
        return newbie;
    }

    /**
     *
     * @param newbie
     * The newbie
     */
    public void setNewbie(boolean newbie) {
        this.newbie = newbie;
    }



    private int hotness;


    /**
     *
     * @return
     * The lastActive
     */
    public String getLastActive() {
        return lastActive;
    }

    /**
     *
     * @param lastActive
     * The lastActive
     */
    public void setLastActive(String lastActive) {
        this.lastActive = lastActive;
    }




    private Object dob;
    private Object phone;
    private Object androidNid;
    private Object gender;
    private Object dateUpdated;
    private UserTimeline twitter;
    private Object location;




    /**
     *
     * @return
     * The dateUpdated
     */
    public Object getDateUpdated() {
        return dateUpdated;
    }

    /**
     *
     * @param dateUpdated
     * The dateUpdated
     */
    public void setDateUpdated(Object dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    /**
     *
     * @return
     * The twitter
     */
    public UserTimeline getTwitter() {
        return twitter;
    }

    /**
     *
     * @param twitter
     * The twitter
     */
    public void setTwitter(UserTimeline twitter) {
        this.twitter = twitter;
    }

    /**
     *
     * @return
     * The userType
     */
    public String getUserType() {
        return userType;
    }

    /**
     *
     * @param userType
     * The userType
     */
    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     *
     * @return
     * The timezone
     */
    public String getTimezone() {
        return timezone;
    }

    /**
     *
     * @param timezone
     * The timezone
     */
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     *
     * @return
     * The profileImageLarge
     */
    public String getProfileImageLarge() {
        return profileImageLarge;
    }

    /**
     *
     * @param profileImageLarge
     * The profileImageLarge
     */
    public void setProfileImageLarge(String profileImageLarge) {
        this.profileImageLarge = profileImageLarge;
    }

    /**
     *
     * @return
     * The facebookAccessToken
     */
    public String getFacebookAccessToken() {
        return facebookAccessToken;
    }

    /**
     *
     * @param facebookAccessToken
     * The facebookAccessToken
     */
    public void setFacebookAccessToken(String facebookAccessToken) {
        this.facebookAccessToken = facebookAccessToken;
    }



    /**
     *
     * @return
     * The androidNid
     */
    public Object getAndroidNid() {
        return androidNid;
    }

    /**
     *
     * @param androidNid
     * The androidNid
     */
    public void setAndroidNid(Object androidNid) {
        this.androidNid = androidNid;
    }



    /**
     *
     * @return
     * The location
     */
    public Object getLocation() {
        return location;
    }

    /**
     *
     * @param location
     * The location
     */
    public void setLocation(Object location) {
        this.location = location;
    }



    /**
     *
     * @return
     * The profileImageNormal
     */
    public String getProfileImageNormal() {
        return profileImageNormal;
    }

    /**
     *
     * @param profileImageNormal
     * The profileImageNormal
     */
    public void setProfileImageNormal(String profileImageNormal) {
        this.profileImageNormal = profileImageNormal;
    }

    /**
     *
     * @return
     * The email
     */
    public String getEmail() {
        return email;
    }

    /**
     *
     * @param email
     * The email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     *
     * @return
     * The username
     */
    public String getUsername() {
        return username;
    }

    /**
     *
     * @param username
     * The username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     *
     * @return
     * The createdDate
     */
    public String getCreatedDate() {
        return createdDate;
    }

    /**
     *
     * @param createdDate
     * The createdDate
     */
    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     *
     * @return
     * The firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     *
     * @param firstName
     * The firstName
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     *
     * @return
     * The phone
     */
    public Object getPhone() {
        return phone;
    }

    /**
     *
     * @param phone
     * The phone
     */
    public void setPhone(Object phone) {
        this.phone = phone;
    }



    /**
     *
     * @return
     * The lang
     */
    public String getLang() {
        return lang;
    }

    /**
     *
     * @param lang
     * The lang
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     *
     * @return
     * The Id
     */
    public String getId() {
        return Id;
    }

    /**
     *
     * @param Id
     * The Id
     */
    public void setId(String Id) {
        this.Id = Id;
    }


    /**
     *
     * @return
     * The screenName
     */
    public String getScreenName() {
        return screenName;
    }

    /**
     *
     * @param screenName
     * The screenName
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     *
     * @return
     * The iosDeviceToken
     */
    public String getIosDeviceToken() {
        return iosDeviceToken;
    }

    /**
     *
     * @param iosDeviceToken
     * The iosDeviceToken
     */
    public void setIosDeviceToken(String iosDeviceToken) {
        this.iosDeviceToken = iosDeviceToken;
    }

    /**
     *
     * @return
     * The dob
     */
    public Object getDob() {
        return dob;
    }

    /**
     *
     * @param dob
     * The dob
     */
    public void setDob(Object dob) {
        this.dob = dob;
    }

    /**
     *
     * @return
     * The gender
     */
    public Object getGender() {
        return gender;
    }

    /**
     *
     * @param gender
     * The gender
     */
    public void setGender(Object gender) {
        this.gender = gender;
    }

    /**
     *
     * @return
     * The facebookUserId
     */
    public String getFacebookUserId() {
        return facebookUserId;
    }

    /**
     *
     * @param facebookUserId
     * The facebookUserId
     */
    public void setFacebookUserId(String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }

    /**
     *
     * @return
     * The profileCover
     */
    public String getProfileCover() {
        return profileCover;
    }

    /**
     *
     * @param profileCover
     * The profileCover
     */
    public void setProfileCover(String profileCover) {
        this.profileCover = profileCover;
    }

    /**
     *
     * @return
     * The country
     */
    public String getCountry() {
        return country;
    }

    /**
     *
     * @param country
     * The country
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     *
     * @return
     * The following
     */
    public String getFollowing() {
        return following;
    }

    /**
     *
     * @param following
     * The following
     */
    public void setFollowing(String following) {
        this.following = following;
    }
}
