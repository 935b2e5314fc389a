/*
 * Response wrapper for one prize's detail, successful only when the base check passes and the
 * detail is present.
 */
package com.zenvora.market2.model;

/**
 * 奖品详情bean
 */
public class PrizeDetailBean extends BaseBean {
	private static final long serialVersionUID = -847757289054916617L;
	private PrizeDetailInfo info;
	
	public PrizeDetailInfo getInfo() {
		return info;
	}

	public void setInfo(PrizeDetailInfo info) {
		this.info = info;
	}
	
	@Override
	public boolean isSuccess() {
		return super.isSuccess() && info != null;
	}

	/**
	 * Adds a gift picture and body content on top of the fields inherited from
	 * PrizeBean.PrizeInfo.
	 */
	public static class PrizeDetailInfo extends PrizeBean.PrizeInfo {
		private static final long serialVersionUID = 8572427191647591600L;
		private String gift_pic;
		private String content;
		
		public String getGift_pic() {
			return gift_pic;
		}
		public void setGift_pic(String gift_pic) {
			this.gift_pic = gift_pic;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
	}
}
