/*
 * Holds the user returned by login and user-centre responses. info carries the user's fields, and
 * isSuccess requires both a passing base status and a present info. needBoundPhone reads the
 * inherited status to single out the bound-phone case. UserInfo combines fields filled by the
 * parser with setters that overwrite single fields on an already parsed object.
 */
package com.zenvora.market2.model;

/**
 * Response bean for login and the user centre (newlogin, personCen&op=userscore, app API u_center and
 * user_info).
 */
public class UserBean extends BaseBean {

    private static final long serialVersionUID = -607266777959732616L;
    private UserInfo info;

    public UserInfo getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // Returns false whenever info is absent, whatever the status, so a status-3 response needs
        // needBoundPhone to tell it apart from other failures.
        return super.isSuccess() && info != null;
    }

    /**
     * True when a login failed only because the account has no phone bound yet (status 3).
     */
    public boolean needBoundPhone() {
        // status is inherited from BaseBean. Only the exact value 3 gives true, and every other
        // failure code gives false.
        return status == 3;
    }

    /**
     * The user; headpic is the old API's avatar, hpic the app API's one. A score of -1 means no gold
     * account.
     */
    public static class UserInfo extends BaseInfo {

        private static final long serialVersionUID = -1565159770709120713L;
        private String uid;
        private String username;
        private String level;
        private String headpic;
        /**
         * Parsed as an int, so a response without a score field leaves it at 0, not -1. Only an
         * explicit -1 marks the no-gold-account case.
         */
        private int score;
        private String hpic;
        private String nickname;
        private String detail_address;
        private String sex;
        private String receiver;
        private String qq;
        private String phone;
        /**
         * is_complete, is_sign, message and task_ver are ints, so each one stays 0 when the
         * response omits it.
         */
        private int is_complete;
        private int is_sign;
        private int message;
        private int task_ver;

        public String getUid() {
            return uid;
        }

        public String getUsername() {
            return username;
        }

        public String getLevel() {
            return level;
        }

        public String getHeadpic() {
            return headpic;
        }

        public int getScore() {
            return score;
        }

        /**
         * Overwrites the parsed score in place, and a value of -1 keeps its no-gold-account
         * meaning.
         */
        public void setScore(int score) {
            this.score = score;
        }

        public String getHpic() {
            return hpic;
        }

        public void setHpic(String hpic) {
            this.hpic = hpic;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getDetail_address() {
            return detail_address;
        }

        public void setDetail_address(String detail_address) {
            this.detail_address = detail_address;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getReceiver() {
            return receiver;
        }

        public void setReceiver(String receiver) {
            this.receiver = receiver;
        }

        public String getQq() {
            return qq;
        }

        public void setQq(String qq) {
            this.qq = qq;
        }

        public String getPhone() {
            return phone;
        }

        public int getIs_complete() {
            return is_complete;
        }

        public void setIs_complete(int is_complete) {
            this.is_complete = is_complete;
        }

        public int getIs_sign() {
            return is_sign;
        }

        public void setIs_sign(int is_sign) {
            this.is_sign = is_sign;
        }

        public int getMessage() {
            return message;
        }

        public void setMessage(int message) {
            this.message = message;
        }

        public int getTask_ver() {
            return task_ver;
        }

        public void setTask_ver(int task_ver) {
            this.task_ver = task_ver;
        }
    }
}
