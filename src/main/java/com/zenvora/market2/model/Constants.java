/*
 * Keeps the request URL strings the app uses as constants. Each endpoint is built by appending a
 * module and operation query fragment to a shared API base. Most end with an open parameter such
 * as id=, uid= or page=, so callers complete the URL by appending a value, plus any further
 * parameters, at run time.
 */
package com.zenvora.market2.model;

public class Constants {

    /**
     * Each constant here is a compile-time constant expression, so the Java compiler inlines its
     * value into every class that uses it; changing a value means recompiling those callers, not
     * just this class.
     */
    public static class Url {
        /**
         * Root of the chain: HOST appends the script path, and API_HOST appends the start of the
         * query and the route prefix, so changing the host here changes every endpoint below.
         */
        public static final String HOST_DIR = "http://mobileapi.gamestore.example";
        public static final String HOST = HOST_DIR + "/index.php";
        /**
         * Ends mid-parameter on purpose: each endpoint appends its module name directly, then the
         * op parameter after "&"; for example GUESS_LIKE is API_HOST followed by the search module
         * and the srecom operation.
         */
        public static final String API_HOST = HOST + "?tp=andv4/";
        /**
         * Has no open parameter, so it forms a full request URL by itself; any extra parameter
         * would have to start with "&".
         */
        public static final String HOME_FOCUS_PICTURE = API_HOST + "index_new&op=banner";

        /**
         * The caller appends the page number directly, e.g. RECOMMENDED + 2 asks for page 2;
         * without it the page parameter is sent empty.
         */
        public static final String RECOMMENDED = API_HOST + "guide&op=recom&page=";
        public static final String GUESS_LIKE = API_HOST + "search&op=srecom";
        public static final String SERVER_TIME = API_HOST + "gift3&op=now";

        public static final String ACTIVITY_PICTURE = API_HOST + "activity&op=actindex";
        /**
         * Constants ending in "=", like this one, take exactly the value of that last parameter;
         * any further parameters a request needs must be appended by the caller, each starting
         * with "&".
         */
        public static final String ACTIVITY_WINNER = API_HOST + "actinfo&op=winner&actid=";
        public static final String ADD_COMMENT = API_HOST + "comment&op=wcomment&id=";
        public static final String ALL_CHECKIN_DAY = API_HOST + "checkin&op=userdata&uid=";
        /**
         * NEW_BIND_VERIFICATION_PHONE_CODE uses the same op and parameter but a different module,
         * so the two are not interchangeable even though their endings match.
         */
        public static final String BIND_VERIFICATION_PHONE_CODE = API_HOST + "login&op=logbind&vercode=";
        public static final String CANCEL_COLLECTIONS = API_HOST + "collect&op=cancel&subid=";
        public static final String CHECKIN = API_HOST + "checkin&op=checkin&uid=";
        public static final String CLASSIFY_TOP = API_HOST + "game3&op=classify";
        public static final String COLLECTS_DETAILS = API_HOST + "gamezt&op=detail&ztid=";
        public static final String COLLECT_GAME_OR_LIST = API_HOST + "collect&op=collect&subtype=";
        public static final String COMMENT_LIST = API_HOST + "comment&op=list&id=";
        public static final String DASHEN = API_HOST + "quan&op=qinfo";
        public static final String DASHEN_DETAIL = API_HOST + "quan&op=con&id=";
        public static final String DASHEN_HEAD = API_HOST + "quan&op=oneinfo&qid=";
        public static final String DASHEN_ISJOIN = API_HOST + "quan&op=checkquan&qid=";
        public static final String DASHEN_JOIN = API_HOST + "quan&op=addquan&qid=";
        public static final String DASHEN_LIKE = API_HOST + "quan&op=zan&uid=";
        public static final String DASHEN_RELEASE = API_HOST + "quan";
        public static final String DASHEN_REPLY_LIST = API_HOST + "quan&op=reply&id=";
        public static final String DEFAULT_TAG_LIST = API_HOST + "tag&op=default";
        public static final String ENTITY_GIFT_GET = API_HOST + "gift3&op=getgift&giftid=";
        public static final String ENTITY_GIFT_GET_INFO = API_HOST + "gift3&op=setUI&id=";
        public static final String ENTITY_GIFT_LIST = API_HOST + "gift3&op=goodsList";
        public static final String EVENTS_DETAIL = API_HOST + "actinfo&op=actcon&actid=";
        public static final String EVENTS_DETAIL_APPLY = API_HOST + "actinfo&op=campaign&actid=";
        public static final String EVENTS_DETAIL_APPLY_SUBMIT = API_HOST + "actinfo&op=subact&uid=";
        public static final String EVENTS_DETAIL_COMMENT = API_HOST + "actinfo&op=comment&actid=";
        public static final String EVENTS_DETAIL_COMMENT_SUBMIT = API_HOST + "actinfo&op=wcomment&actid=";
        public static final String EVENTS_DETAIL_CORRELATION = API_HOST + "actinfo&op=relact&actorder=";
        public static final String EVENTS_VOTE_APPLY_SUBMIT = API_HOST + "actinfo&op=vote&uid=";
        public static final String EXTRA_ADD_GOLD = API_HOST + "checkin&op=extrastatus&uid=";
        public static final String FEED_BACK = API_HOST + "feedback&op=feedback&uid=";
        public static final String GAME_CATEGORY_RANK_BANNER = API_HOST + "banner&op=get&pos=";
        public static final String GAME_DETAIL = API_HOST + "game3&op=detail&id=";
        public static final String GAME_FUN_DATA = API_HOST + "game3&op=gb_qan&id=";
        public static final String GAME_FUN_OR_NOT_FUN = API_HOST + "game3&op=gcomment&id=";
        /**
         * Fixes gifttype to 1 ahead of gameid, so callers append only the game id; GIFTBAG_CENTER
         * calls the same module and op without that filter.
         */
        public static final String GAME_GIFT = API_HOST + "gift3&op=virlist&gifttype=1&gameid=";
        public static final String GAME_LIST = API_HOST + "game3&op=newlist";
        public static final String GET_PHONE_CODE = API_HOST + "register&op=getPhoneCode&phone=";
        public static final String GIFTBAG_CENTER = API_HOST + "gift3&op=virlist";
        public static final String GIFT_DETAIL = API_HOST + "gift3&op=detail&giftid=";
        public static final String HOT_GIFT = API_HOST + "gift3&op=hot";
        /**
         * The point value is built into the URL, so this request always sends 100; a different
         * amount needs a different URL.
         */
        public static final String HUNDRED_GOLD = API_HOST + "index_new&op=jifen&point=100";
        public static final String INDEX_EXCHANGE = API_HOST + "exchange&op=indexRecom";
        public static final String INSTALL_ADD_SCORE = API_HOST + "install&op=installed&uid=";
        public static final String JPUSH_CANCEL_TAG = API_HOST + "jgts&op=uncollect&uid=";
        public static final String LIKE_COMMENT = API_HOST + "comment&op=good&id=";
        /**
         * Differs from LOGIN_UNDERWAY_ACTIVITY_LIST only in the info value; both end with uid= and
         * need the user id appended.
         */
        public static final String LOGIN_NOJOIN_ACTIVITY_LIST = API_HOST + "actinfo&op=uactlist&info=newact&uid=";
        public static final String LOGIN_UNDERWAY_ACTIVITY_LIST = API_HOST + "actinfo&op=uactlist&info=coming&uid=";
        public static final String LUCKY_DRAW_UI = API_HOST + "lottery&op=lotpic";
        public static final String LUCKY_MEMBER = API_HOST + "lottery&op=lotinfo";
        public static final String LUCKY_PHONE = API_HOST + "lottery&op=insTel&uid=";
        public static final String MY_ALREADY_GIFTBAG = API_HOST + "gift3&op=attened&uid=";
        public static final String MY_COLLECTS_LIST = API_HOST + "collect&op=mycollect";
        /**
         * Already ends with a fixed pt parameter, so any further parameter must start with "&".
         */
        public static final String MY_EVENTS = API_HOST + "actinfo&op=myact&pt=android";
        public static final String MY_EXCHANGE_GIFTBAG = API_HOST + "exchange&op=exchanged&uid=";
        public static final String MY_GIFTBAG = API_HOST + "gift3&op=myvir_gift&uid=";
        public static final String NEW_BIND_VERIFICATION_PHONE_CODE = API_HOST + "newlogin&op=logbind&vercode=";
        /**
         * Shares the op and first parameter name with REGISTER but uses a different module; the
         * name value is appended by the caller.
         */
        public static final String NEW_REGISTER = API_HOST + "newregister&op=register&name=";
        public static final String NEW_VERIFICATION_PHONE_CODE = API_HOST + "newregister&op=verPhoneCode&code=";
        public static final String RECOMMEND_SUBSCRIPTION = API_HOST + "index_new&op=recommand";
        public static final String REGISTER = API_HOST + "register&op=register&name=";
        public static final String REPLY_COMMENT = API_HOST + "comment&op=replay&pid=";
        public static final String REPLY_COMMENT_LIST = API_HOST + "comment&op=detail&id=";
        public static final String SEARCH_LIST = API_HOST + "search&op=list&listType=";
        public static final String SHAKE = API_HOST + "gift3&op=rock&giftid=";
        public static final String START_LUCKY = API_HOST + "lottery&op=setprize&uid=";
        public static final String STRATEGY_DETAIL = API_HOST + "article&op=glDetail&aid=";
        public static final String STRATEGY_LIST = API_HOST + "article&op=glList&gameid=";
        public static final String SUBJECT_DETAIL = API_HOST + "gameset&op=detail&id=";
        public static final String SUBJECT_LIST = API_HOST + "gameset&op=list";
        public static final String TAG_RECOMMEND_LIST = API_HOST + "tag&op=list&tagid=";
        public static final String TODAY_ISCHECKIN = API_HOST + "checkin&op=ischeck&uid=";
        public static final String TODAY_LUCKY = API_HOST + "lottery&op=todaytimes&uid=";
        public static final String UNLOGIN_ACTIVITY_LIST = API_HOST + "actinfo&op=actlist";
        public static final String UPDATE = API_HOST + "upgrade&op=android&ver=";
        /**
         * Ends in url=, so the appended value sits inside the query string and has to be
         * percent-encoded, or any "&" or "?" it contains would be read as separate parameters.
         */
        public static final String UPLOAD_AVATAR = API_HOST + "personCen&op=headpic&url=";
        public static final String USER_INFO = API_HOST + "personCen&op=userscore&uid=";
        public static final String VERIFICATION_PHONE_CODE = API_HOST + "register&op=verPhoneCode&code=";
    }

}
