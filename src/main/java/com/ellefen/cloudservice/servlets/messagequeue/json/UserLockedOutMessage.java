/*
 * A USER_LOCKED_OUT message holding the locked-out user's id, which is set after construction
 * through setUserId.
 */
package com.ellefen.cloudservice.servlets.messagequeue.json;

import com.ellefen.cloudservice.servlets.messagequeue.MessageType;

public class UserLockedOutMessage extends Message {
	
	private long userId;

    public UserLockedOutMessage() {
      super(MessageType.USER_LOCKED_OUT);
    }

	public long getUserId() {
		return userId;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
}
