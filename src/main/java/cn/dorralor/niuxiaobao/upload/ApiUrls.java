/*
 * Holds the server endpoints used across the app, each made by adding a fixed path to one base
 * address. Every field is static final and is computed once when the class is first loaded.
 * Setting api.base after that point has no effect on them. The base has no trailing slash and
 * every path starts with "/". The account screens use the SMS, register and reset entries, and the
 * uploaders use the image and video upload entries.
 */
package cn.dorralor.niuxiaobao.upload;

public class ApiUrls {
    /**
     * The system property api.base, when set, points every entry at another server (the stub
     * server of tests and local runs). Two different literals never compare equal, so otherwise
     * BASE_URL takes the second address.
     */
    public static final String BASE_URL = System.getProperty("api.base",
            "debug".equals("release") ? "http://testapi.app.example" : "https://api.app.example");
    /**
     * Each entry is a plain path on the base address, so changing BASE_URL moves all of them
     * together.
     */
    public static final String VERSION_URL = BASE_URL + "/App/getNewestVersion";
    public static final String SMS_CODE_URL = BASE_URL + "/Msg/regSmsCode";
    public static final String REGISTER_URL = BASE_URL + "/Login/regboss";
    public static final String RESET_SMS_URL = BASE_URL + "/Msg/resetPwdSmsCode";
    public static final String RESET_VCODE_URL = BASE_URL + "/Login/resetVcode";
    public static final String RESET_PWD_URL = BASE_URL + "/Boss/resetPwd";
    public static final String LOGIN_URL = BASE_URL + "/Login/login";
    public static final String STORE_LIST_URL = BASE_URL + "/Boss/getStoreList";
    public static final String STORE_DETAIL_URL = BASE_URL + "/Boss/getStoreById";
    public static final String ADD_STORE_URL = BASE_URL + "/Boss/addStoreInfo";
    public static final String EDIT_STORE_URL = BASE_URL + "/Boss/editStoreInfo";
    public static final String ADD_STORE_CERT_URL = BASE_URL + "/Boss/addStoreCert";
    public static final String EDIT_STORE_CERT_URL = BASE_URL + "/Boss/editStoreCert";
    public static final String STORE_CERT_URL = BASE_URL + "/Boss/getStoreCertByCertId";
    public static final String ALIPAY_URL = BASE_URL + "/AliPay/index";
    public static final String PAY_LIST_URL = BASE_URL + "/PayRecord/getPayList";
    public static final String PRODUCT_LIST_URL = BASE_URL + "/Product/getProductList";
    public static final String PRODUCT_URL = BASE_URL + "/Product/getProductById";
    public static final String MY_ORDER_URL = BASE_URL + "/Order/getMyOrder";
    public static final String ORDER_URL = BASE_URL + "/Order/getOrderById";
    public static final String ADD_ORDER_URL = BASE_URL + "/Order/addOrder";
    public static final String EDIT_ORDER_URL = BASE_URL + "/Order/editOrder";
    public static final String ADD_ORDER_SAFE_URL = BASE_URL + "/Order/addOrderSafe";
    public static final String EDIT_ORDER_SAFE_URL = BASE_URL + "/Order/editOrderSafe";
    public static final String MY_IMAGES_URL = BASE_URL + "/ImageUpload/getMyImages";
    public static final String UPLOAD_IMAGE_URL = BASE_URL + "/ImageUpload/uploadMyImage";
    public static final String UPLOAD_VIDEO_URL = BASE_URL + "/VideoUpload/upload";
    public static final String STORE_WORKER_LIST_URL = BASE_URL + "/Worker/getStoreWorkerList";
    public static final String ADD_WORKER_URL = BASE_URL + "/Worker/addWorker";
    public static final String QUIT_WORKER_URL = BASE_URL + "/Worker/quitWorker";
    public static final String CHANGE_WORKER_PWD_URL = BASE_URL + "/Worker/changeWorkerPwd";
    public static final String SET_LEADER_URL = BASE_URL + "/Worker/setLeader";
    public static final String MEMBER_LIST_URL = BASE_URL + "/Member/getMemberList";
    public static final String START_VIEW_URL = BASE_URL + "/Banner/startview";
    public static final String INDEX_BANNER_URL = BASE_URL + "/Banner/indexbanner";
    /**
     * Unlike the other entries, this one names a JSON data file rather than a controller action.
     */
    public static final String REGION_URL = BASE_URL + "/data/region.json";
}
