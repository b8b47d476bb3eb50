/*
 * onCreate serves two kinds of start. If the intent carries an address extra, the instance only
 * saves it and ends before any layout is built. Otherwise it builds the list screen. onStart
 * reloads itemList from AddressDatabase each time, and the adapter draws rows from that list by
 * position. A tap on a row goes through the view holder to onItemClick, which returns that row's
 * Address as the result.
 */
package com.priribex.mytelanganastore.ui.cart;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.data.db.AddressDatabase;
import com.priribex.mytelanganastore.data.db.model.Address;
import com.priribex.mytelanganastore.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the delivery addresses kept on the device. Picking one returns it under "address".
 * DeliveryAddressActivity hands a new address back by starting this screen with it: that
 * instance stores it and closes, and the list below it shows it on its next start.
 */
public class AddressListActivity extends AppCompatActivity implements OnItemClickListener, View.OnClickListener {

    /**
     * The adapter reads this list directly. It is refilled in place rather than replaced, so the
     * adapter always sees the current contents.
     */
    private final List<Address> itemList = new ArrayList<>();
    private AddressAdapter adapter;
    private AddressDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database is opened before the extra is checked because both kinds of start use it.
        database = new AddressDatabase(this);

        Address newAddress = (Address) getIntent().getSerializableExtra(DeliveryAddressActivity.PARAM_ADDRESS);
        if (newAddress != null) {
            database.insert(newAddress);
            // Returning before setContentView means no views are built and adapter stays null.
            // onStart uses that null to tell this storing instance apart from a list instance.
            finish();
            return;
        }

        setContentView(R.layout.activity_address_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.shipping_address);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AddressAdapter();
        recyclerView.setAdapter(adapter);
        findViewById(R.id.btn_add).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This skips the reload for an instance that only stored an address and has no list to
        // fill.
        if (adapter != null) {
            // The list is reloaded on every start, so an address saved while another screen was in
            // front shows when this one returns.
            itemList.clear();
            itemList.addAll(database.getAll());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View view) {
        // This starts the screen without a request code. Nothing comes back here directly, and the
        // list is refreshed by onStart when this screen is in front again.
        startActivity(new Intent(this, DeliveryAddressActivity.class));
    }

    @Override
    public void onItemClick(View view, int position) {
        // The result intent has no target. The caller reads the chosen Address from the
        // PARAM_ADDRESS extra.
        Intent intent = new Intent();
        intent.putExtra(DeliveryAddressActivity.PARAM_ADDRESS, itemList.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }

    class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {

        @NonNull
        @Override
        public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.screen_address, parent, false);
            return new AddressViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AddressViewHolder holder, int position) {
            Address address = itemList.get(position);
            // The name and phone share one line, separated by two spaces.
            holder.tvName.setText(address.getName() + "  " + address.getPhone());
            // The street, area and city each go on their own line.
            holder.tvAddress.setText(address.getAddress() + "\n" + address.getAreaName() + "\n" + address.getCity());
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        class AddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView tvName, tvAddress;

            AddressViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tv_name);
                tvAddress = itemView.findViewById(R.id.tv_address);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The holder's current adapter position is used as the index into itemList.
                onItemClick(v, getAdapterPosition());
            }
        }
    }
}
