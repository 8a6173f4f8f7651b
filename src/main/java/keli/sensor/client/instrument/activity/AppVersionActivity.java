package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 * 版权信息，版本信息等。
 */
public class AppVersionActivity extends SuperActivity {

  /**显示版本信息的控件*/
  private TextView mAppVersionTextView;
  /**版本更新控件*/
  private TextView mCheckVersionTextView;
  /**关于联系我们控件*/
  private TextView mContactUsTextView;
  /**版本的logo图片*/
  private ImageView mVersionLogoImg;
  
  /**
   * Client used to query the latest version code and the download URL; assigned in onCreate.
   */
  private CUserClient mCUserClient = null;
  
  @Override
  protected void onCreate(Bundle savedInstances) {
    super.onCreate(savedInstances);
    setContentView(R.layout.activity_app_version_layout);
    
    mCUserClient = this.getSmartApplication().getCUserClient();

    // initView calls isNeedUpdate, which reads mCUserClient, so the client must be fetched before
    // this call.
    initView();
  }
  
  
  
  /**
   * 根据不同的公司logo，显示不同的应用任务栏标题，以及版本信息，还有版权信息等。
   */
  private void initView() {
    String appName;
    // A zero first byte of userName selects the built-in app name. Otherwise programName from the
    // logo info is converted to text over its full array length.
    if(this.getSmartApplication().getUserLogoInfo().userName[0] == 0){
      appName = getString(R.string.app_name);
    }else{
      appName = Tools.transferGbkByteToString(this.getSmartApplication().getUserLogoInfo().programName, this.getSmartApplication().getUserLogoInfo().programName.length);
    }
    setCustomTitle(appName);
    enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    mAppVersionTextView = (TextView)findViewById(R.id.app_version);
    // The version string is appended directly after the app name, with no separator added here.
    mAppVersionTextView.setText(appName + this.getSmartApplication().getAppVersion());
    
    byte[] right_byte = this.getSmartApplication().getNormalUserLogoInfo().right;
    String right = Tools.transferGbkByteToString(right_byte, right_byte.length);
    if(!right.equals("")){
      ((TextView)findViewById(R.id.about_right_text)).setText(right);
    }else {
      if(this.getSmartApplication().getUserLogoInfo().userName[0] == 0){
        ((TextView)findViewById(R.id.about_right_text)).setText(getString(R.string.about_rights));
      }else{        //定制方案的 logo
        String copyRight = Tools.transferGbkByteToString(this.getSmartApplication().getUserLogoInfo().right, this.getSmartApplication().getUserLogoInfo().right.length);
        String copyRight_e = Tools.transferGbkByteToString(this.getSmartApplication().getUserLogoInfo().right_e, this.getSmartApplication().getUserLogoInfo().right_e.length);
        ((TextView)findViewById(R.id.about_right_text)).setText(getString(R.string.about_rights_special, copyRight,copyRight_e));
      }
    }
    mCheckVersionTextView = (TextView)findViewById(R.id.check_app_version);
    // When the server reports a newer version, an update icon is drawn at the right end of the
    // version entry. Its bounds are set from the drawable's minimum size because
    // setCompoundDrawables uses the bounds exactly as given.
    if(isNeedUpdate()){
      Drawable newApkTip = this.getResources().getDrawable(R.drawable.icon_apk_update);
      newApkTip.setBounds(0, 0, newApkTip.getMinimumWidth(), newApkTip.getMinimumHeight());
      mCheckVersionTextView.setCompoundDrawables(null, null, newApkTip, null);
    }
    mCheckVersionTextView.setOnClickListener(mListener);
    
    mContactUsTextView = (TextView)findViewById(R.id.about_contact_us_text);
    mContactUsTextView.setOnClickListener(mListener);
    
    TextView QR_Code = (TextView)findViewById(R.id.QR_code_load);
    QR_Code.setOnClickListener(mListener);
    
    initVersionLogo();
  }
  
  /**
   * 初始化版本logo图片。
   */
  private void initVersionLogo() {
    mVersionLogoImg = (ImageView) findViewById(R.id.version_logo_img);
    StringBuilder sb = new StringBuilder();
    String name = this.getSmartApplication().getUsername();
    // The logo file name is the user name plus _normallogo.jpg. For user abc this gives
    // abc_normallogo.jpg, appended straight to the cache path.
    sb.append(name).append("_").append("normallogo").append(".jpg");
    String logoPic = sb.toString();
    Bitmap logoBitmap = getLoacalBitmap(DataStoragedManager.getCachePath(getApplicationContext()) + logoPic);
    // Falls back to the bundled company_logo when the cached file is missing or cannot be decoded.
    if(logoBitmap != null){
      mVersionLogoImg.setImageBitmap(logoBitmap);
    }else{
      mVersionLogoImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.company_logo));
    }
    
  }
  
  /**
   * Returns null if the file cannot be opened; BitmapFactory.decodeStream also yields null for
   * data it cannot decode. The stream is closed in finally whether or not decoding succeeds, and a
   * failure to close is only printed.
   */
  public static Bitmap getLoacalBitmap(String url) {
    Bitmap bitmap;
     try {
      FileInputStream fis = new FileInputStream(url);
      try {
        bitmap = BitmapFactory.decodeStream(fis);  //把流转化为Bitmap图片
      } finally {
        try {
          fis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

     } catch (FileNotFoundException e) {
      e.printStackTrace();
      bitmap = null;
    }
    
    return bitmap;
    }
  
  
  /**
   * 弹出二维码显示框。
   */
  private void dispalyQR_Code() {
    
    QR_CodeDialog dialog = QR_CodeDialog.newInstance();
    dialog.show(this.getSupportFragmentManager(), "qr_code");
  }
  
  /**
   * A public static DialogFragment that the fragment manager can re-create by itself; it only
   * shows the QR code layout, without a title bar.
   */
  public static class QR_CodeDialog extends DialogFragment{
    public static QR_CodeDialog newInstance(){
      QR_CodeDialog dialog = new QR_CodeDialog();
      
      return dialog;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setStyle(STYLE_NO_TITLE, getTheme());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.qr_code_layout, container, false);
      return v;
    }
  }
  
  /**
   * 检查新版本，如果需要更新，则点击进行更新。
   */
  private final View.OnClickListener mListener = new View.OnClickListener() {
    
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.QR_code_load:
        dispalyQR_Code();
        break;
      case R.id.check_app_version:
        // The version is checked again on each click rather than reusing the result from initView.
        if(isNeedUpdate()){
          downloadApkDialog();
        }else{
          showTip(getString(R.string.is_latest_apk));
        }
        break;
      case R.id.about_contact_us_text:
        turnToContactActivity();
        break;
      default:
        break;
    }
  }

  };
  
  /**
   * 检测是否需要更新。
   * @return 返回 true 需要更新，返回 false 不需要更新。
   */
  private boolean isNeedUpdate(){
    // Only a strictly greater remote code means an update: remote 12 against local 11 gives true,
    // while equal codes give false.
    int localApkVersion = this.getSmartApplication().getClientVersionCode(this);
    int remoteApkVersion = mCUserClient.AppVersion();
    
    if (remoteApkVersion > localApkVersion) {
      return true;
    }else{
      return false;
    }
  }

  /**
   * Asks before downloading. OK shows a loading tip and then starts the download; Cancel only
   * closes the dialog.
   */
  private void downloadApkDialog(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.apk_update_title));
    builder.setMessage(getString(R.string.apk_update_message));
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        showTip(getString(R.string.is_loading_apk_tip));
        downloadNewApk();
      }
    });
    builder.setNegativeButton(R.string.cancel, null);
    AlertDialog dialogPrompt = builder.create();
    dialogPrompt.show();
  }
  
  
  /**
   * 下载新的 APK。
   */
  private void downloadNewApk(){
    // AppUrl fills a fixed 256-byte buffer, which is then converted to text over its whole length.
    byte[] urlByte = new byte[256];
    mCUserClient.AppUrl(urlByte);
    String url = Tools.transferGbkByteToString(urlByte, urlByte.length);
    // The URL is stored on the application first; only then is the upgrade intent created and the
    // service started.
    getSmartApplication().setApkPath(url);
    
    Intent downloadIntent = this.getSmartApplication().createUpgradIntent();
    startService(downloadIntent);
  }
  
  
  
  /**跳转到联系我们界面*/
  private void turnToContactActivity(){
    Intent intent = new Intent(this, ContactUsActivity.class);
    startActivity(intent);
  }
}
