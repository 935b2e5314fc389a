/*
 * Response wrapper for one gift's detail, successful only when the base check passes and the
 * detail is present. GiftDetailInfo extends GiftBagBean.GiftBagInfo with game fields.
 */
package com.zenvora.market2.model;

/**
 * 礼包详情bean
 */
public class GiftDetailBean extends BaseBean{
	
	private static final long serialVersionUID = -7534383740524588954L;
	private GiftDetailInfo info;
	
	public GiftDetailInfo getInfo() {
		return info;
	}
	public void setInfo(GiftDetailInfo info) {
		this.info = info;
	}
	
	@Override
	public boolean isSuccess() {
		return super.isSuccess() && info!=null;
	}
	
	/**
	 * total and platform are ints, while the other added fields stay strings.
	 */
	public static class GiftDetailInfo extends GiftBagBean.GiftBagInfo {
		
		private String game_name;
		private int total;
		private int platform;
		private String game_id;
		private String game_type;
		private String size;
		
		public String getGame_name() {
			return game_name;
		}
		public void setGame_name(String game_name) {
			this.game_name = game_name;
		}

		public int getTotal() {
			return total;
		}
		public void setTotal(int total) {
			this.total = total;
		}

		/**
		 * howget is not declared in this class; these accessors read and write the field inherited
		 * from GiftBagBean.GiftBagInfo.
		 */
		public String getHowget() {
			return howget;
		}
		public void setHowget(String howget) {
			this.howget = howget;
		}
		public int getPlatform() {
			return platform;
		}
		public void setPlatform(int platform) {
			this.platform = platform;
		}
		public String getGame_id() {
			return game_id;
		}
		public void setGame_id(String game_id) {
			this.game_id = game_id;
		}
		public String getGame_type() {
			return game_type;
		}
		public void setGame_type(String game_type) {
			this.game_type = game_type;
		}
		public String getSize() {
			return size;
		}
		public void setSize(String size) {
			this.size = size;
		}
	}
}
