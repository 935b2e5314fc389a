/*
 * Response for an invite-code lookup, holding the invite count, the code and the reward text. It
 * counts as successful only when the base check passes and info is present.
 */
package com.zenvora.market2.model;

/**
 * 邀请码查询bean
 */
public class InviteBean extends BaseBean {
	
	private static final long serialVersionUID = 4451940255835000622L;
	private InviteInfo info;
	public InviteInfo getInfo() {
		return info;
	}
	public void setInfo(InviteInfo info) {
		this.info = info;
	}

	public static class InviteInfo extends BaseInfo{
		
		private static final long serialVersionUID = -2709454911398582050L;
		/**
		 * 邀请人数
		 */
		private String num;
		/**
		 * 邀请码
		 */
		private String code;
		/**
		 * 奖励信息
		 */
		private String yqjl;
		public String getNum() {
			return num;
		}
		public void setNum(String num) {
			this.num = num;
		}
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public String getYqjl() {
			return yqjl;
		}
		public void setYqjl(String yqjl) {
			this.yqjl = yqjl;
		}
	}
	
	/**
	 * A response without an info object fails even when the base check passes.
	 */
	@Override
	public boolean isSuccess() {
		return super.isSuccess() && info!=null;
	}
}
