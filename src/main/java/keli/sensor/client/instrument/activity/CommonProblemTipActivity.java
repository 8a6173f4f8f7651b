/*
 * Shows a static help page of common problems by inflating a fixed layout, setting the title text
 * and adding a back arrow to the title bar; it holds no state and has no other logic.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;

import keli.sensor.client.smartInstrument.R;

/**
 * Android常见问题提示界面
 */
public class CommonProblemTipActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_app_problem_layout);
        setCustomTitle(getString(R.string.common_problem_tip));
        enableTitleBackButton(R.drawable.back_arrow, null);
    }

}
