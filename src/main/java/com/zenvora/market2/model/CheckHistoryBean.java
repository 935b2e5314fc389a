/*
 * Response for the sign-in history. CheckInfo carries the day counters, score and signed flag plus
 * a list of dated score entries. isSuccess demands at least one entry, and getList hands that
 * entry list to list consumers.
 */
package com.zenvora.market2.model;

import java.util.List;

/**
 * 签到历史request成功返回的json对象
 */
public class CheckHistoryBean extends BaseBean {

	private static final long serialVersionUID = 4617984474321511669L;
	private CheckInfo info;
	
	public CheckInfo getInfo() {
		return info;
	}

	public void setInfo(CheckInfo info) {
		this.info = info;
	}

	public static class CheckInfo {
		private String sign_remain_day;
		private String sign_day;
		private String sign_score;
		/**
		 * Kept as an int from the response, but exposed through getIs_sign as a boolean.
		 */
		private int is_sign;
		
		private List<CheckHistoryInfo> data;
		
		public String getSign_remain_day() {
			return sign_remain_day;
		}
		
		public void setSign_remain_day(String sign_remain_day) {
			this.sign_remain_day = sign_remain_day;
		}
		
		public String getSign_day() {
			return sign_day;
		}
		
		public void setSign_day(String sign_day) {
			this.sign_day = sign_day;
		}
		
		public String getSign_score() {
			return sign_score;
		}
		
		public void setSign_score(String sign_score) {
			this.sign_score = sign_score;
		}
		
		public List<CheckHistoryInfo> getData() {
			return data;
		}
		
		public void setData(List<CheckHistoryInfo> data) {
			this.data = data;
		}

		/**
		 * True only when the stored value equals 1; any other number, including 0 or 2, reads as
		 * not signed.
		 */
		public boolean getIs_sign() {
			return is_sign==1;
		}

		public void setIs_sign(int is_sign) {
			this.is_sign = is_sign;
		}
	}
	
	/**
	 * One history row: a date string and the score added on that date.
	 */
	public static class CheckHistoryInfo {
		private String pubdate;
		private String add_score;
		
		public String getPubdate() {
			return pubdate;
		}

		public void setPubdate(String pubdate) {
			this.pubdate = pubdate;
		}

		public String getAdd_score() {
			return add_score;
		}

		public void setAdd_score(String add_score) {
			this.add_score = add_score;
		}
	}
	
	/**
	 * Requires at least one history entry; a missing info or data counts as failure.
	 */
	@Override
	public boolean isSuccess() {
		return super.isSuccess() && info!=null && info.getData()!=null && !info.getData().isEmpty();
	}
	
	@Override
	public List getList() {
		// Reads info without a null check, so it should only be called after isSuccess has
		// returned true.
		return info.getData();
	}
	
}
