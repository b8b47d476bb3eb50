/*
 * Collects a delivery name, phone and street address, with city and area taken from the saved
 * account values, and passes a new Address on. onCreate fills the fields from an Address extra
 * when one is given. On Save, isValid reads the fields again, and onClick then builds the Address,
 * sets it as this screen's result, starts AddressListActivity with it and finishes.
 */
package com.priribex.mytelanganastore.ui.cart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.data.db.model.Address;
import com.priribex.mytelanganastore.utils.AccountUtils;
import com.priribex.mytelanganastore.utils.ToastMessage;

public class DeliveryAddressActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The same key is used for the Address received in the launching intent and for the one sent
     * on.
     */
    public static final String PARAM_ADDRESS = "address";
    private EditText etName, etPhone, etAddress;
    private TextView tvArea, tvCity;
    private String name, phone, address, city, area;
    /**
     * Holds only the Address received at start. onClick builds its own local Address of the same
     * name.
     */
    private Address newAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_address);
        setpreference();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.shipping_address);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initializeView();

        // This runs after initializeView, so a passed Address replaces the account city and area
        // shown by setViewData with its own values.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            newAddress = (Address) bundle.getSerializable(PARAM_ADDRESS);
            updateView();
        }
    }

    private void updateView() {
        etName.setText(newAddress.getName());
        etPhone.setText(newAddress.getPhone());
        etAddress.setText(newAddress.getAddress());
        tvCity.setText(newAddress.getCity());
        tvArea.setText(newAddress.getAreaName());
    }

    private void initializeView() {
        etName = findViewById(R.id.etName);
        etPhone = findViewById(R.id.etPhoneNumber);
        etAddress = findViewById(R.id.etAddress);
        tvCity = findViewById(R.id.tvCity);
        tvArea = findViewById(R.id.tvArea);

        Button buttonSave = findViewById(R.id.btn_save);
        buttonSave.setOnClickListener(this);

        // The fields are still empty at this point. Only city and area matter here, and isValid
        // reads all five again on save.
        getInitData();
        setViewData();
    }

    private void setViewData() {
        tvArea.setText(area);
        tvCity.setText(city);
    }

    private void getInitData() {
        name = etName.getText().toString();
        phone = etPhone.getText().toString();
        address = etAddress.getText().toString();
        // On every save, city and area come again from the account values, not from the views. A
        // passed Address's city and area are only displayed.
        city = AccountUtils.getCityName(this);
        area = AccountUtils.getAreaName(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void setpreference() {
    }

    @Override
    public void onClick(View view) {
        if (isValid()) {
            Address newAddress = new Address();
            newAddress.setName(name);
            newAddress.setPhone(phone);
            newAddress.setAddress(address);
            newAddress.setCity(city);
            newAddress.setAreaName(area);
            newAddress.setAreaID(AccountUtils.getAreaID(this));

            // The same intent serves as this screen's result and also starts AddressListActivity
            // directly with the new Address.
            Intent intent = new Intent(this, AddressListActivity.class);
            intent.putExtra(PARAM_ADDRESS, newAddress);
            setResult(RESULT_OK, intent);

            startActivity(intent);
            finish();
        }
    }

    private boolean isValid() {
        // The checks run in order name, phone, address, and the first empty one shows its toast
        // and stops. Only emptiness is checked, so a value made of spaces passes.
        getInitData();

        if (name.isEmpty()) {
            ToastMessage.onToast(this, getString(R.string.empty_name), ToastMessage.ERROR);
            return false;
        } else if (phone.isEmpty()) {
            ToastMessage.onToast(this, getString(R.string.empty_mobile), ToastMessage.ERROR);
            return false;
        } else if (address.isEmpty()) {
            ToastMessage.onToast(this, getString(R.string.empty_address), ToastMessage.ERROR);
            return false;
        } else {
            return true;
        }
    }
}
