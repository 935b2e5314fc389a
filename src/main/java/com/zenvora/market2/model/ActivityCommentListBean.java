/*
 * Response wrapper for a list of comments, exposed to list consumers through getList.
 */
package com.zenvora.market2.model;

import java.util.List;

/**
 * 活动评论列表bean
 */
public class ActivityCommentListBean extends BaseBean {
	private static final long serialVersionUID = -7582036861533411107L;
	private List<ActivityCommentBean.ActivityCommentInfo> info;
	
	@Override
	public boolean isSuccess() {
		// An empty list counts as failure, just like a missing one.
		return super.isSuccess() && info != null && !info.isEmpty();
	}
	
	public List<ActivityCommentBean.ActivityCommentInfo> getInfo() {
		return info;
	}

	public void setInfo(List<ActivityCommentBean.ActivityCommentInfo> info) {
		this.info = info;
	}

	@Override
	public List getList() {
		return getInfo();
	}
}
