/*
 * Response wrapper holding one numeric-string count inside an AmoyInfo.
 */
package com.zenvora.market2.model;

public class AmoyBean extends BaseBean{

	private static final long serialVersionUID = -1522464877141777205L;
	/**
	 * Starts as an empty object, so isSuccess's null check fails only if setInfo(null) is called.
	 */
	private AmoyInfo info = new AmoyInfo();

	public AmoyInfo getInfo() {
		return info;
	}
	public void setInfo(AmoyInfo info) {
		this.info = info;
	}
	
	@Override
	public boolean isSuccess() {
		return super.isSuccess() && info!=null;
	}
	
	public static class AmoyInfo extends BaseInfo{
		
		private static final long serialVersionUID = 802550076789516985L;
		private String number;
		
		public String getNumber() {
			return number;
		}
		public void setNumber(String number) {
			this.number = number;
		}
	}
}
