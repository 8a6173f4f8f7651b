/*
 * Hosts two tabs, check and commit, in a FragmentTabHost. Each tab is backed by its own fragment
 * class. It keeps the serial number from the "gprs_sn" extra, the shared client, and a
 * SERVICE_INFO record, and exposes all three through public accessors.
 */
package keli.sensor.client.instrument.activity;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.fragment.ServiceInfoCheckFragment;
import keli.sensor.client.instrument.fragment.ServiceInfoCommitFragment;
import keli.sensor.client.smartInstrument.R;

/**
 * Tab--维护信息
 *
 */
public class ServiceInfoActivity extends SuperActivity implements TabHost.OnTabChangeListener {

	private static final String TAB_SERVICE_INFO_CHECK = "check";
	private static final String TAB_SERVICE_INFO_COMMIT = "commit";
	
	private FragmentManager mFm = null;
	private FragmentTabHost mTabHost = null;
	private TabWidget mTabWidget = null;
	private byte[] mGprsSn = null;
	private CUserClient mCUserClient = null;
	
	/**
	 * Set and read only through the public accessors below; this class never assigns it itself.
	 */
	private CUserBase.SERVICE_INFO mServiceInfo;
	
	public CUserBase.SERVICE_INFO getServiceInfo() {
		return mServiceInfo;
	}

	public void setServiceInfo(CUserBase.SERVICE_INFO mServiceInfo) {
		this.mServiceInfo = mServiceInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_service_info_main_layout);
		setCustomTitle(getString(R.string.repair_protection_info_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ServiceInfoActivity.this.onBackPressed();
			}
			
		});
		mGprsSn = getIntent().getByteArrayExtra("gprs_sn");
		mCUserClient = getSmartApplication().getCUserClient();
		mFm = getSupportFragmentManager();
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setOnTabChangedListener(this);
		// setup must come after the tab host is found and before setupTabs adds tabs; fragments
		// are placed in R.id.fragment_container.
		mTabHost.setup(this, mFm, R.id.fragment_container);
		setupTabs();
	}
	
	public byte[] getGprsSn(){
		return mGprsSn;
	}
	
	public CUserClient getCUserClient(){
		return mCUserClient;
	}

	private void setupTabs(){
		Resources resourse = getResources();
		// Tags TAB_SERVICE_INFO_CHECK and TAB_SERVICE_INFO_COMMIT identify the tabs, and each
		// fragment is added with a null arguments bundle.
		mTabHost.addTab(createTab(TAB_SERVICE_INFO_CHECK, resourse.getString(R.string.service_check), null),
				ServiceInfoCheckFragment.class, null);               
		mTabHost.addTab(createTab(TAB_SERVICE_INFO_COMMIT, resourse.getString(R.string.service_commit), null),
				ServiceInfoCommitFragment.class, null); 
	}
	
	/**
	 * Builds a custom indicator view with the icon drawn above the label; a null icon, as both
	 * tabs pass, leaves only the text.
	 */
	private TabHost.TabSpec createTab(String tag, CharSequence label, Drawable icon){
		LayoutInflater inflate = LayoutInflater.from(this);
		View tabView = inflate.inflate(R.layout.service_info_tab_item, mTabWidget, false);
		TextView tabIconView = (TextView) tabView.findViewById(R.id.iconAndText);
		tabIconView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		tabIconView.setText(label);
		return mTabHost.newTabSpec(tag).setIndicator(tabView);
	}
	
	@Override
	public void onTabChanged(String tabId) {
		
	}

}
