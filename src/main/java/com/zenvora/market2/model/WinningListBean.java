/*
 * Response bean whose info is a list of prize entries, each with a prize name and the users tied
 * to it. getList exposes that list to BaseBean callers.
 */
package com.zenvora.market2.model;

import java.util.List;

public class WinningListBean extends BaseBean {

	private static final long serialVersionUID = -7154854450898672954L;
	
	private List<WinningListBean.WinningInfo> info;

	public List<WinningListBean.WinningInfo> getInfo() {
		return info;
	}

	public void setInfo(List<WinningListBean.WinningInfo> info) {
		this.info = info;
	}

	public static class WinningInfo extends BaseBean.BaseInfo {
	
		private static final long serialVersionUID = -8491280651233903810L;
		/**
		 * 名称
		 */
		private String prize;

		private List<UserBean.UserInfo> userinfo;
	
		public String getPrize() {
			return prize;
		}
	
		public void setPrize(String prize) {
			this.prize = prize;
		}
	
		public List<UserBean.UserInfo> getUserinfo() {
			return userinfo;
		}
	
		public void setUserinfo(List<UserBean.UserInfo> userinfo) {
			this.userinfo = userinfo;
		}
	}

	@Override
	public List getList() {
		return info;
	}

	@Override
	public boolean isSuccess() {
		// A response that passes the base check but has a null or empty list still counts as a
		// failure.
		return super.isSuccess() && info != null && !info.isEmpty();
	}
	
}
