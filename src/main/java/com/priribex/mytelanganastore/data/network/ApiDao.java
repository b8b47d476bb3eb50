/*
 * Declares the store's web service calls for Retrofit. All methods POST to the same mts.aspx path,
 * and besides their declared parameters each sends a request value chosen by its caller, such as
 * "category" or "subcategory" in the fragments. Every parameter except login's phone and password
 * goes in the query string. Each method returns a Call that does nothing until a caller executes
 * or enqueues it, and the Gson converter set up in ApiClient maps the JSON reply to the declared
 * model type.
 */
package com.priribex.mytelanganastore.data.network;

import com.priribex.mytelanganastore.data.network.model.AgentCode;
import com.priribex.mytelanganastore.data.network.model.ApiResponse;
import com.priribex.mytelanganastore.data.network.model.Area;
import com.priribex.mytelanganastore.data.network.model.Banner;
import com.priribex.mytelanganastore.data.network.model.CartProduct;
import com.priribex.mytelanganastore.data.network.model.Category;
import com.priribex.mytelanganastore.data.network.model.City;
import com.priribex.mytelanganastore.data.network.model.Coupon;
import com.priribex.mytelanganastore.data.network.model.Order;
import com.priribex.mytelanganastore.data.network.model.OrderDetail;
import com.priribex.mytelanganastore.data.network.model.Product;
import com.priribex.mytelanganastore.data.network.model.ReferralCode;
import com.priribex.mytelanganastore.data.network.model.Subcategory;
import com.priribex.mytelanganastore.data.network.model.Subscrption;
import com.priribex.mytelanganastore.data.network.model.Transaction;
import com.priribex.mytelanganastore.data.network.model.UseWallet;
import com.priribex.mytelanganastore.data.network.model.WalletBalance;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiDao {

    /**
     * Sends only the request value, so the reply cannot vary by user or selected city.
     */
    @POST("mts.aspx")
    Call<List<City>> getCities(
            @Query("request") String request
    );

    @POST("mts.aspx")
    Call<List<Banner>> getBannerImages(
            @Query("request") String request,
            @Query("city_id") int cityID
    );

    @POST("mts.aspx")
    Call<List<Category>> getCategories(
            @Query("request") String request,
            @Query("city_id") int cityID
    );

    /**
     * Both ints are plain query values, category id first and city id second; swapping the two
     * arguments still compiles but asks for the wrong subcategories.
     */
    @POST("mts.aspx")
    Call<List<Subcategory>> getSubCategories(
            @Query("request") String request,
            @Query("category_id") int categoryID,
            @Query("city_id") int cityID
    );

    /**
     * Filters by subcategory and user only, with no city_id, unlike the search below.
     */
    @POST("mts.aspx")
    Call<List<Product>> getProductList(
            @Query("request") String request,
            @Query("subcategory_id") int subcategoryID,
            @Query("user_id") int userID
    );

    @POST("mts.aspx")
    Call<Product> getProduct(
            @Query("request") String request,
            @Query("product_id") int productID,
            @Query("user_id") int userID
    );

    /**
     * Retrofit URL-encodes product_name, so names with spaces or symbols can be passed as typed.
     */
    @POST("mts.aspx")
    Call<List<Product>> getSearchProductList(
            @Query("request") String request,
            @Query("product_name") String productName,
            @Query("city_id") int cityID,
            @Query("user_id") int userID
    );

    /**
     * The answer comes back as an ApiResponse, not a user object. Callers read success or failure
     * from its fields. The phone and password travel in the form body, not the URL.
     */
    @FormUrlEncoded
    @POST("mts.aspx")
    Call<ApiResponse> login(
            @Query("request") String request,
            @Field("shop_phone") String shopPhone,
            @Field("password") String password
    );

    /**
     * Checks a referral code without a phone number; applyReferralCode below sends the code
     * together with mobile.
     */
    @POST("mts.aspx")
    Call<ApiResponse> validateReferralCode(
            @Query("request") String request,
            @Query("referral_code") String referral_code
    );

    @POST("mts.aspx")
    Call<ApiResponse> applyReferralCode(
            @Query("request") String request,
            @Query("referral_code") String referral_code,
            @Query("mobile") String mobile
    );

    @POST("mts.aspx")
    Call<List<Area>> getAreas(
            @Query("request") String request,
            @Query("city_id") int cityID
    );

    /**
     * The query key is agentcode, without an underscore, unlike the snake_case keys elsewhere; the
     * reply is an AgentCode, not an ApiResponse.
     */
    @POST("mts.aspx")
    Call<AgentCode> validateAgentCode(
            @Query("request") String request,
            @Query("agentcode") String agentcode,
            @Query("user_id") int userID
    );

    /**
     * Unlike getOrderList, scoped by city as well as by user.
     */
    @POST("mts.aspx")
    Call<List<CartProduct>> getCartProducts(
            @Query("request") String request,
            @Query("city_id") int cityID,
            @Query("user_id") int userID
    );

    @POST("mts.aspx")
    Call<List<Order>> getOrderList(
            @Query("request") String request,
            @Query("user_id") int userID
    );

    /**
     * Keyed by order_id alone, with no user_id sent.
     */
    @POST("mts.aspx")
    Call<OrderDetail> getOrderDetail(
            @Query("request") String request,
            @Query("order_id") int orderID
    );

    @POST("mts.aspx")
    Call<ReferralCode> getReferralCode(
            @Query("request") String request,
            @Query("user_id") int userID
    );

    /**
     * The reply maps to WalletBalance, whose error flag is read from the body, so an HTTP success
     * can still carry error true.
     */
    @POST("mts.aspx")
    Call<WalletBalance> walletBalance(
            @Query("request") String request,
            @Query("user_id") int userID
    );

    /**
     * Sends no user or city, so the limits in the UseWallet reply cannot differ between users or
     * cities.
     */
    @POST("mts.aspx")
    Call<UseWallet> walletUseCondition(
            @Query("request") String request
    );

    @POST("mts.aspx")
    Call<List<Subscrption>> getSubscrption(
            @Query("request") String request
    );

    @POST("mts.aspx")
    Call<List<Transaction>> walletTransaction(
            @Query("request") String request,
            @Query("user_id") int userID
    );

    @POST("mts.aspx")
    Call<List<Coupon>> getCouponList(
            @Query("request") String request,
            @Query("city_id") int cityID
    );
}
