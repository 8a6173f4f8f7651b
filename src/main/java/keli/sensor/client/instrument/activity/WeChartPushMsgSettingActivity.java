/*
 * Lets the user turn two push-message options on or off, each stored as a bit of msgFlag[0] in an
 * SmsPhone record that is read and written through sendCmdRequest. onCreate sends command 8204 to
 * read the record, and its reply fills mSmsPhone and sets the two switches. Each user toggle sets
 * or clears its bit (0x40 or 0x80) and sends an 80-byte buffer built from the record with command
 * 8203. The reply to 8203 is judged by its result code and length.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;

import keli.sensor.client.instrument.obj.SmsPhone;
import keli.sensor.client.instrument.widget.OrientationSupportSwitch;
import keli.sensor.client.smartInstrument.R;

public class WeChartPushMsgSettingActivity extends SuperActivity
{
	private OrientationSupportSwitch mWechartPushAlmSwitch;
	private OrientationSupportSwitch mWechartPushHengSwitch;
	
    /**
     * Working copy of the record: created in onCreate, overwritten by the 8204 reply and edited by
     * both listeners, so a toggle made before that reply edits the freshly constructed record.
     */
    private SmsPhone mSmsPhone;
    
	@Override
	protected void onCreate(Bundle savedInstances)
	{
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_wechart_push_msg_layout);
		setCustomTitle(getString(R.string.wechart_push_setting_title));
		enableTitleBackButton(R.drawable.back_arrow, null);
		
		mWechartPushAlmSwitch = (OrientationSupportSwitch)findViewById(R.id.wechart_push_alm_switch);
		mWechartPushHengSwitch = (OrientationSupportSwitch)findViewById(R.id.wechart_push_heng_switch);
		mWechartPushAlmSwitch.setOnCheckedChangeListener(onWechartPushAlmChangedListener);
		mWechartPushHengSwitch.setOnCheckedChangeListener(onWechartPushHengChangedListener);

		mSmsPhone = new SmsPhone();
		readSmsPhone();
	}
	
	private OrientationSupportSwitch.OnCheckedChangeListener onWechartPushAlmChangedListener = new OrientationSupportSwitch.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(OrientationSupportSwitch buttonView, boolean isChecked, boolean fromUser)
		{
			// Changes with fromUser false are ignored, so they neither edit the flags nor send a
			// write.
			if(fromUser)
			{
				if(isChecked)
				{
					mSmsPhone.msgFlag[0] |= 0x40;
				}
				else
				{
					// Clears only bit 0x40: for example 0xC5 & 0xBF = 0x85, which leaves bit 0x80
					// and the low bits as they were.
					mSmsPhone.msgFlag[0] &= 0xBF;
				}
				
				writeSmsPhone();
			}
		}
		
	};
	
	private OrientationSupportSwitch.OnCheckedChangeListener onWechartPushHengChangedListener = new OrientationSupportSwitch.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(OrientationSupportSwitch buttonView, boolean isChecked, boolean fromUser)
		{
			if(fromUser)
			{
				if(isChecked)
				{
					// Bit 0x80 belongs to this switch: for example 0x45 | 0x80 = 0xC5 when
					// checked, and 0xC5 & 0x7F = 0x45 when cleared.
					mSmsPhone.msgFlag[0] |= 0x80;
				}
				else
				{
					mSmsPhone.msgFlag[0] &= 0x7F;
				}
				
				writeSmsPhone();
			}
		}
		
	};
	
	private void readSmsPhone()
	{
		// A read request with no payload; its reply arrives in getCmdResponse under code 8204.
		sendCmdRequest(8204, null,getString(R.string.waiting_for_loading_info));
	}
	
	private void writeSmsPhone()
	{
		// Uses an 80-byte buffer, the same length the 8204 handler copies out of a read reply, and
		// hands it to mSmsPhone.get at offset 0 before sending.
		byte[] sendSmsPhoneData = new byte[80];
		mSmsPhone.get(sendSmsPhoneData, 0);
		sendCmdRequest(8203, sendSmsPhoneData, getString(R.string.sms_collection_is_setting));
	}
	
	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode)
	{	
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		switch (sendCmdCode)
		{
		case 8203:	
			if(resultCode == 0)
			{
				// A write counts as successful only if resultCode is 0 and the reply is exactly 32
				// bytes long; any other length shows the failure tip.
				if(realResponse.length == 32)
				{
					showTip(getString(R.string.set_wechart_success));
				}
				else
				{
					showTip(getString(R.string.set_wechart_fail));
				}
			}
			else
			{
				showTip(getResultString(resultCode));
			}
			break;
			
		case 8204:
			if (resultCode == 0)
			{
			    final byte[] smsPhoneByte = new byte[80];
				// The record starts at byte 32 of the reply and is 80 bytes long, so the reply
				// must be at least 112 bytes or arraycopy throws IndexOutOfBoundsException.
				System.arraycopy(realResponse, 32, smsPhoneByte, 0, smsPhoneByte.length);
				mSmsPhone.set(smsPhoneByte, 0);
				
				// A second instance built from the same bytes goes to updateView, so the UI reads
				// from an object separate from the one the listeners modify.
				final SmsPhone smsPhone = new SmsPhone();
				smsPhone.set(smsPhoneByte, 0);
				updateView(smsPhone);
				showTip(getString(R.string.refresh_success));
			}
			else
			{
				showTip(getResultString(resultCode));
			}
			break;
		    
		default:
			break;
		}
	}
	
	@Override
	protected boolean sendCmdRequest(final int cmdCode, final byte[] cmdData,final String waitingMsg)
	{
		 return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}
	
	private void updateView(final SmsPhone sp)
	{
	    // Switch updates are posted to the UI thread, whichever thread delivers the response.
	    runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run() 
	        {
				mWechartPushAlmSwitch.setChecked((sp.msgFlag[0] & 0x40) == 0x40);
				mWechartPushHengSwitch.setChecked((sp.msgFlag[0] & 0x80) == 0x80);
	        }
	    });
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mSmsPhone.clr();
		mSmsPhone = null;
	}	
}
