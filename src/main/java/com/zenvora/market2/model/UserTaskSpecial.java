/*
 * Plain holder for one special task's identifiers, display text, counters and reward. Each field
 * is read and written through a matching getter and setter, with no validation or conversion.
 */
package com.zenvora.market2.model;

public class UserTaskSpecial{

	/**
	 * 任务id
	 */
	private String id;
	
	/**
	 * 任务游戏id
	 */
	private String glid;
	
	/**
	 * 任务名称
	 */
	private String task_name;
	
	/**
	 * 任务icon
	 */
	private String icon;
	
	/**
	 * 任务描述
	 */
	private String task_desc;
	
	/**
	 * 任务对象
	 */
	private String task_object;
	
	/**
	 * 任务模式
	 */
	private int task_model;
	
	/**
	 * 任务类别
	 */
	private String task_type;
	
	/**
	 * 每日次数
	 */
	private int times_day;
	
	/**
	 * 累计次数
	 */
	private int cumulative_number;
	
	/**
	 * 奖励
	 */
	private float reward;

	/**
	 * 完成次数
	 */
	private int complete_times;
	
	/**
	 * 是否完成
	 */
	private int is_complete;

	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGlid() {
		return glid;
	}

	public void setGlid(String glid) {
		this.glid = glid;
	}

	public String getTask_name() {
		return task_name;
	}

	public void setTask_name(String task_name) {
		this.task_name = task_name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getTask_desc() {
		return task_desc;
	}

	public void setTask_desc(String task_desc) {
		this.task_desc = task_desc;
	}

	public String getTask_object() {
		return task_object;
	}

	public void setTask_object(String task_object) {
		this.task_object = task_object;
	}

	/**
	 * Returned as an int, so a caller that compares it with a string value must convert it first.
	 */
	public int getTask_model() {
		return task_model;
	}

	public void setTask_model(int task_model) {
		this.task_model = task_model;
	}

	public String getTask_type() {
		return task_type;
	}

	public void setTask_type(String task_type) {
		this.task_type = task_type;
	}

	public int getTimes_day() {
		return times_day;
	}

	public void setTimes_day(int times_day) {
		this.times_day = times_day;
	}

	public int getCumulative_number() {
		return cumulative_number;
	}

	public void setCumulative_number(int cumulative_number) {
		this.cumulative_number = cumulative_number;
	}

	/**
	 * Stored as a float, so concatenating it into text prints a decimal: a reward of 10 becomes
	 * "10.0", and values such as 0.1 are not held exactly.
	 */
	public float getReward() {
		return reward;
	}

	public void setReward(float reward) {
		this.reward = reward;
	}

	public int getComplete_times() {
		return complete_times;
	}

	public void setComplete_times(int complete_times) {
		this.complete_times = complete_times;
	}

	/**
	 * A raw int flag with no boolean conversion; callers decide which values count as complete.
	 */
	public int getIs_complete() {
		return is_complete;
	}

	public void setIs_complete(int is_complete) {
		this.is_complete = is_complete;
	}
	
	
}
