/*
 * Collects the app's string and number constants: server operation names (OP_), suggestion types
 * (SUGG_), relative web page paths (HTML_PATH_), display labels, tag and setting keys, file
 * suffixes, cache directory names and charset names. It extends the library's AppConfig, so that
 * class's accessible static members are also reachable through this name. Most fields are static
 * final compile-time constants, which Java copies into each class that reads them, so a changed
 * value needs those classes rebuilt. DEFAULTSPLIT and SESSIONID are instead computed when the
 * class is initialised, and SEQ and TRADITIONAL are not final. Several names share one value.
 */
package com.evrovan.medicalrecord.config;

import com.evrovan.medicalrecord.util.AppUtil;

public class AppConfig extends com.evrovan.medicinelib.config.AppConfig {
    /*****************************************************************
     *                           产品信息
     *****************************************************************/
    public static final String APPSOURCE = "zhongyian";
    /**
     * Besides naming the app, APPNAME is hashed into SESSIONID below.
     */
    public static final String APPNAME = "ya";
    public static final String APPNAMEDEFAULT = "大象中医";
    public static final String ARTICLE = "中医微文";
    /**
     * HTML_PATH_ values are relative paths that begin with a slash and carry no host or scheme.
     */
    public static final String HTML_PATH_ANSWER = "/zhongyibang/yian/answer";

    public static final String HTML_PATH_LEVEL = "/zhongyibang/yian/level";
    /**
     * Paths that end in a slash, such as this one, HTML_PATH_PATENT and HTML_PATH_VIDEO, let a
     * value be appended straight on as the last path segment; the other paths would need a
     * separator added first.
     */
    public static final String HTML_PATH_CASE = "/zhongyibang/case/index/";
    public static final String HTML_PATH_CASE_DETAIL = "/zhongyibang/case/list/";
    public static final String HTML_PATH_CASE_DETAIL_NEW = "/zhongyibang/yian/case_detail/";
    public static final String HTML_PATH_FOOD = "/zhongyibang/food";
    public static final String HTML_PATH_FOOD_DETAIL = "/zhongyibang/food/list";

    /**
     * Unlike most paths here, this one, HTML_PATH_HERB and HTML_PATH_NOTE name .php scripts
     * outside /zhongyibang.
     */
    public static final String HTML_PATH_PRESC = "/shifang/prescriptionDetail.php";
    public static final String HTML_PATH_PATENT = "/zhongyibang/yian/patent_presc_detail/";

    public static final String HTML_PATH_WEEKLY = "/zhongyibang/weekly";
    public static final String HTML_PATH_RECOMM = "/zhongyibang/yian/recommend";
    public static final String HTML_PATH_VIDEO = "/zhongyibang/yian/video_list/";
    public static final String HTML_PATH_AGREEMENT = "/zhongyibang/yian/agreement.html";
    public static final String HTML_PATH_APP_DOWNLOAD = "/zhongyibang/yian/download";
    public static final String HTML_PATH_SHARE_AUDIO_ALBUM = "/zhongyibang/yian/audio_album";
    public static final String HTML_PATH_SHARE_AUDIO_DETAIL = "/zhongyibang/yian/audio_detail";
    public static final String HTML_PATH_SHARE_VIDEO_ALBUM = "/zhongyibang/yian/video_album";
    public static final String HTML_PATH_VIDEO_DETAIL = "/zhongyibang/yian/video_detail/";
    public static final String HTML_PATH_BOOKLIST_SHARE = "/zhongyibang/yian/book_list";
    public static final String HTML_PATH_NOTE = "/yian/util/note.php";
    public static final String HTML_YIAN_SHARE = "/zhongyibang/yian/share";

    /**
     * MODE picks one of these two values; because it is a final constant, switching it needs a
     * code change and a rebuild.
     */
    public static final int ONLINEMODE = 1;
    public static final int DEVELOPMODE = 0;

    public static final String APPUSERAGENT = "zhongyiRose";
    /**
     * Charset names for String and byte conversions; an unknown name makes those calls throw
     * UnsupportedEncodingException.
     */
    public static final String GBKENCODE = "gbk";
    public static final String NOTETYPE = "note";
    public static final String NOTECONTACT = "noteContact";
    public static final String SYNC = "sync";
    public static final int MODE = ONLINEMODE;
    public static final String BOOK = "中医典籍";
    /**
     * First directory level for app files; BookDownload joins it with FILESEPARATOR and
     * BOOK_DISK_CACHE to get medical_record/book_download.
     */
    public static final String SECONDARYDIR = "medical_record";
    /*****************************************************************
     *                            API
     *****************************************************************/


    public static final String OP_HOMEPAGE = "zyb_homepage";
    /**
     * OP_ values are operation names passed to AppUtil.getTcmUrl together with a query string, as
     * BookDownload does for the book content and directory requests.
     */
    public static final String OP_HOT_POINTS = "zyb_point_homepage";

    public static final String OP_SHARE_APP = "zyb_share_app";
    public static final String OP_FEED_BACK = "zyb_feedback";
    public static final String OP_SEARCH = "zyb_search_content";


    public static final String OP_SEARCH_CASE = "zyb_search_case";

    public static final String OP_FAV_LIST = "zyb_favorite_list";
    public static final String OP_FAV_ADD = "zyb_add_favorite";
    public static final String OP_FAV_DEL = "zyb_del_favorite";
    public static final String OP_LOCATION = "zyb_location";

    public static final String OP_SUGG = "zyb_suggestion";
    public static final String SUGG_SUFFIX = "";
    public static final String SUGG_TAG = "sugg_tag";
    public static final String SUGG_CASE = "zyb_case_suggestion";
    public static final String SUGG_FOOD = "zyb_food";
    public static final String SUGG_POINT = "zyb_point_suggestion";
    public static final String SUGG_DISEASE = "zyb_disease_to_office";
    public static final String SUGG_DRUG = "zyb_drug_suggestion";
    public static final String SUGG_HERB = "mszy_herb";
    /**
     * Same value as SUGG_TOOL_COMBINE below, so code that compares strings cannot tell the two
     * apart.
     */
    public static final String SUGG_TOOL_ALL = "ya_yian_tool_combine";
    public static final String SUGG_TOOL_AUDIO_COMBINE = "ya_audio_combine";
    public static final String SUGG_TOOL_COMBINE = "ya_yian_tool_combine";
    public static final String SUGG_TOOL_AUDIO_ALBUM = "ya_audio_album";
    /**
     * Equal to SUGG_CASE above.
     */
    public static final String SUGG_TOOL_CASE = "zyb_case_suggestion";
    public static final String SUGG_TOOL_VIDEO = "ya_video_expert";
    public static final String SUGG_TOOL_AUDIO = "ya_audio";
    public static final String SUGG_TOOL_PRESC = "zyb_presc_suggestion";
    public static final String SUGG_TOOL_BOOK_ALL = "book_all";
    public static final String SUGG_TOOL_BOOK = "book";
    /**
     * Shares the value "book" with SUGG_TOOL_BOOK, just as OP_HERB shares "herb" with
     * SUGG_TOOL_HERB.
     */
    public static final String SUGG_TOOL_BOOK_SEARCH = "book";
    public static final String SUGG_TOOL_HERB = "herb";
    public static final String SUGG_TOOL_HERB_CLASS = "herb_class";
    public static final String SUGG_TOOL_HERB_COMBINE = "herb_combine";
    public static final String SUGG_TOOL_PATENT = "ya_patent_presc";
    public static final String SUGG_TOOL_PONIT_COMBINE = "point_combine";
    public static final String SUGG_TOOL_PONIT_DISEASE = "ya_points_disease";
    public static final String SUGG_TOOL_PONIT_SUGGESTION = "zyb_point";
    public static final String QA_DONE = "qa_done";
    public static final String AUTO_NOTIFY = "auto_notify";
    public static final String TIPS_VOICE = "tips_voice";
    public static final String TIPS_RECORD = "tips_record";
    public static final String VOICE_PERMISSION_CHECK = "voice_permssion";

    public static final String SUGG_CLASSIC_PRESC = "classical_presc_suggestion"; //经方 -> 方剂
    public static final String SUGG_PATIENT = "ya_user_consilia"; //模板 -> 医案
    public static final String SUGG_MR_SEARCH = "ya_consilia_search";  //大象中医 搜索模板 -> 医案
    public static final String SUGG_TEMPLATE_SEARCH = "ya_presc_search";  //大象中医 搜索模板


    public static final String MR = "mr";
    /**
     * Appended to the entry id when BookDownload names book files, so id 42 gives 42.txt; the
     * leading dot is part of the value, as with the audio and wav suffixes.
     */
    public static final String BOOK_FILE_SUFFIX = ".txt";
    public static final String OP_YA_INVITE = "zyb_get_invite";

    public static final String COMBINE_TAG = "combine_tag";
    public static final String ARTICLE_TAG = "article_tag";
    public static final String DISEASE = "疾病";
    public static final String HERB_TAG = "herb_tag";
    public static final String HERB = "中药";
    public static final String PATENT = "中成药";
    public static final String PATENT_TAG = "patent_tag";
    public static final String FAV_TIPS = "fav_tips";
    public static final String SETTING_HEAD_URL = "head_url";
    public static final String SETTING_NICKNAME = "nickname";
    public static final String WEEKLY_RECOMMEND_ID = "weekly_recommend_id";

    public static final String OP_WEEKLY_LIST = "zyb_weekly_list";
    public static final String OP_WEIWEN_LIST = "ya_weiwen_list";
    public static final String WEEKLY_TAG = "weekly_tag";
    public static final String OP_SEARCH_HERB = "zyb_search_herb";
    public static final String OP_BIND_PHONE = "sf_bind_phone";
    public static final String OP_CONSILIA_NLP = "ya_consilia_nlp";
    public static final String OP_QA_LOG = "zyb_add_qa_log";
    public static final String OP_PUSH_TOKEN = "zyb_set_push_token";
    public static final String OP_VIDEO_CATE = "zyb_video_cate"; // 视频专家分类
    public static final String OP_VIDEO_LIST = "zyb_video_list"; // 视频专家内容列表
    public static final String OP_AUDIO_CATE = "zyb_audio_cate";//有声讲堂
    public static final String OP_AUDIO_ALBUM_LIST = "zyb_audio_album_list";//有声讲堂专辑
    public static final String OP_AUDIO_ALBUM_DETAIL = "zyb_audio_album_detail";//有声讲堂专辑详情
    public static final String OP_INFORMATION_CATE = "zyb_information_cate";
    public static final String OP_VIDEO_ALBUM_LIST = "zyb_video_album_list";
    public static final String OP_VIDEO_ALBUM = "zyb_video_album";
    public static final String OP_AUDIO_DETAIL = "zyb_audio_detail";//专辑详情
    public static final String LOGDIR = "uigs_log";
    /**
     * SEQ and TRADITIONAL are public, static and not final: they start at 0, any class may
     * reassign them, this class adds no synchronisation, and no value is kept past the process.
     */
    public static int SEQ = 0;
    public static int TRADITIONAL = 0;
    /**
     * An absolute http URL, unlike the relative HTML_PATH_ values.
     */
    public static final String  DEFAULT_SHARE_IMAGE = "http://img.example/app/share.jpg";

    public static final String OP_MR_UPDATE = "ya_consilia_update";  //创建更新病人医案
    public static final String OP_POINT_LIST = "zyb_point_list";//经络穴位列表
    public static final String OP_POINT_DISEASE_LIST = "zyb_point_disease_list";

    public static final int LOAD_NUM = 20;
    public static final int HISTORY_NUM = 10;

    /**
     * OP_GET_USER_INFO below has the same value.
     */
    public static final String OP_USER_INFO = "get_userinfo";

    public static final String OP_MR_LIST = "ya_consilia_list";// 医案列表
    public static final String OP_GET_AUTH_CODE = "get_authcode";
    public static final String OP_GET_USER_INFO = "get_userinfo";
    /**
     * Same value as OP_CODE_LOGIN further down.
     */
    public static final String OP_REGISTER = "sf_login_code";
    public static final String OP_GET_USER_INFO_CONFIG = "get_userinfo_config";
    public static final String OP_SET_USER_INFO = "set_userinfo";

    public static final String OP_GET_FAV = "zyb_get_favorite";
    public static final String OP_YA_ANNO_DELETE = "ya_anno_del";
    public static final String OP_LOGIN_WECHAT = "sf_login_wechat";
    public static final String OP_BIND_WECHAT = "sf_bind_wechat";
    public static final String PERMISSIONREQ = "permissionReq";
    public static final String OP_LOGOUT = "sf_login_out";
    public static final String OP_SHARE_CONTENT = "zyb_share_content";
    public static final String OP_BOOK_ALBUM_LIST = "zyb_book_album_list";
    public static final String OP_BOOK_ALBUM_DETAIL_LIST = "zyb_book_album_detail";
    /**
     * Sent with "&id=" and the book id to fetch a book's directory file; OP_BOOK_CONTENT adds
     * "&start=0" for the content file.
     */
    public static final String OP_BOOK_DIR = "zyb_book_dirlist";
    public static final String OP_BOOK_CONTENT = "zyb_book_content";
    public static final String OP_BOOK_CATA = "zyb_book_cata";
    public static final String OP_CASE_LIST = "zyb_case_list";
    public static final String OP_BOOK_HOMEPAGE = "zyb_book_homepage";
    public static final String GONGXINBUVERSION = "gongxinversion";

    public static final String OP_PRESC_LIST_BY_HERB= "zyb_presc_by_herb";
    public static final String OP_BOOK_DETAIL = "zyb_book_detail";
    public static final String OP_PRESC_RECOMMEND = "presc_recomm";
    public static final String OP_PATENT_PRESC_HOME= "zyb_patent_presc_homepage";
    public static final String OP_PATENT_PRESC_LIST= "zyb_patent_presc_list";
    public static final String OP_PATENT_PRESC_LIST_BY_HERB= "zyb_patent_presc_by_herb";

    /**
     * Same value as PRESC_TAG below, despite the OP_ prefix.
     */
    public static final String OP_PRESC_TAG = "presc_tag";
    public static final String POINTS = "经络穴位";
    public static final String OP_HERB = "herb";
    public static final String OP_PRESC_DETAIL = "presc";
    public static final String PRESC = "方剂";
    public static final String CASE = "名家医案";
    public static final String CASE_TAG = "case_tag";
    public static final String PRESC_TAG = "presc_tag";
    public static final String BOOK_TAG = "book_tag";
    public static final String POINTS_TAG = "points_tag";
    public static final String AUDIO_TAG = "audio_tag";
    public static final String AUDIO = "有声讲堂";
    public static final String ALBUM = "专辑";
    public static final String VIDEO_TAG = "video_tag";
    public static final String VIDEO = "经典视频";
    /**
     * AUDIOFILESUFFIX at the end holds the same value.
     */
    public static final String MP3FILESUFFIX = ".mp3";
    public static final String BOOK_SEARCH = "典籍全文";
    public static final String BOOK_SEARCH_TAG = "book_search_tag";
    public static final String EXITCODE = "15";
    public static final String CLASS = "功效";
    /**
     * Cache directory names; BOOK_DISK_CACHE is the one BookDownload places book files in.
     */
    public static final String IMGDISKCACHE = "disk_images";
    public static final String VOICEDISKCACHE = "voice";
    /**
     * Same charset name as UTF8ENCODE.
     */
    public static final String DEFAULTENCODE = "utf-8";
    public static final String PUSHSERVICECLIENTID = "pushserviceclientid";
    public static final int SPLASH_DURATION = 3000;
    public static final String AUDIODISKCACHE = "audio_download";

    /*****************************************************************
     *                          文件格式
     *****************************************************************/

    public static final String WAVFILESUFFIX = ".wav";
    public static final String PCMFILESUFFIX = ".pcm";

    /*****************************************************************
     *                         其他属性
     *****************************************************************/

    public static final String PRODUCTID = "zhongyi";
    public static final String UTF8ENCODE = "utf-8";
    public static final String FILESCHEMA = "file://";
    /**
     * A fixed forward slash rather than the platform separator; BookDownload uses it to join cache
     * directory names.
     */
    public static final String FILESEPARATOR = "/";
    /**
     * One character with code 7, built through String.valueOf, so it is not a compile-time
     * constant and is set when AppConfig is initialised.
     */
    public static final String DEFAULTSPLIT = String.valueOf((char) 7);
    /**
     * AppUtil.getMD5 runs once, at AppConfig initialisation, over the current milliseconds, a tab
     * and APPNAME. The id therefore stays fixed for the life of the process and depends on the
     * clock at the moment the class is first loaded.
     */
    public static final String SESSIONID = AppUtil.getMD5(System.currentTimeMillis() + "\t" + AppConfig.APPNAME);
    public static final String HTTPSCHEMA = "http://";
    public static final String HTTPSSCHEMA = "https://";
    /**
     * A custom scheme in the same form as HTTPSCHEMA and HTTPSSCHEMA.
     */
    public static final String NATIVE_PROTOCOL = "elephant://";
    /**
     * MedicalRecordResponseCallback compares a response's "code" field with this value.
     */
    public static final String ERROR ="error";
    /**
     * Log file name; LOGDIR above names a directory with the same base.
     */
    public static final String UIGSLOG = "uigs_log.txt";
    public static final String NORMAL = "normal";
    public static final String CLICK_SUFFIX = "";
    public static final String SUGG_MORE_SUFFIX = "";
    public static final String ENTRY_SUGG_SUFFIX = "";


    /**
     * These favou_ operations are separate from the zyb_ operations OP_FAV_LIST, OP_FAV_ADD and
     * OP_FAV_DEL above; the two sets share no values.
     */
    public static  final String OP_FAVORITE_LIST = "favou_list";
    public static  final String OP_FAVORITE_ADD = "favou_add";
    public static  final String OP_FAVORITE_DELETE = "favou_del";
    public static  final String OP_FAVORITE_DELETE_ONE = "favou_del_one";

    /**
     * These share the ya_anno_ prefix with OP_YA_ANNO_DELETE above.
     */
    public static  final String OP_YA_ANNO_ADD  = "ya_anno_add";
    public static  final String OP_YA_ANNO_ALL  = "ya_anno_all_list";
    public static  final String OP_PASSWORD_LOGIN  = "sf_login_sec";
    public static  final String OP_CODE_LOGIN  = "sf_login_code";
    public static final String OP_YA_ANNO_GROUP  = "ya_anno_group_list";
    /**
     * OP_MRS_ operations use the ya_directory_ prefix while OP_MR_ operations use ya_consilia_,
     * even though the two names differ only by the S.
     */
    public static final String OP_MRS_DELETE = "ya_directory_del";
    public static final String OP_MRS_LIST = "ya_directory_list";
    public static final String OP_MRS_UPDATE = "ya_directory_update";
    public static final String OP_MR_DELETE = "ya_consilia_del";   // 删除病人
    public static final String OP_MR_SHARE = "ya_consilia_share";
    public static final String OP_MODIFY_PASSWORD = "sf_mod_sec";
    public static final String OP_NOTE_ADD = "sf_note_add";
    public static final String OP_NOTE_UPDATE = "sf_note_update";
    public static final String OP_FILE_UPLOAD = "yun_file_upload";

    public static final String OP_SEARCH_BOOK = "zyb_search_book";

    /**
     * More relative page paths; HTML_PATH_COMBINE, HTML_PATH_POINT and HTML_PATH_POINT_DETAIL end
     * in a slash, like those near the top.
     */
    public static final String HTML_PATH_MEDICINE = "/zhongyibang/medicine/label";
    public static final String HTML_PATH_MEDICINE_DETAIL = "/zhongyibang/medicine";
    public static final String HTML_PATH_ABOUTUS = "/zhongyibang/aboutus";
    public static final String HTML_PATH_CHANS_DETAIL = "/zhongyibang/point/chans_detail";
    public static final String HTML_PATH_HERB = "/shifang/herb.php";
    public static final String HTML_PATH_COMBINE = "/zhongyibang/point/combine/";
    public static final String HTML_PATH_POINT = "/zhongyibang/point/index/";
    public static final String HTML_PATH_POINT_DETAIL = "/zhongyibang/autognosis/point/";

    public static final String AUDIOFILESUFFIX = ".mp3";
    /**
     * BookDownload joins this after SECONDARYDIR for both content and directory files, so both
     * parts of a book land in one directory.
     */
    public static final String BOOK_DISK_CACHE = "book_download";
}
