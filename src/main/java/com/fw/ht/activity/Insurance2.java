/*
 * Shows insurance links and opens the chosen one in the Currency_web screen. The "model" extra
 * picks the link: 201 keeps only rl_lianjie2, and any other value, including the default 0, keeps
 * only rl_lianjie1. Each link passes the insurance title and its own URL from AppData. The add
 * button opens the Insurance screen with editable set to true.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import com.fw.gps.util.AppData;
import com.fw.ht.R;

public class Insurance2 extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.insurance2);
        int model = getIntent().getIntExtra("model", 0);
        if (model == 201) {
            findViewById(R.id.rl_lianjie1).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_lianjie2).setVisibility(View.GONE);
        }

        // Listeners are set on both links even though one is hidden; a GONE view receives no taps,
        // so only the visible link responds.
        findViewById(R.id.rl_lianjie1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("title", Insurance2.this.getResources().getString(R.string.insurance));
                intent.putExtra("url", AppData.GetInstance(Insurance2.this).getInsuranceUrl1());
                intent.setClass(Insurance2.this, Currency_web.class);
                Insurance2.this.startActivity(intent);
            }
        });
        findViewById(R.id.rl_lianjie2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("title", Insurance2.this.getResources().getString(R.string.insurance));
                intent.putExtra("url", AppData.GetInstance(Insurance2.this).getInsuranceUrl2());
                intent.setClass(Insurance2.this, Currency_web.class);
                Insurance2.this.startActivity(intent);
            }
        });
        findViewById(R.id.ll_add_insure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(Insurance2.this, com.fw.ht.activity.Insurance.class);
                intent.putExtra("editable", true);
                Insurance2.this.startActivity(intent);
            }
        });
    }
}
