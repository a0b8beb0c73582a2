/*
 * Builds every backend and socket URL once, at class initialization, from a base that depends on
 * the rennelio.host system property. When the property is absent, the public hosts are used and
 * the port constants do not appear in the results. Each endpoint is the chosen base plus a fixed
 * path, so a value read later reflects the property as it was when the class first loaded.
 */
package com.rennelio.Objects;

public class Constants {

    // -Drennelio.host=127.0.0.1 points the backend, its socket and the social network at that machine
    public static String LOCAL_HOST = System.getProperty("rennelio.host");
    private static String BACKEND_IP = "https://service.example/api";
    private static String PORT = "3008";
    private static String SOCKET_PORT = "3138";
    public static String LOCAL_IP = "http://" + (LOCAL_HOST != null ? LOCAL_HOST : "192.168.1.68") + ":" + PORT + "/api";

    /**
     * Reassigning LOCAL_HOST or LOCAL_IP after class load changes nothing here or in the endpoints
     * below, because they were concatenated once.
     */
    private static String BACKEND_HOST = LOCAL_HOST != null ? LOCAL_IP : BACKEND_IP;

    public static String SOCKET_IP = "https://service.example";
    public static String LOCAL_SOCKET_IP = "http://" + (LOCAL_HOST != null ? LOCAL_HOST : "192.168.1.68") + ":" + SOCKET_PORT;
    public static String SOCKET_HOST = LOCAL_HOST != null ? LOCAL_SOCKET_IP : SOCKET_IP;

    public static String FEND_HOST = "https://service.example";




    public static String UPDATE_NOTIFICATION_TOKEN = BACKEND_HOST + "/update-notification-token";
    public static String CONNECT_ACCOUNT = BACKEND_HOST + "/connect-account/v2";
    public static String USER = BACKEND_HOST + "/user";
    public static String CONFIGURATION = BACKEND_HOST + "/configuration";
    public static String UPDATE_FOLLOW_LIST = BACKEND_HOST + "/update-follow-list";
    public static String CHECK_HIDE_ME = BACKEND_HOST + "/web/user/hide-me";
    public static String CHECK_HIDDEN_MODE = BACKEND_HOST + "/web/user/hidden-mode";
    public static String DASHBOARD = BACKEND_HOST + "/dashboard";
    public static String STORY_HIDERS_CHECK_LIST = BACKEND_HOST + "/user/storyHidersCheckList";
    public static String STORY_HIDERS = BACKEND_HOST + "/dashboard/story-hiders";
    public static String FOLLOW_LIST = BACKEND_HOST + "/user/followList";
    public static String TRAY = BACKEND_HOST + "/stories";
    public static String STORY_HIDERS_CHECK_LIST_DETAILS = BACKEND_HOST + "/user/storyHidersCheckListWithDetails";
    public static String STORY_HIDERS_AUTO_RENEW_UPDATE = BACKEND_HOST + "/user/changeStoryHidersRenewal";
    public static String MAGIC_LINK = BACKEND_HOST + "/sign-in-with-link";
    public static String SUBSCRIPTIONS = BACKEND_HOST + "/subscriptions";
    /**
     * Built on FEND_HOST, so the host override does not redirect order creation, unlike
     * APPROVE_ORDER.
     */
    public static String CREATE_ORDER = FEND_HOST + "/order";
    public static String APPROVE_ORDER = BACKEND_HOST + "/approve/order";
    public static String PRESENCE_UPDATE = BACKEND_HOST + "/presence/update";
    public static String PRESENCE_HIT = BACKEND_HOST + "/presence/hit";
    public static String PRODUCTS = BACKEND_HOST + "/products";
    public static String PRODUCTSSTORYHIDERS = BACKEND_HOST + "/products/story-hiders";


    /**
     * Contains the literal :userId segment, which nothing in this class replaces.
     */
    public static String ANONYM_STORY_VIEWER = BACKEND_HOST + "/story/:userId/view";
    public static String QUERY_FEED = BACKEND_HOST + "/query/v2/feed";
    public static String QUERY_SAVE = BACKEND_HOST + "/query/save";
    /**
     * Ends in a slash, so an identifier can be appended directly to form the full path.
     */
    public static String QUERY_FOLLOW_LIST = BACKEND_HOST + "/query/followList/";
    public static String QUERIES = BACKEND_HOST + "/dashboard/queries";
    public static String QUERIES_TO_ME = BACKEND_HOST + "/dashboard/queriesToMe";
    public static String FRIENDS = BACKEND_HOST + "/dashboard/rennelioFriends";

    /**
     * Points to a fixed external lookup service over plain HTTP and ignores the host override.
     */
    public static String IP_LOOKUP = "http://ip-api.com/json";
    public static String UPDATE_IP_INFO = BACKEND_HOST + "/update-ip-info";

}
