/*
 * Form for manual server parameters: name, IP address or URL, TCP port, path and file name.
 * refreshUI fills the five EditTexts from a ManualSetting, and getManualSetting builds a new one
 * from the current text, parsing the port as an int. Editor actions on any field clear its focus
 * and notify the OnValueChangeListener. Those handlers are attached only by
 * setOnValueChangeListener, so before that call editor actions trigger nothing here.
 */
package com.rennebex.netbox.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rennebex.netbox.R;
import com.rennebex.netbox.listener.OnValueChangeListener;

/**
 * 手动参数设置
 */
public class ManualLayout extends FrameLayout {


    private Context mContext;
    private EditText itemServerNameEdit;
    private EditText itemIpAddressUrlEdit;
    private EditText itemTcpPortNoEdit;
    private EditText itemPathEdit;
    private EditText itemFileNameEdit;
    private OnValueChangeListener onValueChangeListener;

    public ManualLayout(Context context) {
        super(context);
        this.mContext = context;
        init();
    }


    public ManualLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();

    }

    /**
     * Inflating with attachToRoot true makes the returned view this layout, so the lookups search
     * its inflated children.
     */
    private void init() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_manual, this, true);
        itemServerNameEdit = view.findViewById(R.id.item_server_name_edit);
        itemIpAddressUrlEdit = view.findViewById(R.id.item_ip_address_url_deit);
        itemTcpPortNoEdit = view.findViewById(R.id.item_tcp_port_no_edit);
        itemPathEdit = view.findViewById(R.id.item_path_edit);
        itemFileNameEdit = view.findViewById(R.id.item_file_Name_edit);
    }

    /**
     * The port is written as decimal text, so the int round-trips through getManualSetting
     * unchanged for any ordinary value. For example, 8080 shows as "8080" and parses back to 8080.
     */
    public void refreshUI(ManualSetting setting) {
        itemServerNameEdit.setText(setting.name);
        itemIpAddressUrlEdit.setText(setting.ip);
        itemTcpPortNoEdit.setText(String.valueOf(setting.tcpport));
        itemPathEdit.setText(setting.path);
        itemFileNameEdit.setText(setting.filename);
    }

    /**
     * Returns a fresh object on each call, not the one passed to refreshUI. Integer.parseInt
     * throws NumberFormatException for an empty port field, for text such as "21a", or for a
     * number beyond int range, and then no setting is returned.
     */
    public ManualSetting getManualSetting() {
        ManualSetting setting = new ManualSetting();
        String name = itemServerNameEdit.getEditableText().toString();
        String ip = itemIpAddressUrlEdit.getEditableText().toString();
        String tcpport = itemTcpPortNoEdit.getEditableText().toString();
        String filename = itemFileNameEdit.getEditableText().toString();
        String path = itemPathEdit.getEditableText().toString();
        setting.path = path;
        setting.name = name;
        setting.ip = ip;
        setting.tcpport = Integer.parseInt(tcpport);
        setting.filename = filename;
        return setting;
    }

    /**
     * The listener must be non-null: submitServerNameEdit calls it without checking, so a null
     * listener throws on the first editor action.
     */
    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
        itemServerNameEdit.setOnEditorActionListener(this::submitServerNameEdit);
        itemIpAddressUrlEdit.setOnEditorActionListener(this::submitServerNameEdit);
        itemTcpPortNoEdit.setOnEditorActionListener(this::submitServerNameEdit);
        itemPathEdit.setOnEditorActionListener(this::submitServerNameEdit);
        itemFileNameEdit.setOnEditorActionListener(this::submitServerNameEdit);
        itemServerNameEdit.setOnEditorActionListener(this::submitServerNameEdit);
    }

    /**
     * This one handler serves all five fields. Clearing focus ends editing on the field before the
     * listener sees it, and returning false lets the default editor action still run.
     */
    private boolean submitServerNameEdit(TextView v, int actionId, KeyEvent event) {
        v.clearFocus();
        onValueChangeListener.onChange(v);
        return false;
    }


    /**
     * Plain value holder. Its fields are private, but ManualLayout, as the enclosing class, reads
     * and writes them directly without the accessors.
     */
    public static class ManualSetting {


        private  String name;
        private  String ip;
        private int tcpport;
        private String filename;
        private String path;


        public int getTcpport() {
            return tcpport;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setTcpport(int tcpport) {
            this.tcpport = tcpport;
        }


        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

    }


}
