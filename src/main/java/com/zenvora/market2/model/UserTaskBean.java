/*
 * Response wrapper for a user's tasks, successful only when the base check passes and info is
 * present. Info groups one UserTaskCommon with a list of UserTaskSpecial entries.
 */
package com.zenvora.market2.model;

import java.util.List;

/**
 * 用户任务bean
 */
public class UserTaskBean extends BaseBean {
	private static final long serialVersionUID = -847757289054916617L;
	private UserTaskInfo info;
	
	public UserTaskInfo getInfo() {
		return info;
	}

	public void setInfo(UserTaskInfo info) {
		this.info = info;
	}
	
	@Override
	public boolean isSuccess() {
		return super.isSuccess() && info != null;
	}

	public static class UserTaskInfo extends BaseInfo {
		private static final long serialVersionUID = 8572427191647591600L;
		private UserTaskCommon common;
		/**
		 * isSuccess does not check this list, so it may be null even on success.
		 */
		private List<UserTaskSpecial> special;
		
		public UserTaskCommon getCommon() {
			return common;
		}
		public void setCommon(UserTaskCommon common) {
			this.common = common;
		}
		public List<UserTaskSpecial> getSpecial() {
			return special;
		}
		public void setSpecial(List<UserTaskSpecial> special) {
			this.special = special;
		}
	}
}
