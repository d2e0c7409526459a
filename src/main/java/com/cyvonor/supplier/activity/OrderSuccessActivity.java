/*
 * Inflates activity_order_success, reads the saved login name and the fromPage and orderNo extras
 * into fields, and closes the screen from click(View). Both of its handled views, tv_home_page and
 * tv_order_detail, only call finish(), so either tap returns to the activity below it.
 */
package com.cyvonor.supplier.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.tsz.afinal.annotation.view.ViewInject;

public class OrderSuccessActivity extends BaseActivity {
    @ViewInject(id = R.id.tv_home_page)
    private TextView homePageTV;
    @ViewInject(id = R.id.tv_order_detail)
    private TextView orderDetailTV;

    private Intent intent;
    private SharedPreferences sharedata;
    private Context context;
    private String accountNo;
    private String orderNo;
    private String fromPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_success);

        intent = getIntent();
        context = this;
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        fromPage = intent.getStringExtra("fromPage");
        orderNo = intent.getStringExtra("orderNo");
    }

    /**
     * The two cases behave the same; neither reads orderNo or fromPage, and neither starts another
     * activity.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.tv_home_page:
                this.finish();
                break;
            case R.id.tv_order_detail:
                this.finish();
                break;
        }
    }
}
