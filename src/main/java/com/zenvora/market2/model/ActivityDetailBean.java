/*
 * Response wrapper for one activity's detail, successful only when the base check passes and the
 * detail object is present. The nested info extends ActivityBean.ActivityInfo with the body
 * content, author, publish date, comment total and an image flag.
 */
package com.zenvora.market2.model;

/**
 * 活动详情bean
 */
public class ActivityDetailBean extends BaseBean {
	private static final long serialVersionUID = -8919792993555689526L;
	private ActivityDetailInfo info;
	
	public ActivityDetailInfo getInfo() {
		return info;
	}

	public void setInfo(ActivityDetailInfo info) {
		this.info = info;
	}
	
	@Override
	public boolean isSuccess() {
		return super.isSuccess() && info!=null;
	}

	/**
	 * Adds the detail-only fields on top of the inherited activity summary fields.
	 */
	public static class ActivityDetailInfo extends ActivityBean.ActivityInfo {
		
		private static final long serialVersionUID = -3318822632464981894L;

		private String expimg;
		private String content;
		private String isimg;
		private String writer;
		private String pubdate;
		private String comment_total;
		
		public String getExpimg() {
			return expimg;
		}
		public void setExpimg(String expimg) {
			this.expimg = expimg;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		
		/**
		 * Turns the raw string into a flag that is true only for exactly "1". It calls equals on
		 * the stored value, so setIsimg must have supplied a non-null string first.
		 */
		public boolean getIsimg() {
			return isimg.equals("1");
		}
		public void setIsimg(String isimg) {
			this.isimg = isimg;
		}
		public String getWriter() {
			return writer;
		}
		public void setWriter(String writer) {
			this.writer = writer;
		}
		
		public String getPubdate() {
			return pubdate;
		}
		public void setPubdate(String pubdate) {
			this.pubdate = pubdate;
		}
		public String getComment_total() {
			return comment_total;
		}
		public void setComment_total(String comment_total) {
			this.comment_total = comment_total;
		}
	}
}
