/*
 * Shared helpers for paged lists and for navigation. The loadMore pair merge a freshly parsed page
 * into the list already held. The buildLoadMoreUrl overloads form the next-page request from that
 * bean's current page, optionally adding the logged-in user's uid, and buildUrl does only the uid
 * step. getClassByLinkTo, getClassByHref and getClassByEvents turn server link codes into the
 * Activity class or Intent to open, returning null for codes with no page.
 */
package com.zenvora.market2.util;

import android.app.Activity;
import android.content.Intent;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.model.BaseBean;
import com.zenvora.market2.model.User;
import com.zenvora.market2.ui.CollectsDetailActivity;
import com.zenvora.market2.ui.EventsActivity;
import com.zenvora.market2.ui.EventsDetailsActivity;
import com.zenvora.market2.ui.ExchangeCenterActivity;
import com.zenvora.market2.ui.FindDetailActivity;
import com.zenvora.market2.ui.GameCategoryRankActivity;
import com.zenvora.market2.ui.GameDetailActivity;
import com.zenvora.market2.ui.GiftBagActivity;
import com.zenvora.market2.ui.GiftBagDetailActivity;
import com.zenvora.market2.ui.LuckyDraw;
import com.zenvora.market2.ui.WebActivity;

/**
 * 公共的处理数据的类
 */
public class DataController {

	/**
	 * 加载更多数据
	 */
	public static <T extends BaseBean> boolean loadMore(T baseData, T currentData) {
		// Both beans must be non-null and report success; otherwise nothing is merged and false is
		// returned.
		if(baseData != null && baseData.isSuccess() && currentData != null && currentData.isSuccess()) {
			// Example: while holding page 2, a reply for page 3 is appended and its page info
			// copied; a repeated reply for page 2 is ignored, so the same items are not added
			// twice.
			if(currentData.getCurrentPage() > baseData.getCurrentPage()) {//现有页数大于已有页数才更新，防止重复加载
				baseData.getList().addAll(currentData.getList());
				baseData.setPage(currentData.getPage());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 加载更多数据，从原始数据中解析
	 */
	public static <T extends BaseBean> boolean loadMore(T baseData, String content) {
		// The runtime class of baseData picks the parse target, so baseData must be non-null here
		// even though the other overload tolerates null.
		Class<T> clazz = (Class<T>) baseData.getClass();
		T currentData = New.parse(content, clazz);
		return loadMore(baseData, currentData);
	}
	
	/**
	 * 刷新数据
	 */
	public static <T extends BaseBean> void refresh(Class<T> clazz, String content) {
	}
	
	/**
	 * 构建 加载更多的URL
	 */
	public static String buildLoadMoreUrl(String url, BaseBean bean, boolean fixSign) {
		// Example: current page 1 gives url + "&page=2"; the url must already hold a query string,
		// since only "&" is added.
		int page = bean.getCurrentPage() + 1;
		String ret = url + "&page=" + page;
		// The uid is added only when fixSign is set and a user is logged in.
		if(fixSign && User.getInstance().isLogin()) {
			ret += "&uid=" + User.getInstance().getUid();
		}
		return ret;
	}
	
	/**
	 * 构建 加载更多的URL
	 */
	public static String buildLoadMoreUrl(String url, BaseBean bean) {
		return buildLoadMoreUrl(url, bean, false);
	}
	
	/**
	 * 构建 加载更多的POST参数
	 */
	public static RequestParams buildLoadMoreUrl(RequestParams params, BaseBean bean, boolean fixSign) {
		// Same next-page rule as the URL form, sent as POST body fields; params is changed in
		// place and also returned.
		params.addBodyParameter("page", String.valueOf(bean.getCurrentPage() + 1));
		if(fixSign && User.isLogin()) {
			params.addBodyParameter("uid", User.getInstance().getUid());
		}
		return params;
	}

	public static RequestParams buildLoadMoreUrl(RequestParams params, BaseBean bean) {
		return buildLoadMoreUrl(params, bean, false);
	}

	/**
	 * 构建UID到URL
	 */
	public static String buildUrl(String url, boolean fixSign) {
		String ret = url;
		if(fixSign && User.getInstance().isLogin()) {
			ret += "&uid=" + User.getInstance().getUid();
		}
		return ret;
	}
	
	/**
	 * 应用开发推荐直接点击跳转处理
	 */
	public static Class<? extends Activity> getClassByLinkTo(String linkto) {
		// The constant is compared first, so a null linkto falls through every branch to null.
		if("1".equals(linkto)) {
			return GameDetailActivity.class;
		} else if("2".equals(linkto)) {
			return GiftBagDetailActivity.class;
		} else if("3".equals(linkto)) {
			// Codes 3 and 4 both open WebActivity, while codes 9 and 10 and any unknown code have
			// no page.
			return WebActivity.class;
		} else if("4".equals(linkto)) {
			return WebActivity.class;
		} else if("5".equals(linkto)) {
			return GiftBagActivity.class;
		} else if("6".equals(linkto)) {
			return GameCategoryRankActivity.class;
		} else if("7".equals(linkto)) {
			return EventsDetailsActivity.class;
		} else if("8".equals(linkto)) {
			return CollectsDetailActivity.class;
		} else if("9".equals(linkto)) {
			return null;
		} else if("10".equals(linkto)) {
			return null;
		} else if("11".equals(linkto)) {
			return EventsActivity.class;
		}
		return null;
	}
	
	/**
	 * 链接类型对应页面的Intent，带上id、url(链接类型)和name，没有对应页面时为null
	 */
	public static Intent getClassByLinkTo(Activity act, String linkto, String id, String name) {
		Class<? extends Activity> cls = getClassByLinkTo(linkto);
		if(cls == null) {
			return null;
		}
		Intent intent = new Intent(act, cls);
		intent.putExtra("id", id);
		// The "url" extra receives the link code itself, while id and name carry the target's
		// identifiers.
		intent.putExtra("url", linkto);
		intent.putExtra("name", name);
		return intent;
	}

	/**
	 * Same Intent as the four-argument form, with a null "name" extra.
	 */
	public static Intent getClassByLinkTo(Activity act, String linkto, String id) {
		return getClassByLinkTo(act, linkto, id, null);
	}

	/**
	 * Dashboard  inner
	 */
	public static Intent getClassByHref(Activity act, int href, String flag) {
		// Each case maps the href code to one screen and passes flag as that screen expects it: as
		// an ID, an article ID or a page address. Codes outside 1 to 8 return null.
		switch(href) {
			case 1://1、游戏详情 （游戏ID）
			{
				Intent intent = new Intent(act, GameDetailActivity.class);
				intent.putExtra("id", flag);
				return intent;
			}
			case 2://2、礼包详情 （礼包ID）
			{
				Intent intent = new Intent(act, GiftBagDetailActivity.class);
				intent.putExtra("id", flag);
				return intent;
			}
			case 3://3、文章详情 （文章ID）
			{
				Intent intent = new Intent(act, WebActivity.class);
				// flag is an article ID appended to the detail endpoint, which WebActivity then
				// fetches through its "url" path.
				intent.putExtra("url", "http://api.store.example/index.php?tp=andv4/article&op=glDetail&aid=" + flag);
				return intent;
			}
			case 4://4、活动详情（文章ID）
			{
				Intent intent = new Intent(act, EventsDetailsActivity.class);
				intent.putExtra("id", flag);
				return intent;
			}
			case 5://5、关往合集（合集ID）
			{
				Intent intent = new Intent(act, CollectsDetailActivity.class);
				intent.putExtra("id", flag);
				return intent;
			}
			case 6://6、抽奖
			{
				// Codes 6 and 7 open screens that take no extras, so flag is ignored.
				return new Intent(act, LuckyDraw.class);
			}
			case 7://7、积分兑换
			{
				return new Intent(act, ExchangeCenterActivity.class);
			}
			case 8://8、内部网页 （网页 URL:）
			{
				Intent intent = new Intent(act, WebActivity.class);
				// flag is loaded directly as a page address through WebActivity's "webUrl" path.
				intent.putExtra("webUrl", flag);
				return intent;
			}
		}
		return null;
	}
	
	/** 活动 */
	public static Intent getClassByEvents(Activity act, int href, String flag) {
		// Code 1 opens the native detail screen with flag as "qid", code 2 opens flag as a page in
		// WebActivity, and any other code gives null.
		switch(href) {
			case 1://原生页面
			{
				Intent intent = new Intent(act, FindDetailActivity.class);
				intent.putExtra("qid", flag);
				return intent;
			}
			case 2://H5网页 （网页 URL:）	
			{
				Intent intent = new Intent(act, WebActivity.class);
				intent.putExtra("webUrl", flag);
				return intent;
			}
		}
		return null;
	}
}
