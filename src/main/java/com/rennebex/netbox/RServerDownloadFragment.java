/*
 * Checks a remote server for profiles newer than the last recorded download time, then downloads
 * them one at a time, all driven by local broadcasts handled by one receiver. initDatas broadcasts
 * CheckRServerProfile, and the receiver asks for the profile list on a background thread. The
 * eProfileInfo and eProfileInfoEnd replies fill newProfiles with entries dated after
 * lastProfileTime. DownloadRServerProfile starts a worker that requests the list head and waits
 * until the eProfileFileEnd handler removes it, while eProfileFileBlk replies assemble that file
 * in downloadBytes. Two static helpers turn XML bytes into nested maps.
 */
package com.rennebex.netbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennebex.netbox.Model.UserSettings;
import com.rennebex.netbox.Model.VeTestSetting;
import com.rennebex.netbox.Model.st_CoreProfileInfo;
import com.rennebex.netbox.Model.st_ProfileFile;
import com.rennebex.netbox.Model.st_ProfileInfo;
import com.rennebex.netbox.widget.FixedAlertDialog;
import com.selnovio.common.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RServerDownloadFragment extends BaseFragment {

    /**
     * Shows the "new" string in red once any listed profile is newer than lastProfileTime, and the
     * "current" string in green after a download round ends with no failure.
     */
    private TextView download_status_TextView ;

    /**
     * Pending profiles in arrival order; the download worker always fetches index 0 and the
     * end-of-file handler removes entries by name, so the head changes only when a file finishes.
     */
    private ArrayList<st_CoreProfileInfo> newProfiles = new ArrayList<st_CoreProfileInfo>();
    /**
     * Buffer for the single file being received; it is sized from the first message of that file
     * and reset to null after its end message.
     */
    private byte[] downloadBytes = null;
    /**
     * Holds the result of the worker's last send_eGetProfileFile call and is cleared when a file's
     * end message arrives.
     */
    boolean downloading;
    /**
     * Set when an end message cannot be copied or its JSON fails to parse; the worker reads it
     * after the list empties to choose between the error dialog and recording a new profile time.
     */
    boolean downloadFailed;
    boolean needUpgrade;

    public RServerDownloadFragment() {}

    private DataReceiver dataReceiver = new DataReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starting a check discards earlier results, so the list reflects only this reply; the
            // send runs on its own thread and only a failed send is reported here, because the
            // list itself arrives through later broadcasts.
            if(intent.getAction().equals("CheckRServerProfile")){
                newProfiles.clear();
                progressHUD.setLabel(getString(R.string.loading));
                loadingShow();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        boolean ret = RServerManager.getInstance().send_eGetProfileInfo();
                        final Activity activity = getActivity();
                        if (!ret && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadinghide();
                                    FixedAlertDialog.showDialog(new AlertDialog.Builder(getContext(),R.style.BDAlertDialog)
                                            .setTitle(R.string.error)
                                            .setMessage(R.string.loading_profile_list_failed)
                                            .setNegativeButton(R.string.ok, null)
                                            .create(), getActivity());
                                }
                            });
                        }
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
            }else if(intent.getAction().equals("eGetProfileInfo")){
                byte[] msg = intent.getByteArrayExtra("msg");
                // The reply begins with an int acknowledgement; only 0 hides the loading indicator
                // here, otherwise it stays up until the eProfileInfoEnd handler hides it.
                int ack = DataConverter.bytesToInt(msg, 0);
                if(ack==0){
                    loadinghide();
                }
            }else if(intent.getAction().equals("eProfileInfo")){
                byte[] msg = intent.getByteArrayExtra("msg");
                final st_ProfileInfo profileInfo = st_ProfileInfo.load(msg);

                for (st_CoreProfileInfo coreProfileInfo : profileInfo.ArrInfo){
                    DateFormat converter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The six date fields are joined without zero padding, e.g. {2023, 5, 7, 9, 3,
                    // 0} gives "2023-5-7 9:3:0"; SimpleDateFormat still parses it because each
                    // numeric field is delimited.
                    String dateString = String.format("%d-%d-%d %d:%d:%d",coreProfileInfo.nArrDate[0],coreProfileInfo.nArrDate[1],coreProfileInfo.nArrDate[2],
                            coreProfileInfo.nArrDate[3],coreProfileInfo.nArrDate[4],coreProfileInfo.nArrDate[5]);
                    try {
                        Date date = converter.parse(dateString);
                        // Only strictly newer profiles qualify, so one dated exactly at
                        // lastProfileTime is skipped; a date that fails to parse is logged and the
                        // entry ignored.
                        if(UserSettings.getInstance().rserverSettings.lastProfileTime.before(date)){
                            download_status_TextView.setText(R.string._new);
                            download_status_TextView.setTextColor(getResources().getColor(R.color.red, null));
                            newProfiles.add(coreProfileInfo);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }

            }else if(intent.getAction().equals("eProfileInfoEnd")){
                byte[] msg = intent.getByteArrayExtra("msg");
                final st_ProfileInfo profileInfo = st_ProfileInfo.load(msg);

                st_CoreProfileInfo[] arr = profileInfo.ArrInfo;
                // Unlike eProfileInfo, this end message uses only the first nCount entries of
                // ArrInfo, then hides the loading indicator whether or not any were added.
                for (int i = 0; i < profileInfo.nCount; i++) {
                    st_CoreProfileInfo item = profileInfo.ArrInfo[i];


                    DateFormat converter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateString = String.format("%d-%d-%d %d:%d:%d",item.nArrDate[0],item.nArrDate[1],item.nArrDate[2],
                            item.nArrDate[3],item.nArrDate[4],item.nArrDate[5]);
                    try {
                        Date date = converter.parse(dateString);
                        if(UserSettings.getInstance().rserverSettings.lastProfileTime.before(date)){
                            download_status_TextView.setText(R.string._new);
                            download_status_TextView.setTextColor(getResources().getColor(R.color.red, null));
                            newProfiles.add(item);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                loadinghide();
            }else if(intent.getAction().equals("DownloadRServerProfile")){
                // With no pending profiles the broadcast does nothing: no dialog and no update of
                // lastProfileTime.
                if(newProfiles.size()>0){
                    // Reset so a failure left from an earlier round does not fail this one.
                    downloadFailed = false;
                    progressHUD.setLabel(getString(R.string.downloading_profiles));
                    loadingShow();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Requests the head entry once, then checks every second until its end
                            // message removes it. The loop exits only when the list is empty or a
                            // send fails.
                            while (true){
                                st_CoreProfileInfo head;
                                // The head is read under the list's lock because the end handler
                                // removes entries while this thread runs.
                                synchronized (newProfiles) {
                                    if (newProfiles.isEmpty()) break;
                                    head = newProfiles.get(0);
                                }
                                downloading = RServerManager.getInstance().send_eGetProfileFile(head);
                                final Activity activity = getActivity();
                                // Returning here skips the final outcome block, so this dialog is
                                // the only report of a failed send and lastProfileTime stays
                                // unchanged.
                                if(!downloading){
                                    if (activity != null) activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadinghide();
                                            FixedAlertDialog.showDialog(new AlertDialog.Builder(getContext(),R.style.BDAlertDialog)
                                                    .setTitle(R.string.error)
                                                    .setMessage(R.string.downloading_profile_failed)
                                                    .setNegativeButton(R.string.ok, null)
                                                    .create(), getActivity());
                                        }
                                    });
                                    return;
                                }
                                // The wait ends when the end handler removes this entry or the
                                // connection drops; after a drop the same entry is still first and
                                // is requested again on the next pass.
                                while(isHead(head) && RServerManager.getInstance().isConnected()){
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            final Activity activity = getActivity();
                            if (activity != null) activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reaching here means the list emptied, but a failure flagged
                                    // by any end message still gives the error dialog; otherwise
                                    // the current time becomes lastProfileTime, so the next check
                                    // lists only profiles dated after it.
                                    if(newProfiles.size()>0 || downloadFailed) {
                                        loadinghide();
                                        FixedAlertDialog.showDialog(new AlertDialog.Builder(getContext(),R.style.BDAlertDialog)
                                                .setTitle(R.string.error)
                                                .setMessage(R.string.downloading_profile_failed)
                                                .setNegativeButton("OK", null)
                                                .create(), getActivity());
                                    }else{
                                        UserSettings.getInstance().rserverSettings.lastProfileTime = new Date();
                                        UserSettings.getInstance().save();
                                        download_status_TextView.setText(R.string.current);
                                        download_status_TextView.setTextColor(getResources().getColor(R.color.green, null));
                                        loadinghide();
                                    }
                                }
                            });
                        }
                    };
                    Thread thread = new Thread(runnable);
                    thread.start();
                }
            }else if(intent.getAction().equals("eProfileFileBlk")){
                byte[] msg = intent.getByteArrayExtra("msg");
                final st_ProfileFile file = st_ProfileFile.load(msg);
                // The payload is everything after the st_ProfileFile header and lands at blockLen
                // * nIndex, which assumes every block of a file has the same payload length; with
                // a message 512 bytes longer than the header and nIndex 3, it is written at offset
                // 1536.
                int blockLen = msg.length - st_ProfileFile.size;
                if (downloadBytes == null && file.nLength >= 0)
                    downloadBytes = new byte[file.nLength];
                // The offset is computed as a long for the check, so an overflowing product is
                // rejected; once it passes, the int product used by arraycopy is within the buffer
                // length. A block that does not fit is dropped without marking failure.
                if (downloadBytes != null
                        && fitsIn(downloadBytes, msg.length, st_ProfileFile.size, (long) blockLen * file.nIndex, blockLen))
                    System.arraycopy(msg, st_ProfileFile.size, downloadBytes, blockLen * file.nIndex, blockLen);
            } else if (intent.getAction().equals("eProfileFileEnd")) {
                byte[] msg = intent.getByteArrayExtra("msg");
                final st_ProfileFile file = st_ProfileFile.load(msg);
                int blockLen = msg.length - st_ProfileFile.size;
                if (downloadBytes == null && file.nLength >= 0)
                    downloadBytes = new byte[file.nLength];
                // The end message copies nLength bytes to blockLen * nIndex, so it is accepted
                // only if its payload holds at least nLength bytes and that range lies inside
                // downloadBytes; otherwise the file counts as failed.
                boolean received = downloadBytes != null
                        && fitsIn(downloadBytes, msg.length, st_ProfileFile.size, (long) blockLen * file.nIndex, file.nLength);
                if (received)
                    System.arraycopy(msg, st_ProfileFile.size, downloadBytes, blockLen * file.nIndex, file.nLength);
                else
                    downloadFailed = true;

                // Only type 580 files are decoded as JSON test settings; the name drops ".json",
                // so "abc.json" becomes "abc", and any stored setting with that name is replaced
                // before saving.
                if (received && file.nType == 580){
                    try {
                        String ret = new String(downloadBytes, "UTF-8");
                        JSONObject testSettingJson = new JSONObject(ret);
                        VeTestSetting veTestSetting = new VeTestSetting(testSettingJson);
                        veTestSetting.profileName = file.szName.replace(".json","");
                        ArrayList<VeTestSetting> veTestSettings = UserSettings.getInstance().allVeTestSettings.veTestSettings;
                        veTestSettings.removeIf(item -> item.profileName.equals(veTestSetting.profileName));
                        veTestSettings.add(veTestSetting);
                        UserSettings.getInstance().allVeTestSettings.veTestSettings = veTestSettings;
                        UserSettings.getInstance().save();
                    }catch (JSONException | UnsupportedEncodingException e){
                        e.printStackTrace();
                        downloadFailed = true;
                    }
                }
                // Removal happens whether or not the file was stored, which ends the worker's
                // isHead wait; matching by name removes every pending entry with that name.
                synchronized (newProfiles) {
                    newProfiles.removeIf(item -> item.szName.equals(file.szName));
                }
                // Clearing the buffer makes the next file allocate a fresh one sized from its own
                // nLength.
                downloadBytes = null;
                downloading = false;
            }else {
                super.onReceive(context, intent);
            }

        }
    };

    /**
     * Checks the ranges arraycopy needs, written as subtractions so position plus length cannot
     * overflow; for a 1000-byte dest, destPos 900 with length 200 fails because 900 > 800, and
     * negative values are rejected.
     */
    private static boolean fitsIn(byte[] dest, int srcLength, int srcPos, long destPos, int length) {
        return length >= 0
                && srcPos >= 0 && srcPos <= srcLength - length
                && destPos >= 0 && destPos <= dest.length - length;
    }

    /**
     * True only while item is the very object at index 0; an empty list gives false, which also
     * ends the worker's wait.
     */
    private boolean isHead(st_CoreProfileInfo item) {
        synchronized (newProfiles) {
            return !newProfiles.isEmpty() && newProfiles.get(0) == item;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return dataReceiver;
    }

    @Override
    protected void initNotifications(){
        // These seven actions are the ones the receiver handles itself; any other action it gets
        // goes to super.onReceive.
        itFilter.addAction("CheckRServerProfile");
        itFilter.addAction("eGetProfileInfo");
        itFilter.addAction("eProfileInfo");
        itFilter.addAction("eProfileInfoEnd");
        itFilter.addAction("DownloadRServerProfile");
        itFilter.addAction("eProfileFileBlk");
        itFilter.addAction("eProfileFileEnd");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_rserver_download;
    }
    /**
     * 初始化UI控件
     */
    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        download_status_TextView = rootView.findViewById(R.id.download_status_TextView);
    }
    /**
     * 初始化监听器
     */
    @Override
    public void initListeners() {
        super.initListeners();
    }

    /**
     * 初始化数据
     */
    @Override
    public void initDatas() {
        super.initDatas();
        // The check is started through a broadcast rather than a direct call, so it reaches this
        // fragment's own receiver and runs each time initDatas does.
        Intent intent = new Intent("CheckRServerProfile");
        LocalBroadcastManager.getInstance(App.getSharedInstance()).sendBroadcast(intent);
    }


    /**
     * Maps each child's node name to that child's recursive result; an element whose only child is
     * text yields a map keyed "#text" holding the text. Non-element nodes return null, so text
     * among several children or comments become null values, and children sharing a name overwrite
     * earlier ones, the last winning. Values are cast to T unchecked.
     */
    public static <T> HashMap<String, T> utilXML(org.w3c.dom.Node e) {
        if (e.getNodeType() == 1) {//Element节点
            org.w3c.dom.Element ele = (org.w3c.dom.Element) e;//向下转型
            NodeList node = ele.getChildNodes();//获取Element子节点
            HashMap<String, T> map = new HashMap<>();
            int len = node.getLength();
            for (int i = 0; i < len; i++) {
                org.w3c.dom.Node no = node.item(i);
                // 只取一个节点，是Text的
                if (len == 1 && no instanceof org.w3c.dom.Text) {
                    HashMap<String, T> mapFlag = new HashMap<>();
                    org.w3c.dom.Text t = (org.w3c.dom.Text) no;
                    mapFlag.put(t.getNodeName(), (T) t.getTextContent());
                    return mapFlag;
                }
                map.put(no.getNodeName(), (T) utilXML(no));
            }
            return map;//递归退出条件2：没有子元素
        }
        return null;
    }

    /**
     * Parses the bytes into a DOM and returns a one-entry map from the root element's name to
     * utilXML of the root; parser setup, syntax or read errors are printed and give null.
     */
    public static <U> HashMap<String, HashMap<String, U>> transformXML(byte[] data) {
        // 这里默认根节点为单节点,不考虑多根节点情况
        //通过DocumentBuilder解析xml文件
        org.w3c.dom.Document doc;//文档对象
        org.w3c.dom.Element root; //根元素对象
        //创建一个DocumentBuilderFactory对象
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        //禁止DTD和实体展开，防止外部实体注入
        factory.setExpandEntityReferences(false);
        try {
            // If the parser does not support this feature the exception is ignored and parsing
            // goes on with only entity expansion turned off.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        try {
            //创建一个DocumentBuilder对象


            DocumentBuilder builder = factory.newDocumentBuilder();
            //通过DocumentBuilder的parse方法加载xml文件到一个Document对象中
            doc = builder.parse(new ByteArrayInputStream(data));
            // Normalizing merges adjacent text nodes, so an element's text reaches utilXML as a
            // single child and takes its one-text-node branch.
            doc.getDocumentElement().normalize();
            root = doc.getDocumentElement(); //传入需要解析的xml文件对象得到根元素对象
            //调用工具类
            HashMap<String, HashMap<String, U>> map = new HashMap<>();
            map.put(root.getNodeName(), utilXML(root));
            return map;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
