/*
 * Response wrapper for a single comment; it counts as successful only when the base check passes
 * and a comment object is present.
 */
package com.zenvora.market2.model;

/**
 * 活动评论楼层bean
 */
public class ActivityCommentFloorBean extends BaseBean {
	
	private static final long serialVersionUID = -7582036861533411107L;
	private ActivityCommentBean.ActivityCommentInfo info;
	
	@Override
	public boolean isSuccess() {
		return super.isSuccess() && info!=null;
	}
	
	public ActivityCommentBean.ActivityCommentInfo getInfo() {
		return info;
	}

	public void setInfo(ActivityCommentBean.ActivityCommentInfo info) {
		this.info = info;
	}
}
