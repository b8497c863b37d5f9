/*
 * Lists the saved test results held by ResultFileInfoManager and lets the user check, lock,
 * delete, rename, open, sort, or convert them to PDF and share them. initDatas loads the shared
 * list and the executor, initListeners wraps that list in a BaseQuickAdapter and wires each
 * toolbar tab, and onResume rebinds the rows. The tab actions work on the checked rows, which
 * getResultFileInfos gathers from the adapter's data. PDF conversion runs on the app's shared
 * PoolThread and hands the file paths to PdfShareCallback.
 */
package com.rennebex.netbox.VTest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ycbjie.ycthreadpoollib.PoolThread;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.common.collect.Lists;
import com.rennebex.netbox.App;
import com.rennebex.netbox.BaseActivity;
import com.rennebex.netbox.R;
import com.rennebex.netbox.ResultFileInfoManager;
import com.rennebex.netbox.bean.ResultFileInfo;
import com.rennebex.netbox.utils.AppManager;
import com.rennebex.netbox.utils.IntentUtils;
import com.rennebex.netbox.utils.SortUtils;
import com.rennebex.netbox.utils.ToastUtil;
import com.rennebex.netbox.widget.FixedAlertDialog;
import com.selnovio.common.recycle.RecycleViewDivider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class SaveFileActivity extends BaseActivity {

    private ImageView tabForward;
    private TextView tabSelect;//全选
    private TextView tabClear;
    private TextView tabDelete;
    private TextView tabRename;//改名
    private TextView tabView;//查看


    private TextView batterTitle;

    private RecyclerView saveFileRv;
    /**
     * Built in initListeners; onResume and every tab handler use it, so it must exist before they
     * run.
     */
    private BaseQuickAdapter<ResultFileInfo, BaseViewHolder> adapter;
    /**
     * Loaded from ResultFileInfoManager in initDatas and given to the adapter as its data; the
     * lock toggle reassigns it to a freshly fetched list, and the sort headers read from it.
     */
    private List<ResultFileInfo> resultFileInfoList;
    /**
     * Shared executor from App that runs the PDF conversion off the main thread.
     */
    private PoolThread executor;

    /**
     * Column headers; clicking one re-sorts the list by that column.
     */
    private TextView itemName, itemDate, itemMode, itemTest, itemPort;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_save_file;
    }

    /**
     * 创建接收器
     */
    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }
    };

    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    /**
     * 初始化通知
     */
    @Override
    protected void initNotifications() {
    }

    /**
     * 初始化布局
     */
    @Override
    public void initViews() {
        super.initViews();

        tabForward = findViewById(R.id.tab_forward);
        tabSelect = findViewById(R.id.tab_select);
        tabClear = findViewById(R.id.tab_clear);
        tabDelete = findViewById(R.id.tab_delete);
        tabRename = findViewById(R.id.tab_rename);
        tabView = findViewById(R.id.tab_view);

        batterTitle = findViewById(R.id.batter_title);

        saveFileRv = findViewById(R.id.saveFileRv);

        itemName = findViewById(R.id.item_name);
        itemDate = findViewById(R.id.item_date);
        itemMode = findViewById(R.id.item_mode);
        itemTest = findViewById(R.id.item_test);
        itemPort = findViewById(R.id.item_port);

    }

    /**
     * 初始化数据
     */
    @Override
    public void initDatas() {
        super.initDatas();
        batterTitle.setText(R.string.saved_file);
        // Must be loaded before initListeners builds the adapter, which takes this list as its
        // data.
        resultFileInfoList = ResultFileInfoManager.getInstance().getAllFileInfos();
        executor = App.getSharedInstance().getExecutor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row each time the activity returns to the foreground.
        adapter.notifyDataSetChanged();
    }

    /**
     * 初始化监听器
     */
    @Override
    public void initListeners() {
        super.initListeners();

        saveFileRv.setLayoutManager(new LinearLayoutManager(this));
        saveFileRv.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, false));
        adapter = new BaseQuickAdapter<ResultFileInfo, BaseViewHolder>(R.layout.item_list_saved, resultFileInfoList) {
            @Override
            protected void convert(BaseViewHolder helper, ResultFileInfo resultFileInfo) {
                // Forces black text on the five column cells of each row.
                setColorText(helper, R.id.item_name, R.id.item_mode, R.id.item_test, R.id.item_port, R.id.item_date);
                helper.setGone(R.id.item_lock, false);
                helper.setText(R.id.item_name, resultFileInfo.getName());
                helper.setText(R.id.item_mode, resultFileInfo.getMode());
                helper.setText(R.id.item_test, resultFileInfo.getTest());
                // Maps the port type to a short label, so eRJ45_3 shows "3x1G"; any other value
                // leaves the label text unchanged.
                switch (resultFileInfo.getPort()) {
                    case eSFP_1G:
                        helper.setText(R.id.item_port, "1gf1");
                        break;
                    case eSFP_25:
                        helper.setText(R.id.item_port, "2g5f1");
                        break;
                    case eRJ45_1:
                        helper.setText(R.id.item_port, "1G");
                        break;
                    case eRJ45_2:
                        helper.setText(R.id.item_port, "2x1G");
                        break;
                    case eRJ45_3:
                        helper.setText(R.id.item_port, "3x1G");
                        break;
                    case eRJ45_4:
                        helper.setText(R.id.item_port, "4x1G");
                        break;
                    default:

                        break;
                }

                helper.setText(R.id.item_date, resultFileInfo.getDate());


                ImageView itemLock = helper.itemView.findViewById(R.id.item_lock);
                if (resultFileInfo.getLock()) {
                    itemLock.setImageResource(R.mipmap.icon_lock);
                } else {
                    itemLock.setImageResource(R.mipmap.icon_unlock);
                }
                // Flips the lock flag and its icon, writes the item back at its row, then reloads
                // the list from the manager, persists it and rebinds the adapter.
                itemLock.setOnClickListener(view -> {
                    if (resultFileInfo.getLock()) {
                        resultFileInfo.setLock(false);
                        itemLock.setImageResource(R.mipmap.icon_unlock);
                    } else {
                        resultFileInfo.setLock(true);
                        itemLock.setImageResource(R.mipmap.icon_lock);
                    }
                    resultFileInfoList.set(helper.getLayoutPosition(), resultFileInfo);
                    // The adapter is rebound to this freshly fetched list, so later sorts and
                    // toggles work on it.
                    resultFileInfoList = ResultFileInfoManager.getInstance().getAllFileInfos();
                    ResultFileInfoManager.getInstance().save();
                    adapter.replaceData(resultFileInfoList);
                });

                helper.setGone(R.id.item_checkBox, false);
                CheckBox itemCheckBox = helper.itemView.findViewById(R.id.item_checkBox);
                itemCheckBox.setChecked(resultFileInfo.isCheck());
                // Layout position finds the item now shown in this row; only that row is rebound
                // after its check flag flips.
                itemCheckBox.setOnClickListener(view -> {
                    int layoutPosition = helper.getLayoutPosition();
                    ResultFileInfo item = adapter.getItem(layoutPosition);
                    boolean b = !item.isCheck();
                    item.setCheck(b);
                    adapter.setData(layoutPosition, item);
                });
            }
        };
        saveFileRv.setAdapter(adapter);

        // Starts with every row unchecked.
        tabClear();

        //全选
        tabSelect.setOnClickListener(view -> {
            // Marks every row checked and rebinds each one so its checkbox shows the new state.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                ResultFileInfo item = adapter.getItem(i);
                if (!item.isCheck()) {
                    item.setCheck(true);
                }
                adapter.setData(i, item);
            }
        });

        //清除
        tabClear.setOnClickListener(view -> {
            tabClear();
        });

        //到处PDF并分享
        tabForward.setOnClickListener(view -> {
            List<ResultFileInfo> resultFileInfos = getResultFileInfos();
            // In a Chinese locale exactly one result may be shared; in others any non-zero count.
            // Two checked rows go on in English but show the toast in Chinese.
            if (Locale.getDefault().getLanguage().equals("zh") && resultFileInfos.size() != 1) {
                ToastUtil.show(getString(R.string.you_can_only_choose_one));
                return;
            }
            // With nothing checked in a non-Chinese locale, the tap does nothing.
            if (resultFileInfos.size() > 0) {
                loadingShow();
                // Converts each checked result's HTML to PDF in checked order and passes the
                // returned paths to PdfShareCallback.
                executor.async(new Callable<List<String>>() {
                    @Override
                    public List<String> call() {
                        List<String> filePaths = new ArrayList<>();
                        for (int i = 0; i < resultFileInfos.size(); i++) {
                            ResultFileInfo resultFileInfo = resultFileInfos.get(i);
                            String re = AppManager.htmlToPDF(resultFileInfo.getName(), resultFileInfo.getHtmlPath());
                            filePaths.add(re);
                        }
                        return filePaths;
                    }
                }, new PdfShareCallback(this));
            }
        });

        //删除
        tabDelete.setOnClickListener(view -> {
            List<ResultFileInfo> resultFileInfos = getResultFileInfos();
            List<ResultFileInfo> deleteInfos = Lists.newArrayList();
            // Locked results are skipped: three checked rows with one locked delete two, and the
            // locked one stays listed and checked.
            for (int i = 0; i < resultFileInfos.size(); i++) {
                ResultFileInfo resultFileInfo = resultFileInfos.get(i);
                if (!resultFileInfo.getLock()) {
                    deleteInfos.add(resultFileInfo);
                }
            }

            for (ResultFileInfo info : deleteInfos) {
                ResultFileInfoManager.getInstance().removeResultFileInfo(info);
            }

            // Drops the same objects from the adapter's list so the screen matches the manager.
            List<ResultFileInfo> data = adapter.getData();
            data.removeAll(deleteInfos);
            adapter.replaceData(data);
        });

        //改名
        tabRename.setOnClickListener(view -> {
            List<ResultFileInfo> resultFileInfos = getResultFileInfos();
            // Rename needs exactly one checked row; zero or several show the toast.
            if (resultFileInfos.size() != 1) {
                ToastUtil.show(getString(R.string.you_can_only_choose_one));
                return;
            }
            //设置view
            View inflater = getLayoutInflater().inflate(R.layout.save_info_input_views, null, false);
            //获取EditText
            EditText editText = inflater.findViewById(R.id.save_info_EditText);
            editText.setHint("");
            ResultFileInfo resultFileInfo = resultFileInfos.get(0);
            editText.setText(resultFileInfo.getName());
            //创建dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BDAlertDialog);
            builder.setTitle(R.string.change_result_name);
            builder.setView(inflater);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.save, null);
            final AlertDialog alertDialog = builder.create();
            FixedAlertDialog.showDialog(alertDialog, this);
            // The button exists only once the dialog is shown, so its click listener is replaced
            // here; the dialog then stays open on an empty name and closes only through cancel()
            // after a save.
            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //获取新名字
                    String newResultName = editText.getEditableText().toString();
                    ResultFileInfo resultFileInfo = resultFileInfos.get(0);
                    if (TextUtils.isEmpty(newResultName)) {
                        ToastUtil.show(SaveFileActivity.this.getString(R.string.please_enter_a_name));
                        return;
                    }
                    //修改
                    ResultFileInfoManager.getInstance().changeResultFileInfoName(resultFileInfo, newResultName);
                    adapter.notifyDataSetChanged();
                    alertDialog.cancel();
                }
            });
        });

        //查看
        tabView.setOnClickListener(view -> {
            List<ResultFileInfo> resultFileInfos = getResultFileInfos();
            if (resultFileInfos.size() != 1) {
                ToastUtil.show(getString(R.string.you_can_only_choose_one));
                return;
            }
            // Opens WebViewActivity with the result's HTML path under the "web_url" key.
            IntentUtils.startSignIntent(this, WebViewActivity.class, "web_url", resultFileInfos.get(0).getHtmlPath());
        });

        //按名称排序
        itemName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorts resultFileInfoList by name, passing SortUtils the pattern
                // "yyyyMMdd_HHmmss", and shows the sorted list.
                adapter.replaceData(SortUtils.sortName("yyyyMMdd_HHmmss", resultFileInfoList));
            }
        });
        //按日期排序
        itemDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pattern of the dates every save writes
                adapter.replaceData(SortUtils.sortDate("yyyy-MM-dd HH:mm:ss", resultFileInfoList));
            }
        });
        //按模式排序
        itemMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SortUtils gets the getter name "getMode" as text and sorts by that value; the
                // test and port headers do the same with their getters.
                adapter.replaceData(SortUtils.sortAll(resultFileInfoList, "getMode"));
            }
        });
        //按测试类型排序
        itemTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.replaceData(SortUtils.sortAll(resultFileInfoList, "getTest"));
            }
        });
        //按端口数量排序
        itemPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.replaceData(SortUtils.sortAll(resultFileInfoList, "getPort"));
            }
        });

    }

    /**
     * 获取选择的文件
     */
    private List<ResultFileInfo> getResultFileInfos() {
        // Collects the checked rows from the adapter's current data in display order; an empty
        // list means nothing is checked.
        List<ResultFileInfo> resultFileInfos = new ArrayList<>();
        List<ResultFileInfo> data = adapter.getData();
        for (ResultFileInfo info : data) {
            if (info.isCheck()) {
                resultFileInfos.add(info);
            }
        }
        return resultFileInfos;
    }

    /**
     * 清除勾选
     */
    private void tabClear() {
        // Clears the check flag on every shown item, then redraws all rows at once.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ResultFileInfo item = adapter.getItem(i);
            item.setCheck(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Applies the black colour resource to each given view id in turn.
     */
    private void setColorText(BaseViewHolder helper, int... ids) {
        for (int id : ids) {
            helper.setTextColorRes(id, R.color.black);
        }
    }

}
