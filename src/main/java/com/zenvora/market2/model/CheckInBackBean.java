/*
 * Response for a sign-in action, carrying only the score string returned by the server.
 */
package com.zenvora.market2.model;

/**
 * 签到request成功返回的json对象
 */
public class CheckInBackBean extends BaseBean {

	private static final long serialVersionUID = 3022217170385890488L;
	private CheckInBackInfo info;
	
	public CheckInBackInfo getInfo() {
		return info;
	}
	
	public void setInfo(CheckInBackInfo info) {
		this.info = info;
	}
	
	public static class CheckInBackInfo {
		private String sign_score;

		public String getSign_score() {
			return sign_score;
		}

		public void setSign_score(String sign_score) {
			this.sign_score = sign_score;
		}
	}
}
