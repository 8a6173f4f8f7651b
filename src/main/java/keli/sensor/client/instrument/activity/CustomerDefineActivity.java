/*
 * Shows the customization menu with two text entries, one opening the screen for customizing the
 * basic-information display and one opening the screen for customizing the chart display. Each tap
 * starts its target activity with an explicit intent carrying no extras, and this activity is not
 * finished, so pressing back from either screen returns here; the title bar back arrow is added
 * with no listener of its own.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import keli.sensor.client.smartInstrument.R;

/**
 * 自定义功能设置界面：包括自定义基础信息显示、自定义图表显示
 */
public class CustomerDefineActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_customer_define_layout);
        enableTitleBackButton(R.drawable.back_arrow,null);
        setCustomTitle(getString(R.string.customer_define_title));
        //转到自定义基础信息界面
        TextView baseInfo = (TextView)findViewById(R.id.customer_define_base_info);
        baseInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerDefineActivity.this,CustomerTextActivity.class);
                startActivity(intent);
            }
        });
        //转到自定义显示图表数据界面
        TextView pictureInfo = (TextView)findViewById(R.id.customer_define_picture_info);
        pictureInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerDefineActivity.this,CustomerPictureActivity.class);
                startActivity(intent);
            }
        });
    }
}
