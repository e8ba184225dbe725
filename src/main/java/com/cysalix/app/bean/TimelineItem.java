/*
 * Holds one timeline entry as plain mutable state. That state covers text, media and profile
 * fields, counters such as favourites and reorbs, and per-item download and playback state.
 * Download and play state, progress and the attached progress bar are volatile, so a write from
 * one thread is seen by the next read on another thread; every other field has no synchronisation.
 * The class does no validation or derivation, and each getter returns exactly what the last setter
 * or constructor stored.
 */
package com.cysalix.app.bean;

import android.widget.ProgressBar;

public class TimelineItem {

	/**
	 * Download stages for an item; every new item starts at NOT_STARTED through the field
	 * initialiser, and only setDownloadState changes it.
	 */
	public enum DownloadState {
		NOT_STARTED, QUEUED, PLAYING, COMPLETE
	};

	public enum PlayState {
		NOT_STARTED, QUEUED, PLAYING, STOPED
	};

	public String getVoiceOrbUrl() {
		return voiceOrbUrl;
	}

	public void setVoiceOrbUrl(String voiceOrbUrl) {
		this.voiceOrbUrl = voiceOrbUrl;
	}

	private String voiceOrbUrl;

	/**
	 * Leaves every field at its initialiser: fileSize and duration are 0, both states are
	 * NOT_STARTED, and all strings are null.
	 */
	public TimelineItem() {
		this.progress = 0;
	}

	/**
	 * Builds an item for a voice clip before its other details are known; the int size is
	 * autoboxed into the Integer field, and the progress bar stays unset until a view attaches
	 * one.
	 */
	public TimelineItem(String voiceOrbUrl, int fileSize) {
		super();
		this.voiceOrbUrl = voiceOrbUrl;
		this.fileSize = fileSize;
		this.progress = 0;
		this.progressBar = null;

	}

	public DownloadState getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(DownloadState downloadState) {
		this.downloadState = downloadState;
	}

	/**
	 * Takes an Integer, so null can be stored here; getFileSize then returns null in place of the
	 * initial 0.
	 */
	public void setFileSize(Integer fileSize) {
		this.fileSize = fileSize;
	}

	public PlayState getPlayState() {
		return playState;
	}

	public void setPlayState(PlayState playState) {
		this.playState = playState;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * These fields are volatile so that values written on one thread are visible on another;
	 * volatile makes each single read or write visible but does not make a read-then-write
	 * sequence atomic.
	 */
	private volatile DownloadState downloadState = DownloadState.NOT_STARTED;
	private volatile int progress;
	private volatile ProgressBar progressBar;
	private volatile PlayState playState = PlayState.NOT_STARTED;

	public Integer getFileSize() {
		return fileSize;
	}

	/**
	 * fileSize and duration start at 0 rather than null, so unboxing a fresh item's value yields
	 * 0.
	 */
	private Integer fileSize = 0;
	private String id;
	private String share_orb_id;
	private String name;
	private String image;
	private String status;
	private String profilePic;
	private String timeStamp;
	private String url;

	private String replyId;

	public String getReplyId() {
		return replyId;
	}

	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	private String voice;
	private boolean following;

	public int getReorbCount() {
		return reorbCount;
	}

	public void setReorbCount(int reorbCount) {
		this.reorbCount = reorbCount;
	}

	private int reorbCount;
	private String profileBanner;

	public String getProfileBanner() {
		return profileBanner;
	}

	public void setProfileBanner(String profileBanner) {
		this.profileBanner = profileBanner;
	}

	public String getAskReceiverName() {
		return ask_receiver_name;
	}

	public void setAskReceiverName(String ask_receiver_name) {
		this.ask_receiver_name = ask_receiver_name;
	}

	/**
	 * Writes ask_receiver_name, the same field as setAskReceiverName, so whichever of the two runs
	 * last wins; the reply receiver is the separate field set by setReplyReceivername.
	 */
	public void setReceivername(String askReceiverName) {
		this.ask_receiver_name = askReceiverName;

	}

	private String ask_receiver_name;
	/**
	 * The favourite and playing flags start false explicitly; isReorbed gets the same false
	 * default from Java.
	 */
	private boolean isFaved = false;
	private boolean isPlaying = false;
	private boolean isReorbed;

	public int getFavCount() {
		return favCount;
	}

	public void setFavCount(int favCount) {
		this.favCount = favCount;
	}

	private int favCount;
	private String orbType;

	public String getOrbType() {
		return orbType;
	}

	public void setOrbType(String orbType) {
		this.orbType = orbType;
	}

	private String replyText;

	public String getReplyText() {
		return replyText;
	}

	public void setReplyText(String replyText) {
		this.replyText = replyText;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getReplyType() {
		return replyType;
	}

	public void setReplyType(String replyType) {
		this.replyType = replyType;
	}

	private String type;
	private String replyType;
	private String fullname;

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getReplyReceivername() {
		return reply_receiver_name;
	}

	public void setReplyReceivername(String receivername) {
		this.reply_receiver_name = receivername;
	}

	private String reply_receiver_name;
	private String orbId;

	public String getOrbId() {
		return orbId;
	}

	public void setOrbId(String orbId) {
		this.orbId = orbId;
	}

	public boolean getFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	private String reorbprofilePic;

	public String getAskId() {
		return askId;
	}

	public void setAskId(String askId) {
		this.askId = askId;
	}

	private String askId;
	private String askOrb;

	public String getAskOrb() {
		return askOrb;
	}

	public void setAskOrb(String askOrb) {
		this.askOrb = askOrb;
	}

	/**
	 * Returns the boxed value, which is 0 until set and can be null if null was passed to
	 * setDuration or to the full constructor.
	 */
	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	private Integer duration = 0;

	/**
	 * Stores id through replyText directly and sets type, reply type, reply receiver and ask orb
	 * through setters that only assign. Fields without a parameter keep their defaults, including
	 * orbId, share_orb_id, reorbCount and all state flags.
	 */
	public TimelineItem(String id, String name, String imge, String voice,
			String status, String profilePic, String timeStamp, String url,
			int favCount, String replyText, String type, String replyType,
			String rOrb, String receivername, String askOrb,Integer duration) {
		super();
		this.id = id;
		this.name = name;
		this.image = imge;
		this.voice = voice;
		this.status = status;
		this.profilePic = profilePic;
		this.timeStamp = timeStamp;
		this.duration = duration;
		this.url = url;
		this.favCount = favCount;
		this.replyText = replyText;
		setType(type);
		setReplyType(replyType);
		setReplyReceivername(receivername);
		setAskOrb(askOrb);
		setFullname(fullname);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getShareOrbId() {
		return share_orb_id;
	}

	public void setShareOrbId(String share_orb_id) {
		this.share_orb_id = share_orb_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * getImge and setImge read and write the image field.
	 */
	public String getImge() {
		return image;
	}

	public void setImge(String imge) {
		this.image = imge;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getProfilePic() {
		return profilePic;
	}

	public void setProfilePic(String profilePic) {
		this.profilePic = profilePic;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public boolean isFaved() {
		return isFaved;
	}

	public void setFaved(boolean isFaved) {
		this.isFaved = isFaved;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public boolean isReorbed() {
		return isReorbed;
	}

	public String getReorbprofilePic() {
		return reorbprofilePic;
	}

	public void setReorbprofilePic(String reorbprofilePic) {
		this.reorbprofilePic = reorbprofilePic;
	}

	public void setReorbed(boolean isReorbed) {
		this.isReorbed = isReorbed;
	}

}
