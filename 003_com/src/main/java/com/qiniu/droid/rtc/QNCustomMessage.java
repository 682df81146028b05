/*
 * Mutable message record with an ID, sender user ID, text content and a long timestamp, each of
 * which can be replaced after construction.
 */
package com.qiniu.droid.rtc;

public class QNCustomMessage {
  private String mContent;
  private String mID;
  private long mTimestamp;
  private String mUserID;

  /**
   * Stores the arguments as given; nothing is checked, so any of them may be null except the
   * primitive timestamp.
   */
  public QNCustomMessage(String id, String userID, String content, long timestamp) {
    this.mID = id;
    this.mUserID = userID;
    this.mContent = content;
    this.mTimestamp = timestamp;
  }

  public String getID() {
    return this.mID;
  }

  public void setID(String ID) {
    this.mID = ID;
  }

  public String getUserID() {
    return this.mUserID;
  }

  public void setUserID(String userID) {
    this.mUserID = userID;
  }

  public String getContent() {
    return this.mContent;
  }

  public void setContent(String content) {
    this.mContent = content;
  }

  public long getTimestamp() {
    return this.mTimestamp;
  }

  public void setTimestamp(long timestamp) {
    this.mTimestamp = timestamp;
  }
}
