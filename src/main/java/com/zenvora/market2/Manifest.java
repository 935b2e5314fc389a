/*
 * Declares one custom permission name as a string constant.
 */
package com.zenvora.market2;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.zenvora.market2.permission.JPUSH_MESSAGE";
    }
}
