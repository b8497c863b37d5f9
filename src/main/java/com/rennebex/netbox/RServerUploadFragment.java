/*
 * Shows the saved result records as a checkable list and uploads the checked ones when an
 * UploadResults broadcast arrives. The selection is kept in two places: each record's check flag
 * drives its checkbox, while checkBoxCount holds the adapter positions that the upload loop and
 * the sort handler read. initDatas fills both lists, and initListeners builds the adapter on them
 * and clears any earlier selection. The header views sort the list through sortKeepingChecks, so
 * checked records stay checked after they move. Records come from ResultFileInfoManager's live
 * list, so check flags set here live on the shared objects.
 */
package com.rennebex.netbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.common.collect.Lists;
import com.rennebex.netbox.bean.ResultFileInfo;
import com.rennebex.netbox.utils.SortUtils;
import com.rennebex.netbox.widget.FixedAlertDialog;
import com.selnovio.common.recycle.RecycleViewDivider;

import java.util.Iterator;
import java.util.List;

public class RServerUploadFragment extends BaseFragment {

    private RecyclerView saveFileRv;

    private TextView itemName;
    private TextView itemDate;
    private TextView itemMode;
    private TextView itemTest;
    private TextView itemPort;

    /**
     * Same list object the manager returns from getAllFileInfos, so the adapter and the manager
     * see the same records.
     */
    private List<ResultFileInfo> resultFileInfoList;
    /**
     * Adapter positions of checked rows, in the order they were checked. An entry is only valid
     * until the list order changes, which is why sorting rebuilds it.
     */
    private List<Integer> checkBoxCount;
    private BaseQuickAdapter<ResultFileInfo, BaseViewHolder> adapter;

    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case UINotifications.UploadResults:
                    // With no rows checked the broadcast is ignored and no dialog appears.
                    if (checkBoxCount.size()>0){
                        progressHUD.setLabel(getString(R.string.uploading));
                        loadingShow();
                        // Captured on the UI thread before the worker starts, because
                        // getActivity() returns null once the fragment detaches and the worker
                        // needs an activity to post dialogs.
                        final Activity activity = getActivity();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Uploads run one after another on this worker thread. The first
                                // failure hides the progress indicator, shows the error dialog and
                                // returns, so later checked records are not attempted; for
                                // example, with positions [0, 3, 5] and the upload at 3 failing,
                                // only 0 and 3 are sent.
                                for (int boxCheck : checkBoxCount){
                                    boolean uploadResult = RServerManager.getInstance().uploadResult(resultFileInfoList.get(boxCheck));
                                    if (!uploadResult){
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadinghide();
                                                AlertDialog dialog = new AlertDialog.Builder(activity, R.style.BDAlertDialog)
                                                        .setTitle(R.string.error)
                                                        .setMessage(R.string.upload_results_failed)
                                                        .setNegativeButton(R.string.ok, null)
                                                        .create();
                                                FixedAlertDialog.showDialog(dialog, activity);
                                            }
                                        });
                                        return;
                                    }
                                }
                                // Reached only when every checked record uploaded, which brings up
                                // the success dialog instead.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadinghide();
                                        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.BDAlertDialog)
                                                .setTitle(R.string.info)
                                                .setMessage(R.string.upload_results_successfully)
                                                .setNegativeButton(R.string.ok, null)
                                                .create();
                                        FixedAlertDialog.showDialog(dialog, activity);
                                    }
                                });

                            }
                        }).start();
                    }

                    break;
                // Any other action goes to the base receiver's handling.
                default:
                    super.onReceive(context, intent);
                    break;
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_rserver_upload;
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications() {
        // Puts the action the upload branch handles into itFilter; without it that branch would
        // never be reached.
        itFilter.addAction(UINotifications.UploadResults);
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        saveFileRv = view.findViewById(R.id.saveFileRv);

        itemName = view.findViewById(R.id.item_name);
        itemDate = view.findViewById(R.id.item_date);
        itemMode = view.findViewById(R.id.item_mode);
        itemTest = view.findViewById(R.id.item_test);
        itemPort = view.findViewById(R.id.item_port);
    }

    @Override
    public void initDatas() {
        // initListeners builds the adapter on these two lists, so both must be set before it runs.
        super.initDatas();
        checkBoxCount = Lists.newArrayList();
        resultFileInfoList = ResultFileInfoManager.getInstance().getAllFileInfos();
    }

    @Override
    public void initListeners() {
        super.initListeners();

        saveFileRv.setLayoutManager(new LinearLayoutManager(getContext()));
        saveFileRv.addItemDecoration(new RecycleViewDivider(getContext(), LinearLayoutManager.VERTICAL, false));
        // Rows bind from the shared record list, so each checkbox mirrors its record's own flag
        // rather than any per-view state.
        adapter = new BaseQuickAdapter<ResultFileInfo, BaseViewHolder>(R.layout.item_list_saved, resultFileInfoList) {
            @Override
            protected void convert(BaseViewHolder helper, ResultFileInfo item) {
                setColorText(helper, R.id.item_name, R.id.item_mode, R.id.item_test, R.id.item_port, R.id.item_date);
                helper.setText(R.id.item_name, item.getName());
                helper.setText(R.id.item_mode, item.getMode());
                helper.setText(R.id.item_test, item.getTest());

                // Each recognised port value maps to a short label, for example eRJ45_2 shows
                // "2x1G"; values outside these six cases set no port text here.
                switch (item.getPort()){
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
                    case eSFP_1G:
                        helper.setText(R.id.item_port, "1gf1");
                        break;
                    case eSFP_25:
                        helper.setText(R.id.item_port, "2g5f1");
                        break;
                }
                helper.setText(R.id.item_date, item.getDate());

                // Passing false makes the checkbox visible for this row.
                helper.setGone(R.id.item_checkBox, false);
                CheckBox itemCheckBox = helper.itemView.findViewById(R.id.item_checkBox);
                itemCheckBox.setChecked(item.isCheck());
                itemCheckBox.setOnClickListener(v -> {
                    // Read at click time, since a position captured at bind time can go stale when
                    // rows move.
                    int pos = helper.getLayoutPosition();
                    ResultFileInfo resultFileInfo = adapter.getItem(pos);
                    if (resultFileInfo.isCheck()){
                        resultFileInfo.setCheck(false);
                        if (checkBoxCount.contains(pos)){
                            // Removing through the iterator avoids List.remove(int), which would
                            // take pos as an index instead of a value. The loop drops every copy
                            // of pos.
                            Iterator<Integer> iterator = checkBoxCount.iterator();
                            while (iterator.hasNext()){
                                if (iterator.next() == pos){
                                    iterator.remove();
                                }
                            }
                        }
                    }else {
                        resultFileInfo.setCheck(true);
                        // Appended, so checkBoxCount keeps click order rather than list order.
                        checkBoxCount.add(pos);
                    }
                    // Rebinds that row so the checkbox reflects the flag just changed.
                    adapter.setData(pos, resultFileInfo);
                });
            }
        };
        saveFileRv.setAdapter(adapter);
        // Clears flags left on the shared records by an earlier visit, so each new adapter starts
        // with nothing checked.
        tabClear();
        itemName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every header re-sorts the same record list; the name and date sorts are also
                // given a date pattern.
                sortKeepingChecks(() -> adapter.replaceData(SortUtils.sortName("yyyyMMdd_HHmmss", resultFileInfoList)));
            }
        });
        itemDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortKeepingChecks(() -> adapter.replaceData(SortUtils.sortDate("yyyy-MM-dd HH:mm:ss", resultFileInfoList)));
            }
        });
        itemMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode, test and port sorts pass the getter's name as text instead of a pattern.
                sortKeepingChecks(() -> adapter.replaceData(SortUtils.sortAll(resultFileInfoList, "getMode")));
            }
        });
        itemTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortKeepingChecks(() -> adapter.replaceData(SortUtils.sortAll(resultFileInfoList, "getTest")));
            }
        });
        itemPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortKeepingChecks(() -> adapter.replaceData(SortUtils.sortAll(resultFileInfoList, "getPort")));
            }
        });
    }

    /**
     * Saves the checked records by reference, runs the sort, then finds each record's new index
     * and rebuilds checkBoxCount from those. For example, rows A, B, C with A and C checked ([0,
     * 2]) re-sorted to C, B, A give [2, 0]. The records' own flags need no change because they
     * travel with the objects.
     */
    private void sortKeepingChecks(Runnable sort) {
        List<ResultFileInfo> checked = Lists.newArrayList();
        for (int pos : checkBoxCount){
            checked.add(adapter.getItem(pos));
        }
        sort.run();
        checkBoxCount.clear();
        for (ResultFileInfo info : checked){
            for (int index = 0; index < adapter.getItemCount(); index++){
                // Compared by identity, not equals, so a record equal to another still maps back
                // to its own row.
                if (adapter.getItem(index) == info){
                    checkBoxCount.add(index);
                    break;
                }
            }
        }
    }

    /**
     * Unchecks every record in the adapter and refreshes each row, then empties the position list
     * so both selection stores agree.
     */
    private void tabClear() {
        for (int index = 0; index < adapter.getItemCount(); index++){
            ResultFileInfo resultFileInfo = adapter.getItem(index);
            resultFileInfo.setCheck(false);
            adapter.setData(index, resultFileInfo);
        }
        checkBoxCount.clear();
    }

    /**
     * Sets each listed view's text colour to black on every bind.
     */
    private void setColorText(BaseViewHolder helper, int... colorIds){
        for (int colorId : colorIds){
            helper.setTextColorRes(colorId, R.color.black);
        }
    }

}
