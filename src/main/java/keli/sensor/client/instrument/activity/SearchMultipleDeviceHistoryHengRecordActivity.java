/*
 * Searches weighing records across several chosen devices within a date range and optional text
 * and weight conditions, then lists them page by page with totals and picture thumbnails. Tapping
 * OK calls loadRecord, which posts message BACKWARD. mCallback then packs a 720-byte request and
 * sends it as channel command 8464. mThread posts message 0 every 100 ms, and mCallback polls the
 * reply on each tick, decodes it, splits it into 256-byte records, sorts and filters them, then
 * updates the list, header totals and the load-more footer. isLoading and isSearching let one
 * request be outstanding at a time. mLCV, mHengPicIndex and isHengPicLoadingFlag track the single
 * picture download started from a thumbnail tap.
 */
package keli.sensor.client.instrument.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.clzw.Lzw;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import keli.sensor.client.app.CPicDown;
import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserBase.GPRS_BASE_INFO;
import keli.sensor.client.app.CUserBase.GPRS_HENG;
import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.DateAndTimePickDialog;
import keli.sensor.client.instrument.widget.DateAndTimePickDialog.MyTimePickDialogListener;
import keli.sensor.client.instrument.widget.LoadingCircleView;
import keli.sensor.client.instrument.widget.MyGridView;
import keli.sensor.client.instrument.widget.SelectMultiChoiceItemDialog;
import keli.sensor.client.instrument.widget.SelectMultiChoiceItemDialog.selectSNListener;
import keli.sensor.client.smartInstrument.R;

/**
 * Implements three callbacks: OnClickListener for the condition panel views, positiveListener and
 * negativeListener from the date-time picker, and setSelectedSNList from the device chooser.
 */
public class SearchMultipleDeviceHistoryHengRecordActivity extends SuperActivity implements OnClickListener,
        MyTimePickDialogListener, selectSNListener {

    /**
     * 更新上拉筛选 &gt;&gt;&gt;
     */
    private static final int BACKWARD = 17;

    /**
     * 按照创建时间排序比较器
     */
    private static final Comparator<CUserBase.GPRS_HENG> RECORD_COMPARATOR = new Comparator<CUserBase.GPRS_HENG>() {

        // Used only by the Collections.sort call that orders each received page before it is
        // filtered and appended.
        @Override
        public int compare(GPRS_HENG heng1, GPRS_HENG heng2) {

            // Returns 0 for two records with the same createTime, otherwise 1 or -1.
            boolean later = CTab.CompareByteTime(heng1.createTime, heng2.createTime);
            // CompareByteTime is called in both argument orders; matching answers mean neither
            // time counts as later, so the records rank equal.
            if (later == CTab.CompareByteTime(heng2.createTime, heng1.createTime)) {
                return 0;
            }
            return later ? 1 : -1;
        }

    };

    /**
     * Shows the accumulated records, with mHeaderView above them for totals and mFootView below
     * them for loading more.
     */
    private ListView mHengMsgHistoryListView;

    private TextView mStartDateTextView;

    private TextView mEndDateTextView;

    /**
     * Start and end date fields use Calendar's zero-based month, so one is added both when
     * displaying and when packing the 8-byte time.
     */
    private int mStartYear;

    private int mStartMonth;

    private int mStartDay;

    private int mStartHour;

    private int mStartMinute;

    private int mStartSecond;

    private int mEndYear;

    private int mEndMonth;

    private int mEndDay;

    private int mEndHour;

    private int mEndMinute;

    private int mEndSecond;

    /**
     * Starts hidden and is first shown by updateFooterView once a page has been processed.
     */
    private View mFootView;

    /**
     * Holds every record loaded since the last search, after filtering, across all pages; it is
     * changed under its own lock, and the adapter receives a copy through swapData.
     */
    private List<GPRS_HENG> mHengMsgHistoryList = new ArrayList<CUserBase.GPRS_HENG>();

    private HengHistoryAdapter mAdapter;

    private DateAndTimePickDialog mStartPickDialog;

    private DateAndTimePickDialog mEndPickDialog;

    /**
     * Time at which the request was sent, in milliseconds; the poll step treats a reply that has
     * not arrived within 5000 ms of it as a failure.
     */
    private long mStartLoadTime = 0;

    /**
     * Set together with isLoading once a request is sent; message BACKWARD is ignored while either
     * flag is true, so a second request cannot start before the first one ends.
     */
    private boolean isSearching = false;

    private boolean isLoading = false;

    /**
     * Set when a page holds fewer than MAX_RECORD records or only the reply header; the footer
     * then says there are no more records instead of loading again. Tapping OK clears it.
     */
    private boolean isLoadFinish = false;

    /**
     * Written by onDestroy to end the polling loop in mThread; the loop puts it back to false when
     * it exits.
     */
    private boolean isInterupted = false;

    /**
     * Set to 1 or 2 before a picker opens, so positiveListener knows whether the picked value is
     * the start or the end.
     */
    private int dateFlag = 0;

    /**
     * Text conditions entered in MultiEditDialog; each one goes into its own zero-padded 32-byte
     * slot of the request, and an empty string leaves its slot all zero.
     */
    private String mConditionCheHao = "";

    private String mConditionHuoHao = "";

    private String mConditionChuHuo = "";

    private String mConditionRuHuo = "";

    private String mConditionYunShu = "";

    private String mConditionSiBang = "";

    private String mConditionBandTitle = "";

    private String mConditionBeizhu1 = "";

    private String mConditionBeizhu2 = "";

    /**
     * Net-weight range from the dialog, written as 4-byte integers at offsets 288 and 292 of the
     * condition block.
     */
    private int mConditionJingZhongStart = 0;

    private int mConditionJingZhongEnd = 0;

    private View mHeaderView;

    private CheckBox mMissCheckBox;

    private CheckBox mNotMissCheckBox;

    /**
     * Mutually exclusive filters on bit value 8 of State0; when both are false, every record of a
     * page is kept. Only pages processed after a change are affected.
     */
    private boolean missHengCheckedFlag = false;

    private boolean notMissHengCheckedFlag = false;

    /**
     * Picture downloader shared by every thumbnail; it is terminated on success, failure, timeout
     * and onDestroy.
     */
    private CPicDown mCPicDown;

    /**
     * The ticker thread in loadingHengPic runs only while this is false; it is cleared when a
     * download starts and set again to stop the ticker.
     */
    private boolean isHengPicLoadingFlag = false;

    /**
     * Progress circle of the thumbnail whose download is running; HengPicHandler sets it to null
     * when the download ends and ignores later ticks.
     */
    private LoadingCircleView mLCV;

    /**
     * Zero-based position of the picture being downloaded; the file name uses this value plus one.
     */
    private int mHengPicIndex = 0;

    private final String HENG_PIC_FORMAT = "jpg";

    /**
     * Device SN strings from the chooser dialog; at most 32 are sent, and an entry is used only if
     * it is 16 characters long.
     */
    private List<String> choosedSN = new ArrayList<String>();

    /**
     * Compared with the page size before filtering to decide whether another page may follow.
     */
    private final int MAX_RECORD = 240;// 一次加载240条记录

    /**
     * Edits the text and weight conditions and writes them straight into the hosting activity's
     * fields, so it must be hosted by this activity.
     */
    public static class MultiEditDialog extends DialogFragment {

        private TextView mCancelBtn;

        private TextView mOKBtn;

        private EditText mConditionCheHaoEdit;

        private EditText mConditionHuoHaoEdit;

        private EditText mConditionChuHuoEdit;

        private EditText mConditionRuHuoEdit;

        private EditText mConditionYunShuEdit;

        private EditText mConditionSiBangEdit;

        private EditText mConditionBangTitleEdit;

        private EditText mConditionBeizhu1Edit;

        private EditText mConditionBeizhu2Edit;

        private EditText mConditionJingZhongStartEdit;

        private EditText mConditionJingZhongEndEdit;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Shows the dialog without a title bar.
            setStyle(STYLE_NO_TITLE, getTheme());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Only finds the views here; their values are filled in onActivityCreated, once
            // getActivity can supply the current conditions.
            View view = inflater.inflate(R.layout.multi_edit_dialog_layout, container, false);

            mConditionCheHaoEdit = (EditText) view.findViewById(R.id.condition_che_hao_edit);

            mConditionHuoHaoEdit = (EditText) view.findViewById(R.id.condition_huo_hao_edit);

            mConditionChuHuoEdit = (EditText) view.findViewById(R.id.condition_chu_huo_edit);

            mConditionRuHuoEdit = (EditText) view.findViewById(R.id.condition_chu_ru_edit);

            mConditionYunShuEdit = (EditText) view.findViewById(R.id.condition_yun_shu_edit);

            mConditionSiBangEdit = (EditText) view.findViewById(R.id.condition_si_bang_edit);

            mConditionBangTitleEdit = (EditText) view.findViewById(R.id.condition_bang_title_edit);

            mConditionBeizhu1Edit = (EditText) view.findViewById(R.id.condition_bei_zhu_1_edit);

            mConditionBeizhu2Edit = (EditText) view.findViewById(R.id.condition_bei_zhu_2_edit);

            mConditionJingZhongStartEdit = (EditText) view.findViewById(R.id.condition_jing_zhong_start_edit);

            mConditionJingZhongEndEdit = (EditText) view.findViewById(R.id.condition_jing_zhong_end_edit);

            mOKBtn = (TextView) view.findViewById(R.id.condition_ok_btn);

            mCancelBtn = (TextView) view.findViewById(R.id.condition_cancel_btn);

            return view;
        }

        /**
         * Checks the fields in a fixed order and stores each one in the activity as soon as it
         * passes. The first one that is too long shows a tip and stops the check, so earlier
         * fields keep their new values and later fields keep their old ones. For example, if the
         * car number converts to 12 bytes, it fails the 11-byte limit and nothing after it is
         * stored.
         */
        private void checkCondition() {
            SearchMultipleDeviceHistoryHengRecordActivity activity = (SearchMultipleDeviceHistoryHengRecordActivity) getActivity();
            String cheHao = mConditionCheHaoEdit.getEditableText().toString().trim();
            byte[] cheHaoByte = Tools.transferStringToGBKByte(cheHao);
            // Limits here are counted on the bytes returned by Tools.transferStringToGBKByte, not
            // on characters, and they are tighter than the 32-byte slots the request allows.
            if (cheHaoByte.length > 11) {
                activity.showTip(getResources().getString(R.string.input_car_num_length_error));
            } else {
                activity.mConditionCheHao = cheHao;
                String huoHao = mConditionHuoHaoEdit.getEditableText().toString().trim();
                byte[] huoHaoByte = Tools.transferStringToGBKByte(huoHao);
                if (huoHaoByte.length > 19) {
                    activity.showTip(getResources().getString(R.string.input_gross_num_length_error));
                } else {
                    activity.mConditionHuoHao = huoHao;
                    String chuHuo = mConditionChuHuoEdit.getEditableText().toString().trim();
                    byte[] chuHuoByte = Tools.transferStringToGBKByte(chuHuo);
                    if (chuHuoByte.length > 24) {
                        activity.showTip(getResources().getString(R.string.input_chu_huo_length_error));
                    } else {
                        activity.mConditionChuHuo = chuHuo;
                        String ruHuo = mConditionRuHuoEdit.getEditableText().toString().trim();
                        byte[] ruhuoByte = Tools.transferStringToGBKByte(ruHuo);
                        if (ruhuoByte.length > 24) {
                            activity.showTip(getResources().getString(R.string.input_ru_huo_length_error));
                        } else {
                            activity.mConditionRuHuo = ruHuo;
                            String yunshu = mConditionYunShuEdit.getEditableText().toString().trim();
                            byte[] yunshuByte = Tools.transferStringToGBKByte(yunshu);
                            if (yunshuByte.length > 24) {
                                activity.showTip(getResources().getString(R.string.input_yun_shu_length_error));
                            } else {
                                activity.mConditionYunShu = yunshu;
                                String siBang = mConditionSiBangEdit.getEditableText().toString().trim();
                                byte[] siBangByte = Tools.transferStringToGBKByte(siBang);
                                if (siBangByte.length > 9) {
                                    activity.showTip(getResources().getString(R.string.input_si_bang_length_error));
                                } else {
                                    activity.mConditionSiBang = siBang;
                                    String bangTitle = mConditionBangTitleEdit.getEditableText().toString().trim();
                                    byte[] bangTitleByte = Tools.transferStringToGBKByte(bangTitle);
                                    if (bangTitleByte.length > 18) {
                                        activity.showTip(getResources().getString(R.string.input_bang_title_length_error));
                                    } else {
                                        activity.mConditionBandTitle = bangTitle;
                                        String beizhu1 = mConditionBeizhu1Edit.getEditableText().toString().trim();
                                        byte[] beizhu1Byte = Tools.transferStringToGBKByte(beizhu1);
                                        if (beizhu1Byte.length > 24) {
                                            activity.showTip(getResources().getString(R.string.input_beizhu1_length_error));
                                        } else {
                                            activity.mConditionBeizhu1 = beizhu1;
                                            String beizhu2 = mConditionBeizhu2Edit.getEditableText().toString().trim();
                                            byte[] beizhu2Byte = Tools.transferStringToGBKByte(beizhu2);
                                            if (beizhu2Byte.length > 24) {
                                                activity.showTip(getResources().getString(R.string.input_beizhu2_length_error));
                                            } else {
                                                activity.mConditionBeizhu2 = beizhu2;
                                                // Both weight fields must parse as integers; an
                                                // empty field throws NumberFormatException.
                                                String jingZhongStart = mConditionJingZhongStartEdit.getEditableText()
                                                        .toString().trim();
                                                String jingZhongEnd = mConditionJingZhongEndEdit.getEditableText()
                                                        .toString().trim();
                                                // If the start weight parses and the end weight does
                                                // not, the start value is already stored while the
                                                // end keeps its previous value.
                                                try {
                                                    activity.mConditionJingZhongStart = Integer.parseInt(jingZhongStart);
                                                    activity.mConditionJingZhongEnd = Integer.parseInt(jingZhongEnd);
                                                } catch (NumberFormatException ex) {
                                                    Log.e("input digital format exception", ex);
                                                    activity.showTip(getString(R.string.condition_jing_zhong_format_error));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Fills the editors from the activity's current conditions, so reopening the dialog shows
         * what will be sent; the weights show as 0 until they are set.
         */
        private void initView() {
            SearchMultipleDeviceHistoryHengRecordActivity activity = (SearchMultipleDeviceHistoryHengRecordActivity) getActivity();
            mConditionCheHaoEdit.setText(activity.mConditionCheHao);
            mConditionHuoHaoEdit.setText(activity.mConditionHuoHao);
            mConditionChuHuoEdit.setText(activity.mConditionChuHuo);
            mConditionRuHuoEdit.setText(activity.mConditionRuHuo);
            mConditionYunShuEdit.setText(activity.mConditionYunShu);
            mConditionSiBangEdit.setText(activity.mConditionSiBang);
            mConditionBangTitleEdit.setText(activity.mConditionBandTitle);
            mConditionBeizhu1Edit.setText(activity.mConditionBeizhu1);
            mConditionBeizhu2Edit.setText(activity.mConditionBeizhu2);
            mConditionJingZhongStartEdit.setText(String.valueOf(activity.mConditionJingZhongStart));
            mConditionJingZhongEndEdit.setText(String.valueOf(activity.mConditionJingZhongEnd));
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // initView must run before the buttons are wired, because getActivity is not yet
            // usable in onCreateView.
            initView();
            mOKBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog is dismissed even when checkCondition has shown an error tip;
                    // fields that were stored before the error stay in effect.
                    checkCondition();
                    dismiss();
                }
            });
            mCancelBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

    }

    /**
     * 恒仪记录更新列表
     */
    private Handler mHandler;

    /**
     * 恒仪记录更新线程
     */
    private final Thread mThread = new Thread(new Runnable() {

        // Posts message 0 every 100 ms so mCallback can time out or poll the reply; mHandler must
        // be assigned before this thread starts.
        @Override
        public void run() {

            while (!isInterupted) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(0);
            }
            isInterupted = false;

        }
    });

    /**
     * Runs on the thread that created mHandler in onCreate, so request building, reply parsing and
     * list updates all happen there in message order.
     */
    private final Callback mCallback = new Callback() {

        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {

                // Case 17 is the BACKWARD message from loadRecord; message.obj carries the 8-byte
                // start time of the page.
                case 17:

                    if (!isLoading && !isSearching) {
                        byte[] snSet = new byte[256];
                        // More than 32 SNs aborts the request without sending anything. An empty
                        // list sends an all-zero 256-byte SN block.
                        if (choosedSN != null && choosedSN.size() <= 32) {
                            for (int i = 0; i < choosedSN.size(); i++) {
                                // An SN that is not 16 characters long leaves its 8-byte slot
                                // zero; slots follow list positions, so with three SNs entry i
                                // fills bytes i*8 to i*8+7.
                                if (choosedSN.get(i).length() == 16) {
                                    byte[] sn = new byte[8];
                                    CTab.StrToBin(choosedSN.get(i).getBytes(), 16, sn, false);
                                    System.arraycopy(sn, 0, snSet, i * 8, sn.length);
                                }
                            }

                            byte[] start = new byte[8];
                            byte[] end = new byte[8];
                            {
                                byte[] src = (byte[]) message.obj;
                                // Start is the time carried by the message, which is the chosen
                                // start for a new search or the time one second after the last
                                // record for a later page; end is always the end day at 23:59:59.
                                getStartAndEndDate(src, start, end);
                            }

                            // Nine 32-byte text slots at offsets 0, 32 and so on up to 256, then
                            // the minimum weight at 288 and the maximum at 292; bytes 296 to 319
                            // stay zero.
                            byte[] condition = new byte[320];
                            {
                                byte[] chehao = new byte[32];
                                byte[] chehao_byte = Tools.transferStringToGBKByte(mConditionCheHao);
                                // Text longer than its 32-byte slot makes the handler return false
                                // before any flag is set, so no request goes out; shorter text is
                                // zero-padded.
                                if (chehao_byte.length > 32)
                                    return false;
                                System.arraycopy(chehao_byte, 0, chehao, 0, chehao_byte.length);
                                System.arraycopy(chehao, 0, condition, 0, chehao.length);
                            }

                            {
                                byte[] huohao = new byte[32];
                                byte[] huohao_byte = Tools.transferStringToGBKByte(mConditionHuoHao);
                                if (huohao_byte.length > 32)
                                    return false;
                                System.arraycopy(huohao_byte, 0, huohao, 0, huohao_byte.length);
                                System.arraycopy(huohao, 0, condition, 32, huohao.length);
                            }

                            {
                                byte[] chuHuo = new byte[32];
                                byte[] chuhuo_byte = Tools.transferStringToGBKByte(mConditionChuHuo);
                                if (chuhuo_byte.length > 32)
                                    return false;
                                System.arraycopy(chuhuo_byte, 0, chuHuo, 0, chuhuo_byte.length);
                                System.arraycopy(chuHuo, 0, condition, 64, chuHuo.length);
                            }

                            {
                                byte[] ruHuo = new byte[32];
                                byte[] ruhuo_byte = Tools.transferStringToGBKByte(mConditionRuHuo);
                                if (ruhuo_byte.length > 32)
                                    return false;
                                System.arraycopy(ruhuo_byte, 0, ruHuo, 0, ruhuo_byte.length);
                                System.arraycopy(ruHuo, 0, condition, 96, ruHuo.length);
                            }

                            {
                                byte[] yunshu = new byte[32];
                                byte[] yunshu_byte = Tools.transferStringToGBKByte(mConditionYunShu);
                                if (yunshu_byte.length > 32)
                                    return false;
                                System.arraycopy(yunshu_byte, 0, yunshu, 0, yunshu_byte.length);
                                System.arraycopy(yunshu, 0, condition, 128, yunshu.length);
                            }

                            {
                                byte[] sibang = new byte[32];
                                byte[] sibang_byte = Tools.transferStringToGBKByte(mConditionSiBang);
                                if (sibang_byte.length > 32)
                                    return false;
                                System.arraycopy(sibang_byte, 0, sibang, 0, sibang_byte.length);
                                System.arraycopy(sibang, 0, condition, 160, sibang.length);
                            }

                            {
                                byte[] bandTitle = new byte[32];
                                byte[] bandTitle_byte = Tools.transferStringToGBKByte(mConditionBandTitle);
                                if (bandTitle_byte.length > 32)
                                    return false;
                                System.arraycopy(bandTitle_byte, 0, bandTitle, 0, bandTitle_byte.length);
                                System.arraycopy(bandTitle, 0, condition, 192, bandTitle.length);
                            }

                            {
                                byte[] beizhu1 = new byte[32];
                                byte[] beizhu1_byte = Tools.transferStringToGBKByte(mConditionBeizhu1);
                                if (beizhu1_byte.length > 32)
                                    return false;
                                System.arraycopy(beizhu1_byte, 0, beizhu1, 0, beizhu1_byte.length);
                                System.arraycopy(beizhu1, 0, condition, 224, beizhu1.length);
                            }

                            {
                                byte[] beizhu2 = new byte[32];
                                byte[] beizhu2_byte = Tools.transferStringToGBKByte(mConditionBeizhu2);
                                if (beizhu2_byte.length > 32)
                                    return false;
                                System.arraycopy(beizhu2_byte, 0, beizhu2, 0, beizhu2_byte.length);
                                System.arraycopy(beizhu2, 0, condition, 256, beizhu2.length);
                            }

                            {
                                byte[] minWeight = new byte[4];
                                CTab.IntToBin(minWeight, 0, mConditionJingZhongStart);
                                System.arraycopy(minWeight, 0, condition, 288, minWeight.length);
                            }

                            {
                                byte[] maxWeight = new byte[4];
                                CTab.IntToBin(maxWeight, 0, mConditionJingZhongEnd);
                                System.arraycopy(maxWeight, 0, condition, 292, maxWeight.length);
                            }

                            // Layout: SNs at 0 to 255, start time at 256 to 263, end time at 264
                            // to 271, conditions at 272 to 591; bytes 592 to 719 stay zero.
                            byte[] data = new byte[720];

                            System.arraycopy(snSet, 0, data, 0, snSet.length);
                            System.arraycopy(start, 0, data, snSet.length, start.length);
                            System.arraycopy(end, 0, data, snSet.length + start.length, end.length);
                            System.arraycopy(condition, 0, data, snSet.length + start.length + end.length,
                                    condition.length);

                            // When not logged in, only a tip is shown and no loading flags change.
                            if (getSmartApplication().getCUserClient().IsLogin()) {

                                // If sending fails, nothing changes, so the user can tap OK or the
                                // footer again.
                                if (getSmartApplication().getCUserClient().SetChanelCmd(8464, data, 0, data.length)) {
                                    mStartLoadTime = System.currentTimeMillis();
                                    isLoading = true;
                                    showWaitingDialog(getString(R.string.waiting_for_loading_info));
                                    isSearching = true;
                                }
                            } else {
                                showTip(getString(R.string.user_is_not_login, getSmartApplication().getUsername()));
                            }
                        } else {
                            return false;
                        }

                    }

                    break;

                // Polling tick from mThread; it does nothing unless a request is outstanding.
                case 0:

                    if (isLoading) {
                        // For example, a request sent at time T is reported as failed by the first
                        // tick after T+5000 ms, and both flags are cleared so a new request can be
                        // sent.
                        if ((System.currentTimeMillis() - mStartLoadTime) > 5000) {
                            hidenWaitingDialog();
                            isLoading = false;
                            isSearching = false;
                            showTip(getString(R.string.loading_info_fail));
                            return true;
                        }
                        // Fixed-size buffer for the whole reply; length[0] receives the number of
                        // bytes actually returned.
                        byte[] response = new byte[131104];

                        int[] length = new int[1];

                        int[] resultCode = new int[1];

                        // A false return means the reply is not ready yet; the next tick, 100 ms
                        // later, tries again.
                        if (getSmartApplication().getCUserClient().GetChanelCmd(8464, response, 0, length, resultCode)) {
                            hidenWaitingDialog();
                            isLoading = false;
                            isSearching = false;
                            // Sized from the reported length and passed to checkUserInfo; the
                            // record bytes are read from it only after that call returns true.
                            byte[] realResponse = new byte[length[0]];

                            final String userName = getSmartApplication().getUsername();

                            final String userPassword = getSmartApplication().getUserPassword();

                            // If the check fails, the loading flags are already cleared and
                            // nothing else happens.
                            if (checkUserInfo(response, realResponse, userName, userPassword)) {

                                // A non-zero result code is turned into a message through
                                // getResultString and shown as a tip; no records are added.
                                if (resultCode[0] == 0) {

                                    // 去掉前面32个相应字节
                                    byte[] lzw_encode_byte = new byte[length[0] - 32];

                                    // Everything after the 32-byte header is the LZW-compressed
                                    // record body, decoded on the next line.
                                    System.arraycopy(realResponse, 32, lzw_encode_byte, 0, lzw_encode_byte.length);

                                    byte[] temp = Lzw.Decode(lzw_encode_byte, lzw_encode_byte.length);

                                    byte[] lzw_decode_byte = new byte[temp.length];

                                    System.arraycopy(temp, 0, lzw_decode_byte, 0, temp.length);

                                    // 解压之后的长度

                                    final int lzw_decodelength = lzw_decode_byte.length;

                                    // A reply made only of the header carries no records, so
                                    // loading ends and the footer will show no more records.
                                    if (length[0] == 32) {

                                        // 数据不足
                                        isLoadFinish = true;
                                        isSearching = false;
                                        isLoading = false;

                                        updateFooterView(null);

                                        return false;
                                    } else {

                                        List<GPRS_HENG> tempList = new ArrayList<CUserBase.GPRS_HENG>();

                                        // 截取每辆车的单独信息
                                        final byte[] HengDetail = new byte[256];

                                        // The body must be a whole number of 256-byte records; any
                                        // other length discards the page with the flags already
                                        // cleared. For example, 61440 decoded bytes give 240
                                        // records.
                                        if (lzw_decodelength % 256 == 0) {

                                            final int Heng_total = lzw_decodelength / 256;

                                            for (int i = 0; i < Heng_total; i++) {

                                                // GPRS_HENG is an inner class of the user client, so
                                                // each record is created through that instance.
                                                GPRS_HENG heng = getSmartApplication().getCUserClient().new GPRS_HENG();

                                                System.arraycopy(lzw_decode_byte, i * 256, HengDetail, 0,
                                                        HengDetail.length);

                                                heng.Set(HengDetail, 0);

                                                tempList.add(heng);

                                            }

                                            // Records are sorted by createTime before filtering,
                                            // so the last record of the page is the one the next
                                            // page starts from.
                                            Collections.sort(tempList, RECORD_COMPARATOR);

                                            List<GPRS_HENG> tempData = new ArrayList<CUserBase.GPRS_HENG>();

                                            // missHengCheckedFlag is checked first; the listener
                                            // keeps the two flags from being set together.
                                            if (missHengCheckedFlag) {

                                                for (GPRS_HENG heng : tempList) {
                                                    // 筛选补位车辆
                                                    if ((heng.hengRecord.State0 & 8) == 8) {
                                                        tempData.add(heng);
                                                    }
                                                }

                                            } else if (notMissHengCheckedFlag) {

                                                for (GPRS_HENG heng : tempList) {
                                                    // 筛选非补位车辆
                                                    if ((heng.hengRecord.State0 & 8) != 8) {
                                                        tempData.add(heng);
                                                    }
                                                }

                                            } else {

                                                tempData.addAll(tempList);

                                            }

                                            // The same lock is taken by reset, which clears the
                                            // list when the activity is destroyed.
                                            synchronized (mHengMsgHistoryList) {

                                                // 接着上一次基础上添加数据
                                                if (mHengMsgHistoryList.size() > 0) {

                                                    mHengMsgHistoryList.addAll(tempData);
                                                } else {

                                                    mHengMsgHistoryList.addAll(0, tempData);

                                                }

                                                // A full page of 240 records means more may
                                                // exist. The next page starts one second after the
                                                // last record's createTime, so 10:15:59 becomes
                                                // 10:16:00. The count is taken before filtering.
                                                if (tempList.size() >= MAX_RECORD) {
                                                    // 可能还有更多记录，从最后一条的下一秒继续加载

                                                    byte[] newTime = new byte[8];

                                                    Tools.timeAddOneSecond(
                                                            tempList.get(tempList.size() - 1).createTime, newTime, 1);

                                                    updateFooterView(newTime);
                                                } else {
                                                    // 数据不足
                                                    isLoadFinish = true;
                                                    updateFooterView(null);
                                                }
                                            }

                                            // Totals are recomputed over the whole accumulated
                                            // list on every page, not just over the new records.
                                            updateHeaderView(mHengMsgHistoryList);

                                            // The adapter copies the list, so later changes to
                                            // mHengMsgHistoryList are not shown until the next
                                            // swapData call.
                                            mAdapter.swapData(mHengMsgHistoryList);
                                            isSearching = false;
                                        } else {
                                            return false;
                                        }

                                    }

                                } else {
                                    showTip(getResultString(resultCode[0]));
                                }

                            }

                        }

                    }

                    break;

                default:

                    break;

            }

            return true;
        }
    };

    /**
     * Builds the condition panel first, then the list, then the handler, and starts the polling
     * thread last, because its first tick uses mHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        mCPicDown = new CPicDown();
        setContentView(R.layout.activity_search_multiple_device_history_heng_record_layout);
        setCustomTitle(getString(R.string.multiple_device_history_heng_title));
        setSearchCondition();
        enableTitleBackButton(R.drawable.back_arrow, null);
        // The title search button shows the condition panel again and resets the dates and the
        // filter boxes to their defaults.
        enableTitleFunctionButton(R.drawable.search_history, new OnClickListener() {

            @Override
            public void onClick(View view) {
                setSearchCondition();

            }
        });
        initListView();
        mHandler = new Handler(mCallback);
        mThread.start();

    }

    /**
     * Header and footer are added before setAdapter and start hidden; the list starts empty.
     */
    private void initListView() {
        mHengMsgHistoryListView = (ListView) findViewById(R.id.multiple_device_listview);
        LayoutInflater inflater = LayoutInflater.from(this);
        mFootView = inflater.inflate(R.layout.footview_history_layout, mHengMsgHistoryListView, false);
        mFootView.setVisibility(View.GONE);
        mHengMsgHistoryListView.addFooterView(mFootView);
        // 头部容器
        mHeaderView = inflater.inflate(R.layout.header_view_heng_history_layout, mHengMsgHistoryListView, false);
        mHeaderView.setVisibility(View.GONE);
        mHengMsgHistoryListView.addHeaderView(mHeaderView);
        mAdapter = new HengHistoryAdapter(this);
        mAdapter.swapData(mHengMsgHistoryList);
        mHengMsgHistoryListView.setAdapter(mAdapter);

    }

    /**
     * Defaults to a range from today at 00:00:00 to the current time, with the not-miss filter on.
     */
    private void setSearchCondition() {
        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.mul_condition_choose_layout);
        linearlayout.setVisibility(View.VISIBLE);
        Calendar calendar = Calendar.getInstance(); // 默认当前等于取的当前系统时间
        mStartYear = calendar.get(Calendar.YEAR);
        mStartMonth = calendar.get(Calendar.MONTH);
        mStartDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        mStartHour = calendar.get(Calendar.HOUR_OF_DAY);
        mStartMinute = calendar.get(Calendar.MINUTE);
        mStartSecond = calendar.get(Calendar.SECOND);

        Calendar calendar1 = Calendar.getInstance();
        mEndYear = calendar1.get(Calendar.YEAR);
        mEndMonth = calendar1.get(Calendar.MONTH);
        mEndDay = calendar1.get(Calendar.DAY_OF_MONTH);

        mEndHour = calendar1.get(Calendar.HOUR_OF_DAY);
        mEndMinute = calendar1.get(Calendar.MINUTE);
        mEndSecond = calendar1.get(Calendar.SECOND);

        mStartDateTextView = (TextView) linearlayout.findViewById(R.id.search_start_date);

        startDateUpdateDisplay();

        mStartDateTextView.setOnClickListener(this);

        mEndDateTextView = (TextView) linearlayout.findViewById(R.id.search_end_date);

        endDateUpdateDisplay();
        mEndDateTextView.setOnClickListener(this);
        TextView other = (TextView) findViewById(R.id.other_condition_text);
        other.setOnClickListener(this);
        TextView chooseDevice = (TextView) findViewById(R.id.choose_device);
        chooseDevice.setOnClickListener(this);

        mMissCheckBox = (CheckBox) findViewById(R.id.heng_record_missing_checkbox);
        mMissCheckBox.setOnCheckedChangeListener(mCheckedChangedListener);
        mNotMissCheckBox = (CheckBox) findViewById(R.id.heng_record_not_missing_checkbox);
        // The box is checked before its listener is attached on the first call, so the flag is set
        // by hand. On later calls the listener is already attached and also clears the miss
        // filter.
        mNotMissCheckBox.setChecked(true);
        notMissHengCheckedFlag = true;
        mNotMissCheckBox.setOnCheckedChangeListener(mCheckedChangedListener);

        TextView searchCancel = (TextView) linearlayout.findViewById(R.id.search_cancel);
        searchCancel.setOnClickListener(this);
        TextView searchOK = (TextView) linearlayout.findViewById(R.id.search_ok);
        searchOK.setOnClickListener(this);
    }

    /**
     * A new picker is created on each tap; positiveListener reads the one that matches dateFlag.
     */
    private void showStartDateAndTimeDialog() {
        mStartPickDialog = new DateAndTimePickDialog(this);
        mStartPickDialog.showDateAndTimePickerDialog();
    }

    private void showEndDateAndTimeDialog() {
        mEndPickDialog = new DateAndTimePickDialog(this);
        mEndPickDialog.showDateAndTimePickerDialog();
    }

    /**
     * Shows the start as year-month-day hour:minute:second, with month plus one because it is
     * stored zero-based.
     */
    private void startDateUpdateDisplay() {

        mStartDateTextView.setText(new StringBuilder().append(mStartYear).append("-").append(pad(mStartMonth + 1))
                .append("-").append(pad(mStartDay)).append(" ").append(pad(mStartHour)).append(":")
                .append(pad(mStartMinute)).append(":").append(pad(mStartSecond)));
    }

    private void endDateUpdateDisplay() {

        mEndDateTextView.setText(new StringBuilder().append(mEndYear).append("-").append(pad(mEndMonth + 1))
                .append("-").append(pad(mEndDay)).append(" ").append(pad(mEndHour)).append(":")
                .append(pad(mEndMinute)).append(":").append(pad(mEndSecond)));
    }

    /**
     * Offers every SN from getAdvanceUserGPRSList as text; the choice comes back through
     * setSelectedSNList.
     */
    private void showChooseDevicesDialog() {
        List<GPRS_BASE_INFO> gprsList = getSmartApplication().getAdvanceUserGPRSList();
        ArrayList<String> data = new ArrayList<String>();
        for (int i = 0; i < gprsList.size(); i++) {
            GPRS_BASE_INFO gprs = gprsList.get(i);
            String sn = Tools.snByteToString(gprs.gprsSn);
            data.add(sn);
        }
        SelectMultiChoiceItemDialog selectSNDialog = SelectMultiChoiceItemDialog.newInstance(data);
        selectSNDialog.show(getSupportFragmentManager(), "select_device");
    }

    /**
     * Replaces the whole previous selection with the chosen list.
     */
    @Override
    public void setSelectedSNList(List<String> snList) {
        if (choosedSN != null) {
            choosedSN.clear();
            choosedSN.addAll(snList);
        }

    }

    /**
     * 8-byte time: year as a short in bytes 0 and 1, then month (1-based), day, hour, minute and
     * second, with byte 7 left zero. getStartAndEndDate writes the end time in the same layout.
     */
    private byte[] getSearchStartTime() {
        byte[] time = new byte[8];

        CTab.ShortToBin(time, 0, (short) mStartYear);
        time[2] = (byte) (mStartMonth + 1);
        time[3] = (byte) mStartDay;
        time[4] = (byte) mStartHour;
        time[5] = (byte) mStartMinute;
        time[6] = (byte) mStartSecond;

        return time;
    }

    /**
     * Forces the end time of day to 23:59:59 and stores it in mEndHour, mEndMinute and mEndSecond,
     * then accepts the range only if the end is strictly later than the start. For example, a
     * start of today at 00:00:00 with today as the end passes.
     */
    private boolean isDateAvailable() {

        Calendar startCal = Calendar.getInstance();
        startCal.set(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute, mStartSecond);

        long time1 = startCal.getTimeInMillis();

        Calendar endCal = Calendar.getInstance();

        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);

        mEndHour = endCal.get(Calendar.HOUR_OF_DAY);
        mEndMinute = endCal.get(Calendar.MINUTE);
        mEndSecond = endCal.get(Calendar.SECOND);

        // Done after the time fields are taken from endCal, so the end date comes from the picker
        // while the time of day is fixed at 23:59:59.
        endCal.set(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute, mEndSecond);

        long time2 = endCal.getTimeInMillis();

        return (time2 - time1) > 0;
    }

    /**
     * Handles the date fields, the condition dialog, the device chooser and the panel's cancel and
     * OK buttons.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_start_date:
                dateFlag = 1;
                showStartDateAndTimeDialog();
                break;
            case R.id.search_end_date:
                dateFlag = 2;
                showEndDateAndTimeDialog();
                break;
            case R.id.other_condition_text:
                MultiEditDialog multiEditDialog = new MultiEditDialog();
                multiEditDialog.show(getSupportFragmentManager(), "multi");
                break;

            case R.id.search_cancel:
                findViewById(R.id.mul_condition_choose_layout).setVisibility(View.GONE);
                break;

            // loadRecord only queues the message, so clearing the list and adapter below still
            // happens before mCallback builds the request. If a load is still outstanding, the
            // queued message is ignored but the list is cleared anyway.
            case R.id.search_ok:
                findViewById(R.id.mul_condition_choose_layout).setVisibility(View.GONE);
                if (isDateAvailable()) {
                    isLoadFinish = false;
                    loadRecord(getSearchStartTime());
                    mHeaderView.setVisibility(View.GONE);
                    mHengMsgHistoryList.clear();
                    mAdapter.swapData(mHengMsgHistoryList);
                } else {
                    showTip(getString(R.string.date_setting_error));
                }
                break;

            case R.id.choose_device:
                showChooseDevicesDialog();
                break;
            default:
                break;
        }

    }

    /**
     * Stops the polling thread, the picture ticker and the downloader, and empties the list before
     * the superclass is torn down.
     */
    @Override
    protected void onDestroy() {
        reset();
        isInterupted = true;
        missHengCheckedFlag = false;
        notMissHengCheckedFlag = false;
        isHengPicLoadingFlag = true;
        mCPicDown.Terminate();
        super.onDestroy();
    }

    /**
     * The adapter gets null, which swapData treats as an empty list.
     */
    private void reset() {
        synchronized (mHengMsgHistoryList) {

            mHengMsgHistoryList.clear();

        }

        mAdapter.swapData(null);

    }

    /**
     * Copies every byte of src into start, so src must not be longer than 8 bytes; both senders
     * pass 8-byte times. The end is taken from the end date fields at 23:59:59.
     */
    private void getStartAndEndDate(byte[] src, byte[] start, byte[] end) {
        for (int i = 0; i < src.length; i++) {
            start[i] = src[i];
        }
        Calendar cal = Calendar.getInstance();
        cal.set(mEndYear, mEndMonth, mEndDay);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);

        CTab.ShortToBin(end, 0, (short) cal.get(Calendar.YEAR));
        end[2] = (byte) (cal.get(Calendar.MONTH) + 1);
        end[3] = (byte) cal.get(Calendar.DATE);
        end[4] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        end[5] = (byte) cal.get(Calendar.MINUTE);
        end[6] = (byte) cal.get(Calendar.SECOND);
    }

    /**
     * Removes any BACKWARD message still queued, so only the most recent start time is sent.
     */
    private void loadRecord(byte[] time) {
        mHandler.removeMessages(BACKWARD);
        Message message = new Message();
        message.what = BACKWARD;
        message.obj = time;
        mHandler.sendMessage(message);
    }

    /**
     * Binds one record per row and builds that row's picture grid.
     */
    private class HengHistoryAdapter extends BaseAdapter {

        private List<GPRS_HENG> mList = new ArrayList<CUserBase.GPRS_HENG>();

        private LayoutInflater mInflater = null;

        /**
         * The inflater comes from the context passed in, here the activity.
         */
        public HengHistoryAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Copies into the adapter's own list. notifyDataSetChanged runs after every swap.
         */
        private void swapData(List<GPRS_HENG> data) {
            this.mList.clear();
            if (data != null) {
                this.mList.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // mList is never set to null by the shown code, so this returns its size.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public GPRS_HENG getItem(int position) {
            return mList != null ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each bind fills the text fields through refreshView and gives the row's grid a new
         * PictureAdapter.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // A recycled view without a ViewHolder tag is inflated again instead of being reused.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_history_heng_message_layout, parent, false);
                holder.mHengCheHaoTextView = (TextView) convertView.findViewById(R.id.heng_history_car_num);
                holder.mHengCreateTimeTextView = (TextView) convertView.findViewById(R.id.heng_history_create_time);
                holder.mHengHuoHaoTextView = (TextView) convertView.findViewById(R.id.heng_history_gross_num);
                holder.mHengJingZhongTextView = (TextView) convertView.findViewById(R.id.heng_history_jing_zhong_num);
                holder.mHengMaoZhongTextView = (TextView) convertView.findViewById(R.id.heng_history_mao_zhong_num);
                holder.mHengPiZhongTextView = (TextView) convertView.findViewById(R.id.heng_history_pi_zhong_num);
                holder.mHengSiBangTextView = (TextView) convertView.findViewById(R.id.heng_si_bang_name);
                holder.mHengChuHuoTextView = (TextView) convertView.findViewById(R.id.heng_chu_huo_name);
                holder.mHengRuHuoTextView = (TextView) convertView.findViewById(R.id.heng_ru_huo_name);
                holder.mHengBeizhu1TextView = (TextView) convertView.findViewById(R.id.heng_beizhu_1);
                holder.mHengRecordPictureGridView = (MyGridView) convertView
                        .findViewById(R.id.heng_record_pic_gridview);
                holder.mDeviceSnLayout = (LinearLayout) convertView.findViewById(R.id.device_sn_linearlayout);
                convertView.setTag(holder);
            }
            holder.mGPRS_HENG = getItem(position);

            byte state = holder.mGPRS_HENG.hengRecord.State0;

            refreshView(holder, state);

            initPicData(getItem(position).hengRecord.picNum, getItem(position), holder.mHengRecordPictureGridView);

            return convertView;
        }

    }

    /**
     * Keeps the row's views and the record bound to them, which refreshView reads its values from.
     */
    private class ViewHolder {
        LinearLayout mDeviceSnLayout;
        TextView mHengCheHaoTextView;
        TextView mHengJingZhongTextView;
        TextView mHengPiZhongTextView;
        TextView mHengMaoZhongTextView;
        TextView mHengHuoHaoTextView;
        TextView mHengCreateTimeTextView;
        TextView mHengSiBangTextView;
        TextView mHengChuHuoTextView;
        TextView mHengRuHuoTextView;
        TextView mHengBeizhu1TextView;
        MyGridView mHengRecordPictureGridView;
        private GPRS_HENG mGPRS_HENG = null;
    }

    private final class PictureViewHolder {
        ImageView mHengPic;
        LoadingCircleView mLCview;
    }

    /**
     * Starts with one placeholder per picture, then replaces each one whose file already exists in
     * the cache directory. For example, picture index 0 is matched against the name that ends in
     * _1.jpg.
     */
    private void initPicData(int num, GPRS_HENG gprs_HENG, GridView grid) {
        List<Bitmap> picList = new ArrayList<Bitmap>();
        for (int k = 0; k < num; k++) {
            InputStream is = getResources().openRawResource(R.drawable.heng_pic);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            picList.add(bitmap);

        }
        // The cache directory is listed once and the list is reused for every picture index.
        File file = new File(DataStoragedManager.getCachePath(getApplicationContext()));
        String[] fileNameArray = file.list();

        for (int i = 0; i < num; i++) {

            String picName = createFileName(gprs_HENG.gprsSn, gprs_HENG.hengRecord.picTime, i + 1, HENG_PIC_FORMAT
                    .getBytes());
            for (String name : fileNameArray) {

                if (name.equals(picName)) {
                    picList.remove(i);
                    Bitmap bitmap = getLoacalBitmap(DataStoragedManager.getCachePath(getApplicationContext())
                            + picName);
                    picList.add(i, bitmap);
                }

            }

        }

        // The adapter keeps a reference to itself so that HengPicHandler can update this grid when
        // a download finishes.
        PictureAdapter adapter = new PictureAdapter(gprs_HENG, picList, getLayoutInflater());

        adapter.setPictureAdapter(adapter);

        grid.setAdapter(adapter);

    }

    /**
     * Formats each of the 8 SN bytes as two uppercase hex digits, then the id through
     * CTab.IntToUint32, the 1-based index and the trimmed tail, joined by underscores. For
     * example, SN bytes 0A 1B 2C 3D 4E 5F 60 71 with index 2 give 0A1B2C3D4E5F6071_ followed by
     * the id, _2 and .jpg.
     */
    private String createFileName(byte[] sn, int id, int index, byte[] tail) {
        return String.format(Locale.getDefault(), "%02X%02X%02X%02X%02X%02X%02X%02X_%d_%d.%s",
                CTab.ByteToUint8(sn[0]), CTab.ByteToUint8(sn[1]), CTab.ByteToUint8(sn[2]), CTab.ByteToUint8(sn[3]),
                CTab.ByteToUint8(sn[4]), CTab.ByteToUint8(sn[5]), CTab.ByteToUint8(sn[6]), CTab.ByteToUint8(sn[7]),
                CTab.IntToUint32(id), index, new String(tail).trim());
    }

    /**
     * Returns null when the file cannot be opened; the stream is closed in finally whether
     * decoding succeeds or not.
     */
    public static Bitmap getLoacalBitmap(String url) {
        Bitmap bitmap;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis); // /把流转化为Bitmap图片
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Keeps at most one filter box ticked. Unticking the other box calls this listener again with
     * false, which clears that flag as well.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton checkButton, boolean isCheck) {

            switch (checkButton.getId()) {

                case R.id.heng_record_missing_checkbox:

                    // Unticking clears the box's filter too.

                    missHengCheckedFlag = isCheck;

                    if (isCheck) {
                        if (notMissHengCheckedFlag) {
                            mNotMissCheckBox.setChecked(false);
                            notMissHengCheckedFlag = false;
                        }
                    }

                    break;
                case R.id.heng_record_not_missing_checkbox:
                    // Unticking clears the box's filter too.
                    notMissHengCheckedFlag = isCheck;
                    if (isCheck) {
                        if (missHengCheckedFlag) {
                            mMissCheckBox.setChecked(false);
                            missHengCheckedFlag = false;
                        }
                    }

                    break;

                default:
                    break;

            }

        }
    };

    /**
     * Created on the UI thread inside a click listener, so its messages are handled there. Each
     * message number is a ticker step used as progress.
     */
    @SuppressLint("HandlerLeak")
    private class HengPicHandler extends Handler {

        private PictureAdapter mHengPicHandlerAdapter;

        private List<Bitmap> mBitmapList = new ArrayList<Bitmap>();

        private GPRS_HENG mGprs_Heng;

        /**
         * Takes its own copy of the picture list, so it can later pass that copy to swapPicData,
         * which clears the adapter's list first.
         */
        public HengPicHandler(PictureAdapter adapter, GPRS_HENG gprs_heng, List<Bitmap> list) {
            this.mHengPicHandlerAdapter = adapter;
            this.mGprs_Heng = gprs_heng;
            this.mBitmapList.clear();
            this.mBitmapList.addAll(list);
        }

        @Override
        public void handleMessage(Message msg) {
            // A tick queued before the download ended finds the circle gone; it is dropped.
            if (mLCV == null) return;
            mLCV.setProgress(msg.what);
            // The ticker sends steps 1 to 101, one every 60 ms; reaching the circle's maximum is
            // treated as a timeout. For example, a maximum of 100 is reached after about 6
            // seconds.
            if (msg.what == mLCV.getMax()) {
                mLCV.setVisibility(View.GONE);
                mLCV = null;
                isHengPicLoadingFlag = true;
                mCPicDown.Terminate();
                mHengPicIndex = 0;
                showTip(getString(R.string.heng_pic_load_overtime));

            }

            // Each end branch stops the ticker by setting isHengPicLoadingFlag, releases the
            // circle and terminates the downloader.
            if (mCPicDown.Fail()) {
                mLCV.setVisibility(View.GONE);
                mLCV = null;
                isHengPicLoadingFlag = true;
                mCPicDown.Terminate();
                mHengPicIndex = 0;
                showTip(getString(R.string.heng_pic_load_fail));

            }

            if (mCPicDown.Sucess()) {// 加载成功之后更新指定的图片
                isHengPicLoadingFlag = true;
                mCPicDown.Terminate();
                mLCV.setVisibility(View.GONE);
                mLCV = null;

                // Looks up the downloaded file under the same name rule as initPicData and
                // replaces the placeholder at mHengPicIndex, then hands the list to the grid's
                // adapter.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String fileName = createFileName(mGprs_Heng.gprsSn, mGprs_Heng.hengRecord.picTime,
                                mHengPicIndex + 1, HENG_PIC_FORMAT.getBytes());
                        File file = new File(DataStoragedManager.getCachePath(getApplicationContext()));

                        for (String name : file.list()) {
                            if (name.equals(fileName)) {
                                mBitmapList.remove(mHengPicIndex);
                                Bitmap bitmap = getLoacalBitmap(DataStoragedManager
                                        .getCachePath(getApplicationContext())
                                        + fileName);
                                mBitmapList.add(mHengPicIndex, bitmap);
                            }
                        }

                        mHengPicHandlerAdapter.swapPicData(mBitmapList);

                    }

                });

            }

        }
    }

    /**
     * Shows the thumbnails of one record; a tap either opens the cached pictures or downloads the
     * tapped one.
     */
    private class PictureAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private List<Bitmap> mPicList = new ArrayList<Bitmap>();

        private PictureAdapter mAdapter;

        private GPRS_HENG mGprsHeng;

        /**
         * Keeps the list passed in rather than a copy, so initPicData's list is the one shown.
         */
        public PictureAdapter(GPRS_HENG gprs_heng, List<Bitmap> list, LayoutInflater inflater) {
            this.mPicList = list;
            this.mInflater = inflater;
            this.mGprsHeng = gprs_heng;
        }

        public void setPictureAdapter(PictureAdapter adapter) {
            this.mAdapter = adapter;
        }

        /**
         * Clears its own list before copying from data, so data must be a different list object;
         * HengPicHandler passes its copy. Only a non-empty list triggers a refresh.
         */
        public void swapPicData(List<Bitmap> data) {

            this.mPicList.clear();
            if (null != data) {
                if (this.mPicList.addAll(data)) {
                    this.notifyDataSetChanged();
                }
            }
        }

        @Override
        public int getCount() {
            return mPicList.size();
        }

        @Override
        public Bitmap getItem(int position) {
            return mPicList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup container) {

            final PictureViewHolder holder;
            if (convertView == null) {
                holder = new PictureViewHolder();
                convertView = mInflater.inflate(R.layout.heng_pic_gridview_item, container, false);
                holder.mHengPic = (ImageView) convertView.findViewById(R.id.loading_default_image);
                holder.mLCview = (LoadingCircleView) convertView.findViewById(R.id.loading_cirle_view);
                convertView.setTag(holder);
            } else {
                holder = (PictureViewHolder) convertView.getTag();
            }

            holder.mHengPic.setImageBitmap(getItem(position));
            // Position is final and captured, so the click works on the picture index bound at
            // this time.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    boolean picLoad = false;
                    String url = createFileName(mGprsHeng.gprsSn, mGprsHeng.hengRecord.picTime, position + 1,
                            HENG_PIC_FORMAT.getBytes());
                    File file = new File(DataStoragedManager.getCachePath(getApplicationContext()));
                    // The tapped picture counts as loaded when a file with its name exists in the
                    // cache directory.
                    for (String name : file.list()) {
                        if (name.equals(url)) {
                            picLoad = true;
                        }
                    }
                    if (picLoad) {
                        ArrayList<String> PicList = new ArrayList<String>();
                        // Only file names are sent under pic_list, one for each picNum picture
                        // whether or not it is cached; HengRecordDetailActivity has to locate
                        // them.
                        for (int i = 0; i < mGprsHeng.hengRecord.picNum; i++) {

                            String picName = createFileName(mGprsHeng.gprsSn, mGprsHeng.hengRecord.picTime, i + 1,
                                    HENG_PIC_FORMAT.getBytes());
                            PicList.add(picName);
                        }
                        Intent intent = new Intent(SearchMultipleDeviceHistoryHengRecordActivity.this,
                                HengRecordDetailActivity.class);
                        Bundle data = new Bundle();

                        data.putStringArrayList("pic_list", PicList);

                        intent.putExtras(data);
                        startActivity(intent);

                    } else {
                        // CPicDown downloads picture position plus one into the cache directory.
                        // When Begin returns false, no circle or ticker is started.
                        if (mCPicDown.Begin(mGprsHeng.gprsSn, mGprsHeng.hengRecord.picTime, position + 1, null,
                                DataStoragedManager.getCachePath(getApplicationContext()))) {
                            mHengPicIndex = position;
                            PictureViewHolder holder = (PictureViewHolder) clickedView.getTag();
                            holder.mLCview.setVisibility(View.VISIBLE);
                            mLCV = holder.mLCview;
                            isHengPicLoadingFlag = false;

                            // Gets this grid's adapter and its current list, so the result updates
                            // the grid that was tapped.
                            HengPicHandler handler = new HengPicHandler(mAdapter, mGprsHeng, mPicList);
                            loadingHengPic(handler);
                        }

                    }

                }
            });
            return convertView;
        }

    }

    /**
     * Sends progress steps from a background thread until isHengPicLoadingFlag is set or step 101
     * has been sent.
     */
    private void loadingHengPic(final HengPicHandler handler) {

        Thread t = new Thread() {

            @Override
            public void run() {
                int i = 0;
                while (i <= 100) {
                    if (!isHengPicLoadingFlag) {
                        i++;
                        try {
                            // 发送消息
                            handler.sendEmptyMessage(i);
                            // 每次休眠60毫秒
                            Thread.sleep(60);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {

                        break;
                    }
                }
                super.run();
            }

        }; // 开启线程

        t.start();
    }

    /**
     * Bit value 4 of state selects tonnes over kilograms, and the low two bits give the number of
     * decimal places. For example, jingZhong 12345 with low bits 2 and bit 4 clear shows 123.45 (
     * kg ).
     */
    private void refreshView(ViewHolder holder, byte state) {
        String unit = "";
        if ((state & 4) == 4) {
            unit = "t";
        } else {
            unit = "kg";

        }

        // 根据状态设置液晶屏幕的显示

        if ((state & 3) == 0) // 无小数点
        {
            holder.mHengJingZhongTextView.setText(String.format(Locale.getDefault(), "%d",
                    holder.mGPRS_HENG.hengRecord.jingZhong)
                    + " ( " + unit + " )");
            holder.mHengMaoZhongTextView.setText(String.format(Locale.getDefault(), "%d",
                    holder.mGPRS_HENG.hengRecord.maoZhong)
                    + " ( " + unit + " )");
            holder.mHengPiZhongTextView.setText(String.format(Locale.getDefault(), "%d",
                    holder.mGPRS_HENG.hengRecord.piZhong)
                    + " ( " + unit + " )");
        } else if ((state & 3) == 1) // 一位小数点
        {
            holder.mHengJingZhongTextView.setText(String.format(Locale.getDefault(), "%.1f",
                    holder.mGPRS_HENG.hengRecord.jingZhong / 10.0f)
                    + " ( " + unit + " )");
            holder.mHengMaoZhongTextView.setText(String.format(Locale.getDefault(), "%.1f",
                    holder.mGPRS_HENG.hengRecord.maoZhong / 10.f)
                    + " ( " + unit + " )");
            holder.mHengPiZhongTextView.setText(String.format(Locale.getDefault(), "%.1f",
                    holder.mGPRS_HENG.hengRecord.piZhong / 10.0f)
                    + " ( " + unit + " )");
        } else if ((state & 3) == 2) // 两位小数点
        {
            holder.mHengJingZhongTextView.setText(String.format(Locale.getDefault(), "%.2f",
                    holder.mGPRS_HENG.hengRecord.jingZhong / 100.0f)
                    + " ( " + unit + " )");
            holder.mHengMaoZhongTextView.setText(String.format(Locale.getDefault(), "%.2f",
                    holder.mGPRS_HENG.hengRecord.maoZhong / 100.0f)
                    + " ( " + unit + " )");
            holder.mHengPiZhongTextView.setText(String.format(Locale.getDefault(), "%.2f",
                    holder.mGPRS_HENG.hengRecord.piZhong / 100.0f)
                    + " ( " + unit + " )");
        } else if ((state & 3) == 3) // 三位小数点
        {
            holder.mHengJingZhongTextView.setText(String.format(Locale.getDefault(), "%.3f",
                    holder.mGPRS_HENG.hengRecord.jingZhong / 1000.0f)
                    + " ( " + unit + " )");
            holder.mHengMaoZhongTextView.setText(String.format(Locale.getDefault(), "%.3f",
                    holder.mGPRS_HENG.hengRecord.maoZhong / 1000.0f)
                    + " ( " + unit + " )");
            holder.mHengPiZhongTextView.setText(String.format(Locale.getDefault(), "%.3f",
                    holder.mGPRS_HENG.hengRecord.piZhong / 1000.0f)
                    + " ( " + unit + " )");

        }

        // Car number, goods number and station name are shown as decoded, even when empty. The
        // other three text fields show dashes when empty.
        String cheHao = Tools.transferGbkByteToString(holder.mGPRS_HENG.hengRecord.cheHao,
                holder.mGPRS_HENG.hengRecord.cheHao.length);

        holder.mHengCheHaoTextView.setText(cheHao);

        holder.mHengCreateTimeTextView.setText(Tools.transformByteTimeToString(holder.mGPRS_HENG.createTime)); // 创建时间

        String huoHao = Tools.transferGbkByteToString(holder.mGPRS_HENG.hengRecord.huoHao,
                holder.mGPRS_HENG.hengRecord.huoHao.length);
        holder.mHengHuoHaoTextView.setText(huoHao); // 货号

        String siName = Tools.transferGbkByteToString(holder.mGPRS_HENG.hengRecord.siName,
                holder.mGPRS_HENG.hengRecord.siName.length);
        holder.mHengSiBangTextView.setText(siName);

        String chuHuo = Tools.transferGbkByteToString(holder.mGPRS_HENG.hengRecord.chuName,
                holder.mGPRS_HENG.hengRecord.chuName.length);
        if (chuHuo.equals("")) {
            holder.mHengChuHuoTextView.setText("— — — — — —");
        } else {
            holder.mHengChuHuoTextView.setText(chuHuo);
        }

        String ruHuo = Tools.transferGbkByteToString(holder.mGPRS_HENG.hengRecord.jinName,
                holder.mGPRS_HENG.hengRecord.jinName.length);
        if (ruHuo.equals("")) {
            holder.mHengRuHuoTextView.setText("— — — — — —");
        } else {
            holder.mHengRuHuoTextView.setText(ruHuo);
        }

        String beizhu1 = Tools.transferGbkByteToString(holder.mGPRS_HENG.hengRecord.bei1,
                holder.mGPRS_HENG.hengRecord.bei1.length);
        if (beizhu1.equals("")) {

            holder.mHengBeizhu1TextView.setText("— — — — — —");
        } else {
            holder.mHengBeizhu1TextView.setText(beizhu1);
        }

        // Every row shows its device SN, because records can come from several devices.
        holder.mDeviceSnLayout.setVisibility(View.VISIBLE);
        TextView deviceSnText = (TextView) holder.mDeviceSnLayout.findViewById(R.id.device_sn_text);
        deviceSnText.setText(Tools.snByteToString(holder.mGPRS_HENG.gprsSn));

    }

    /**
     * Converts every net weight to kilograms, multiplying tonne values by 1000, then shows the sum
     * in tonnes with three decimals. For example, 1500 kg plus 25 in tonnes with one decimal (2.5
     * t) gives 4000 kg, shown as 4.000.
     */
    private void updateHeaderView(List<GPRS_HENG> list) {

        int carNumTotal = 0;

        float jingZhongTotal = 0.0f;

        for (int i = 0; i < list.size(); i++) {
            GPRS_HENG gprsHeng = list.get(i);
            float tmp;
            if ((gprsHeng.hengRecord.State0 & 4) == 4) {
                switch (gprsHeng.hengRecord.State0 & 3) {
                    case 0:
                        tmp = gprsHeng.hengRecord.jingZhong * 1000.0f;
                        jingZhongTotal += tmp;
                        break;
                    case 1:
                        tmp = gprsHeng.hengRecord.jingZhong / 10.0f * 1000;
                        jingZhongTotal += tmp;
                        break;
                    case 2:
                        tmp = gprsHeng.hengRecord.jingZhong / 100.0f * 1000;
                        jingZhongTotal += tmp;
                        break;
                    case 3:
                        tmp = gprsHeng.hengRecord.jingZhong / 1000.0f * 1000;
                        jingZhongTotal += tmp;
                        break;
                    default:
                        break;
                }
            } else {
                switch (gprsHeng.hengRecord.State0 & 3) {
                    case 0:
                        tmp = gprsHeng.hengRecord.jingZhong;
                        jingZhongTotal += tmp;
                        break;
                    case 1:
                        tmp = gprsHeng.hengRecord.jingZhong / 10.0f;
                        jingZhongTotal += tmp;
                        break;
                    case 2:
                        tmp = gprsHeng.hengRecord.jingZhong / 100.0f;
                        jingZhongTotal += tmp;
                        break;
                    case 3:
                        tmp = gprsHeng.hengRecord.jingZhong / 1000.0f;
                        jingZhongTotal += tmp;
                        break;
                    default:
                        break;
                }
            }

        }

        // The count is the size of the filtered list accumulated so far.
        carNumTotal = list.size();

        mHeaderView.setVisibility(View.VISIBLE);
        // 更新文字显示内容
        TextView headText = (TextView) mHeaderView.findViewById(R.id.header_text);
        headText.setText(getString(R.string.heng_history_car_total) + String.valueOf(carNumTotal) + ","
                + getString(R.string.heng_history_jingzhong_total)
                + String.format(Locale.getDefault(), "%.3f", jingZhongTotal / 1000.0f)
                + getString(R.string.heng_history_total_unit));

    }

    /**
     * Posts to the UI thread and replaces the footer's click listener, so only the most recent
     * next-page start time is used. A null start time makes the next tap show the no-more-records
     * text.
     */
    private void updateFooterView(final byte[] startTime) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mFootView.setVisibility(View.VISIBLE);
                final TextView footText = (TextView) mFootView.findViewById(R.id.footer_text);
                footText.setText(R.string.click_up_to_load);
                footText.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The footer offers another load only while isLoadFinish is false and a
                        // start time is known.
                        if (!isLoadFinish && startTime != null) {
                            loadRecord(startTime);
                        } else {
                            footText.setText(R.string.no_more_records);
                        }

                    }
                });

            }
        });

    }

    /**
     * Year to minute come from the picker whose field was tapped; the second comes from the
     * current clock. isDateAvailable later sets the end seconds to 59.
     */
    @Override
    public void positiveListener() {
        if (dateFlag == 1) {
            mStartYear = mStartPickDialog.getYear();
            mStartMonth = mStartPickDialog.getMonth();
            mStartDay = mStartPickDialog.getDay();
            mStartHour = mStartPickDialog.getHour();
            mStartMinute = mStartPickDialog.getMinute();
            mStartSecond = Calendar.getInstance().get(Calendar.SECOND);
            startDateUpdateDisplay();
        } else if (dateFlag == 2) {
            mEndYear = mEndPickDialog.getYear();
            mEndMonth = mEndPickDialog.getMonth();
            mEndDay = mEndPickDialog.getDay();
            mEndHour = mEndPickDialog.getHour();
            mEndMinute = mEndPickDialog.getMinute();
            mEndSecond = Calendar.getInstance().get(Calendar.SECOND);
            endDateUpdateDisplay();
        }

    }

    /**
     * Cancelling a picker leaves the stored date fields and their display unchanged.
     */
    @Override
    public void negativeListener() {
    }

}
