/*
 * Shows the user's saved quotes in a single-column list and, when one ad-settings entry qualifies,
 * a banner below it. onCreate parses the "adset" intent extra, picks the banner entry, inflates
 * the layout and calls loadQuotes. onResume calls loadQuotes again, so the list is rebuilt from
 * storage each time the screen returns. loadQuotes reads the "fqlst" value through AppUtils, fills
 * or hides the list, then tries the banner. Both back paths end in finish, which adds the slide
 * animation.
 */
package com.sydalio.gymdiet.Activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.sydalio.gymdiet.Apicon.Gsons.DataArDetails;
import com.sydalio.gymdiet.Apicon.Gsons.DataDetails;
import com.sydalio.gymdiet.R;

import app.ad.AdManager;
import app.util.AppUtils;

import chat.ReadListAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class LikeActivity extends AppCompatActivity implements View.OnClickListener {
   public DataArDetails appDetails;
   public DataArDetails quotesResponse;
   public DataDetails bannerDetails;
   public AppUtils appUtils;
   public Gson gson;

   /**
    * Needs gson and appUtils already set by onCreate. A missing stored value and an empty list end
    * in the same state: the list is GONE and noDataView is shown.
    */
   public final void loadQuotes() {
      Object savedQuotesJson = this.getAppUtils().readEncrypted(this, "fqlst");
      if (savedQuotesJson != null) {
         // The stored object is turned back into text with toString() and parsed as DataArDetails.
         // The result replaces quotesResponse, so later getQuotesResponse calls see the fresh
         // copy.
         this.quotesResponse = this.gson.fromJson(savedQuotesJson.toString(), DataArDetails.class);
         ArrayList<DataDetails> quotes = this.getQuotesResponse().getDataa();
         if (quotes.size() != 0) {
            // A new adapter is built on every call, so each resume replaces the old adapter
            // instead of updating it.
            ReadListAdapter adapter = new ReadListAdapter(false, null, this.getQuotesResponse(), this.getQuotesResponse(), this);
            ((RecyclerView)this.findViewById(R.id.rvLikeQuotes)).setAdapter(adapter);
            ((RecyclerView)this.findViewById(R.id.rvLikeQuotes)).setVisibility(View.VISIBLE);
         } else {
            ((RecyclerView)this.findViewById(R.id.rvLikeQuotes)).setVisibility(View.GONE);
            this.showNoData();
         }
      } else {
         ((RecyclerView)this.findViewById(R.id.rvLikeQuotes)).setVisibility(View.GONE);
         this.showNoData();
      }

      DataDetails details = this.bannerDetails;
      // The banner needs a chosen entry whose getParaml() passes the check against "1", then retry
      // permission, a connection and detectVpnOrBlockedApps, tested in that order.
      if (details != null && kotlin.text.StringsKt.equals(details.getParaml(), "1", false)) {
         if (this.getAppUtils().isAdRetryAllowed(this, this.bannerDetails, 0)) {
            AppUtils appUtils = this.getAppUtils();
            Context context = this.getApplicationContext();
            if (appUtils.isNetworkConnected(context) && this.getAppUtils().detectVpnOrBlockedApps(this, null)) {
               AdManager bannerLoader = AdManager.INSTANCE;
               TextView bannerText = (TextView)this.findViewById(R.id.tv_banner);
               // The banner goes into llBannerContainer, with tv_banner passed as its text view.
               // Because loadQuotes runs on every resume, this load can be tried each time the
               // screen returns.
               bannerLoader.loadBanner(this, R.id.llBannerContainer, this.bannerDetails, null, bannerText);
            }
         }
      }

   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      this.finish();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.appUtils = new AppUtils();
      this.gson = new Gson();
      // The intent must carry an "adset" JSON string. If getDataa() is null, no banner entry is
      // chosen and bannerDetails stays null, so loadQuotes skips the banner.
      this.appDetails = this.gson.fromJson(this.getIntent().getStringExtra("adset"), DataArDetails.class);
      if (this.appDetails.getDataa() != null) {
         Iterator<DataDetails> iterator = this.appDetails.getDataa().iterator();

         // Remember the first entry with paramac "2" and paramad "1"
         while(iterator.hasNext()) {
            DataDetails details = iterator.next();
            if (kotlin.text.StringsKt.equals(details.getParamac(), "2", false)
                    && kotlin.text.StringsKt.equals(details.getParamad(), "1", false)) {
               // The break keeps the earliest match. For example, entries with (paramac, paramad)
               // of ("2","0"), ("2","1"), ("2","1") pick the second.
               this.bannerDetails = details;
               break;
            }
         }
      }

      // The layout must be set before any findViewById below; the banner choice above uses no
      // views.
      this.setContentView(R.layout.act_like);
      GridLayoutManager lvManager = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);
      ((RecyclerView)this.findViewById(R.id.rvLikeQuotes)).setLayoutManager(lvManager);
      // Both status views start hidden; loadQuotes then shows noDataView only when no quotes are
      // available.
      if ((RelativeLayout)this.findViewById(R.id.loadingView) != null) {
         ((RelativeLayout)this.findViewById(R.id.loadingView)).setVisibility(View.GONE);
      }

      if ((LinearLayout)this.findViewById(R.id.noDataView) != null) {
         ((LinearLayout)this.findViewById(R.id.noDataView)).setVisibility(View.GONE);
      }

      this.loadQuotes();
      ((LinearLayoutCompat)this.findViewById(R.id.ivBack)).setOnClickListener(this);
   }

   @Override
   public void onResume() {
      super.onResume();
      // On first start this runs right after onCreate's own call, because onResume always follows
      // onCreate.
      this.loadQuotes();
      ((LinearLayoutCompat)this.findViewById(R.id.ivBack)).setOnClickListener(this);
   }

   public final AppUtils getAppUtils() {
      return this.appUtils;
   }

   public final DataArDetails getQuotesResponse() {
      return this.quotesResponse;
   }

   /**
    * Each view is null-checked, so the method does nothing for a view absent from the layout.
    */
   public final void showNoData() {
      if ((RelativeLayout)this.findViewById(R.id.loadingView) != null) {
         ((RelativeLayout)this.findViewById(R.id.loadingView)).setVisibility(View.GONE);
      }

      if ((LinearLayout)this.findViewById(R.id.noDataView) != null) {
         ((LinearLayout)this.findViewById(R.id.noDataView)).setVisibility(View.VISIBLE);
      }

   }

   @Override
   public void finish() {
      super.finish();
      overridePendingTransition(R.anim.from_left_in, R.anim.from_right_out);
   }

   @Override
   public void onClick(View v) {
      if (v.getId() == R.id.ivBack) {
         this.onBackPressed();
      }

   }
}
