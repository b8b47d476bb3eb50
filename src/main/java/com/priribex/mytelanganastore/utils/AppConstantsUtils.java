/*
 * Holds shared string constants. They include the preferences file name read by AccountUtils, the
 * web service base address, and the action names passed as the first argument of ApiDao calls,
 * such as REQUEST_WALLET_BALANCE and REQUEST_WALLET_TRANSACTION in WalletActivity. A nested group
 * holds the payment mode strings.
 */
package com.priribex.mytelanganastore.utils;

public class AppConstantsUtils {
    /**
     * Changing this name points AccountUtils at a new, empty file, so every stored account value
     * reads as its default.
     */
    public static final String PREF_FILE_NAME = "com.priribex.mytelanganastore.PREF_FILE";
    public static final String BASE_URL = "https://api.shop.example/webservices/v1/";
    public static final String REQUEST_CITY = "city";
    public static final String REQUEST_AREA = "area";
    public static final String REQUEST_CATEGORY = "category";
    public static final String REQUEST_SUB_CATEGORY = "subcategory";
    public static final String REQUEST_PRODUCT = "selectproduct";
    public static final String REQUEST_ADD_CART = "addcart";
    public static final String REQUEST_PRODUCT_LIST = "products";
    public static final String REQUEST_SUBSCRPTION = "subscription_types";
    public static final String REQUEST_SUBSCRPTION_EXP = "exp_date";
    public static final String REQUEST_ADD_SUBSCRPTION = "addsubcriptioncart";
    public static final String REQUEST_PRODUCT_DECREMENT = "decrementcart";
    public static final String REQUEST_CART = "cart";
    public static final String REQUEST_ORDER = "order";
    public static final String REQUEST_ORDER_HISTORY = "orderhistory";
    public static final String REQUEST_ORDER_DETAIL = "orderdetails";
    public static final String REQUEST_COUPON = "coupon_list";
    public static final String REQUEST_BANNER_IMAGES = "banner_images";
    public static final String REQUEST_SEARCH_PRODUCT_LIST = "search";
    public static final String REQUEST_WALLET_CONDITION = "get_restricted";
    public static final String REQUEST_WALLET_BALANCE = "wallet_balance";
    public static final String REQUEST_WALLET_TRANSACTION = "wallet_history";
    public static final String REQUEST_REFERRAL_CODE = "referal_code";
    public static final String REQUEST_REFERRAL_VALIDATION = "referral_validation";
    public static final String REQUEST_AGENT_CODE_VALIDATION = "agentcode_validation";
    public static final String REQUEST_APPLY_REFERRAL_CODE = "referal_apply";

    /**
     * An inner class with only constants, reached as AppConstantsUtils.PaymentMode.COD and so on,
     * without any instance.
     */
    public class PaymentMode {
        public static final String COD = "cod";
        public static final String ONLINE = "online";
        public static final String WALLET = "wallet";

        /**
         * Starts with a space so it can follow another mode. Appended to COD, for example, it
         * gives "cod with wallet".
         */
        public static final String WITH_WALLET = " with wallet";
    }
}
