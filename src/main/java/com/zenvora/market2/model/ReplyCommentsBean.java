package com.zenvora.market2.model;

import java.util.List;

/**
 * Response bean for a comment and its replies (comment&op=detail).
 */
public class ReplyCommentsBean extends BaseBean {

    private static final long serialVersionUID = 2714365981169390861L;
    private ReplyCommentsInfo info;

    public ReplyCommentsInfo getInfo() {
        return info;
    }

    @Override
    public boolean isSuccess() {
        // Checks only that info exists. A present info with a null question still passes here, so
        // callers also need info.isSuccess().
        return super.isSuccess() && info != null;
    }

    public static class ReplyCommentsInfo extends BaseInfo {

        private static final long serialVersionUID = -4475858964626634615L;
        private Question question;
        private List<Answer> answer;

        public Question getQuestion() {
            return question;
        }

        public List<Answer> getAnswer() {
            return answer;
        }

        /**
         * This is the only writable part of info; the question has no setter.
         */
        public void setAnswer(List<Answer> answer) {
            this.answer = answer;
        }

        /**
         * True when the comment itself is present; the replies may still be null.
         */
        public boolean isSuccess() {
            return question != null;
        }

        /**
         * The comment replied to; ansCount is its number of replies.
         */
        public static class Question extends CommentBean.CommendInfo {

            private static final long serialVersionUID = 4116816364140992010L;
            /**
             * Kept as the server's string, so parse it before doing any arithmetic on it.
             */
            private String ansCount;

            public String getAnsCount() {
                return ansCount;
            }
        }

        /**
         * One reply with its author's head picture.
         */
        public static class Answer extends CommentBean.CommendInfo {

            private static final long serialVersionUID = -685411874239162736L;
            private String hpic;

            public String getHpic() {
                return hpic;
            }

            public void setHpic(String hpic) {
                this.hpic = hpic;
            }
        }
    }
}
