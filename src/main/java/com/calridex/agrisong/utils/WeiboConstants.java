/*
 * Holds the Weibo sharing settings as constants: the app key, the redirect page, and SCOPE, the
 * advanced permissions requested.
 */
package com.calridex.agrisong.utils;

public class WeiboConstants {

    			public static final String APP_KEY="YOUR_WEIBO_APP_KEY";//应用的APP_KEY
                public static final String REDIRECT_URL="http://www.sharesdk.cn";//应用的回调页
                /**
                 * SCOPE joins the permission names with commas and ends with a trailing comma.
                 */
                public static final String SCOPE =					// 应用申请的高级权限
                        "email,"
                                + "direct_messages_read,"
                                + "direct_messages_write,"
                                + "friendships_groups_read,"
                                + "friendships_groups_write,"
                                + "statuses_to_me_read,"
                                + "follow_app_official_microblog,"
                               ;
}
