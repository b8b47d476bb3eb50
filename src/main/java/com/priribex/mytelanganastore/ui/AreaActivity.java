package com.priribex.mytelanganastore.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.data.network.ApiClient;
import com.priribex.mytelanganastore.data.network.ApiDao;
import com.priribex.mytelanganastore.data.network.model.Area;
import com.priribex.mytelanganastore.data.network.model.Banner;
import com.priribex.mytelanganastore.data.network.model.City;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.NetworkConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lets the user pick a city and then one of its areas. On submit the choice and that city's banner
 * URLs are saved through AccountUtils, and a fresh MainActivity replaces the whole task.
 */
public class AreaActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = AreaActivity.class.getSimpleName();
    private static final int REQUEST_NO_NETWORK = 1, REQUEST_NETWORK_FAILED = 2;
    private Button btnSubmit;
    private ProgressBar pbLoading;
    private Spinner sprCity, sprArea;
    private ArrayList<Area> areaItemArrayList;
    private ArrayList<City> cityItemArrayList;
    private ArrayAdapter<Area> areaAdapter;
    private ArrayAdapter<City> cityAdapter;
    private int cityID;
    private Set<String> cityBanners;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area);
        initializeView();
    }

    /**
     * The city list is fetched on every start, including on return from NoConnectionActivity or
     * from the background.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getCityList();
    }

    private void initializeView() {
        btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);

        pbLoading = findViewById(R.id.pb_loading);

        sprCity = findViewById(R.id.spr_city);
        cityItemArrayList = new ArrayList<>();
        cityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cityItemArrayList);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprCity.setAdapter(cityAdapter);

        sprArea = findViewById(R.id.spr_area);
        areaItemArrayList = new ArrayList<>();
        areaAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, areaItemArrayList);
        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprArea.setAdapter(areaAdapter);

        // Reload the areas and banners of the newly selected city
        sprCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Emptying the areas first keeps submit a no-op until the new city's areas arrive.
                // If the area response is empty or fails, the list stays empty.
                areaItemArrayList.clear();
                areaAdapter.notifyDataSetChanged();
                // getAreaList assigns cityID, which getBannerList then sends, so this order must
                // stay.
                getAreaList();
                getBannerList();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public void onClick(View view) {
        setAreaHttpsRequest();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    private void setPreferenceData() {
        // Precondition: both lists are non-empty, which setAreaHttpsRequest checks. cityBanners
        // holds whatever the last banner response stored, and is null if none has arrived.
        int areaID = areaItemArrayList.get(sprArea.getSelectedItemPosition()).getId();
        AccountUtils.setBannerImages(this, cityBanners);
        AccountUtils.setAreaID(this, areaID);
        AccountUtils.setCityID(this, cityID);
        AccountUtils.setAreaName(this, areaItemArrayList.get(sprArea.getSelectedItemPosition()).getName());
        AccountUtils.setCityName(this, cityItemArrayList.get(sprCity.getSelectedItemPosition()).getName());

    }

    private void setAreaHttpsRequest() {
        // Submit does nothing until both spinners have data.
        if (cityItemArrayList.isEmpty() || areaItemArrayList.isEmpty()) {
            return;
        }
        setPreferenceData();
        onSetArea();
    }

    private void onSetArea() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK drops every activity in the task, so back from the new
        // MainActivity cannot return here or to an older MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_top, R.anim.exit_top);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either code refetches the city list once NoConnectionActivity returns RESULT_OK. Area
        // loads that found no network also come back here, and only the city list is refetched.
        if ((requestCode == REQUEST_NO_NETWORK || requestCode == REQUEST_NETWORK_FAILED) && resultCode == Activity.RESULT_OK) {
            getCityList();
        }
    }

    private void isLoading(boolean show) {
        if (show) {
            // Hiding the button during a load stops a submit against a half-filled list. The
            // banner request does not toggle this.
            btnSubmit.setVisibility(View.GONE);
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            btnSubmit.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }

    private void getCityList() {
        if (!NetworkConnection.isConnected(this)) {
            startActivityForResult(new Intent(this, NoConnectionActivity.class), REQUEST_NO_NETWORK);
            return;
        }
        isLoading(true);
        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
        Call<List<City>> cityItemsCall = apiDao.getCities("city");
        cityItemsCall.enqueue(new Callback<List<City>>() {
            @Override
            public void onResponse(@NonNull Call<List<City>> call, @NonNull Response<List<City>> response) {
                List<City> cities = response.body();
                isLoading(false);
                // A null body or an empty list keeps the previous cities, and the spinner is
                // refreshed only on real data.
                if (cities == null || cities.isEmpty()) {
                    return;
                }
                cityItemArrayList.clear();
                cityItemArrayList.addAll(cities);
                cityAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(@NonNull Call<List<City>> call, @NonNull Throwable t) {
                isLoading(false);
            }
        });
    }

    private void getAreaList() {
        if (!NetworkConnection.isConnected(this)) {
            startActivityForResult(new Intent(this, NoConnectionActivity.class), REQUEST_NO_NETWORK);
            return;
        }
        isLoading(true);
        // Precondition: the city list is non-empty. This runs only from the city spinner's
        // selection.
        cityID = cityItemArrayList.get(sprCity.getSelectedItemPosition()).getId();
        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
        final int requestedCityID = cityID;
        Call<List<Area>> areaItemsCall = apiDao.getAreas("area", requestedCityID);
        areaItemsCall.enqueue(new Callback<List<Area>>() {
            @Override
            public void onResponse(@NonNull Call<List<Area>> call, @NonNull Response<List<Area>> response) {
                List<Area> areas = response.body();
                isLoading(false);
                // A reply for a city chosen before the current one is dropped.
                if (areas == null || areas.isEmpty() || requestedCityID != cityID) {
                    return;
                }
                areaItemArrayList.clear();
                areaItemArrayList.addAll(areas);
                areaAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(@NonNull Call<List<Area>> call, @NonNull Throwable t) {
                isLoading(false);
            }
        });
    }

    private void getBannerList() {
        ApiDao apiDao = ApiClient.getClient().create(ApiDao.class);
        final int requestedCityID = cityID;
        Call<List<Banner>> bannerCall = apiDao.getBannerImages("banner_images", requestedCityID);
        bannerCall.enqueue(new Callback<List<Banner>>() {
            @Override
            public void onResponse(@NonNull Call<List<Banner>> call, @NonNull Response<List<Banner>> response) {
                List<Banner> banners = response.body();
                // A new set per response drops the banners of the previously selected city, and a
                // null body gives an empty set. A failure, or a reply for a city chosen before the
                // current one, leaves cityBanners unchanged.
                if (requestedCityID != cityID) {
                    return;
                }
                cityBanners = new HashSet<>();
                if(banners!=null){
                    for(Banner banner : banners){
                        cityBanners.add(banner.getImage());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Banner>> call, @NonNull Throwable t) {

            }
        });
    }
}
