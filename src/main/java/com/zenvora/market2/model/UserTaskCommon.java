/*
 * Plain holder for the common task counters and sign-in state.
 */
package com.zenvora.market2.model;

public class UserTaskCommon{

	/**
	 * 玩游戏累计
	 */
	private int games;
	
	/**
	 * 今日下载游戏
	 */
	private int today_down;
	
	/**
	 * 签到
	 */
	private int is_sign;
	
	private String sign_score;

	public int getGames() {
		return games;
	}

	public void setGames(int games) {
		this.games = games;
	}

	public int getToday_down() {
		return today_down;
	}

	public void setToday_down(int today_down) {
		this.today_down = today_down;
	}

	/**
	 * Returned as the raw int, unlike CheckHistoryBean.CheckInfo, which converts its is_sign to a
	 * boolean.
	 */
	public int getIs_sign() {
		return is_sign;
	}

	public void setIs_sign(int is_sign) {
		this.is_sign = is_sign;
	}

	public String getSign_score() {
		return sign_score;
	}

	public void setSign_score(String sign_score) {
		this.sign_score = sign_score;
	}
}
