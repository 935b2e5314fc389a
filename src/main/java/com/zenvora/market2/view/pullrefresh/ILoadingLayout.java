package com.zenvora.market2.view.pullrefresh;

public interface ILoadingLayout {
	/**
	 * States a loading layout moves through; LOADING is deprecated.
	 */
	public enum State {
		/**
		 * 无状态
		 */
		NONE,

		/**
		 * 重置状态
		 */
		RESET,

		/**
		 * 下拉刷新。
		 */
		PULL_TO_REFRESH,

		/**
		 * 释放刷新。
		 */
		RELEASE_TO_REFRESH,

		/**
		 * 正在刷新。
		 */
		REFRESHING,

		/**
		 * 正在加载
		 */
		@Deprecated
		LOADING,

		/**
		 * 没有更多数据
		 */
		NO_MORE_DATA
	}

	/**
	 * 获取正在加载视图容器内容视图大小（高度或宽度）
	 * 
	 * @return
	 */
	public int getContentSize();

	/**
	 * 获取当前状态。
	 * 
	 * @return
	 */
	public State getState();

	/**
	 * 设置状态
	 * 
	 * @param state
	 */
	public void setState(State state);

	/**
	 * 下拉监听事件
	 * 
	 * @param scale
	 *            下拉比例（因为滑动距离会超出图片的距离，需要设置为0-1）
	 */
	public void onPull(float scale);
}
