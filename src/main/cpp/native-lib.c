/*
 * native-lib: JNIHelper.onDumpImpl / onDumpImpl_chs, the HTML report of a V-Test result
 * (English / Chinese labels). Returns 0 when the file was written, -1 otherwise.
 *
 * JNI passes the arguments by position. VTestDetailMainFragment.processSaveResult, the only
 * caller, passes them in this order, so this file reads them so (the names in JNIHelper differ):
 *   1 the HTML file to write (declared ModelName)    2 firmware version, "" (FwVersion)
 *   3 the file name the user gave (SerialNumber)     4 number of ports (milliSeconds)
 *   5-10 oeminfo, adv_info, setup, portConfig[], portStatus[], speedTestResult
 *   11 UserSettings.connectionType ordinal (startCount)   12 Ookla server
 *   13 "Android App Ver x Build n" (outPutPath)
 * The pictures the caller saves in "<name>_files/" beside the HTML are shown by relative path.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

struct labels {
    const char *lang, *title, *instrument, *serial, *sw_version, *platform_version, *mac, *date,
        *app_version, *connection, *conn_types[3], *file_name,
        *job, *job_id, *account_id, *tech_id, *tech_name, *location, *comment, *gps,
        *setup, *server_selection, *veex_server, *ookla_netgauge, *netgauge_server,
        *ookla_list, *manual, *group, *server, *address, *tcp_port, *ports,
        *ookla, *sponsor, *name, *country, *host, *server_id, *isp,
        *port, *port_setup, *port_status, *mode, *copper, *fiber, *autoneg, *enabled, *disabled,
        *speed, *duplex, *half, *full, *mdi, *mdi_modes[3], *flow, *flow_modes[4], *advertised,
        *signal, *los, *ok, *link, *up, *down, *link_speed, *partner, *partner_stat[4],
        *partner_adv, *remote_fault, *yes, *no,
        *results, *ping, *download, *upload, *verdict, *pass, *fail, *na, *incomplete,
        *destination, *average, *minimum, *maximum, *sent, *received, *lost, *bytes,
        *conn_time, *trans_time, *gauges, *chart;
};

static const struct labels EN = {
    "en", "NetBox V-Test Report", "Instrument", "Serial Number", "Software Version",
    "Platform Software Version", "MAC Address", "Date/Time", "App Version", "Connection",
    {"RJ45", "Bluetooth", "Wi-Fi"}, "File Name",
    "Job Information", "Job ID", "Account ID", "Technician ID", "Technician Name", "Location",
    "Comment", "GPS (Lat, Lng, Alt)",
    "Test Setup", "Server Selection", "VeEX Server", "Ookla Netgauge", "Netgauge Server",
    "Ookla Server List", "Manual", "Group", "Server", "Address", "TCP Port", "Ports",
    "Ookla Server", "Sponsor", "Name", "Country", "Host", "Server ID", "ISP",
    "Port", "Setup", "Status", "Mode", "Copper", "Fiber", "Auto-negotiation", "Enabled",
    "Disabled", "Speed", "Duplex", "Half", "Full", "MDI/MDIX", {"MDI", "MDIX", "Auto MDIX"},
    "Flow Control", {"Tx", "Rx", "Tx/Rx", "None"}, "Advertised Speeds",
    "Signal", "Loss of signal", "OK", "Link", "Up", "Down", "Link Speed", "Link Partner",
    {"Link down", "Checking", "Yes", "No"}, "Partner Advertised", "Remote Fault", "Yes", "No",
    "Results", "Ping", "Download", "Upload", "Result", "PASS", "FAIL", "N/A", "Incomplete",
    "Destination", "Average", "Minimum", "Maximum", "Sent", "Received", "Lost",
    "Bytes Transferred", "Connection Time (s)", "Transfer Time (s)", "Gauges", "Throughput Chart",
};

static const struct labels CHS = {
    "zh", "NetBox V-Test 测试报告", "仪表信息", "序列号", "软件版本", "平台软件版本", "MAC 地址",
    "日期/时间", "应用版本", "连接方式", {"有线网口", "蓝牙", "Wi-Fi"}, "文件名",
    "工作信息", "工单号", "账号", "技术员编号", "技术员姓名", "位置", "备注",
    "GPS（纬度, 经度, 海拔）",
    "测试设置", "服务器选择", "VeEX 服务器", "Ookla Netgauge", "Netgauge 服务器",
    "Ookla 服务器列表", "手动", "组", "服务器", "地址", "TCP 端口", "端口数",
    "Ookla 服务器", "赞助商", "名称", "国家", "主机", "服务器 ID", "运营商",
    "端口", "设置", "状态", "模式", "电口", "光口", "自动协商", "启用", "禁用",
    "速率", "双工", "半双工", "全双工", "MDI/MDIX", {"MDI", "MDIX", "自动 MDIX"},
    "流控", {"发送", "接收", "发送/接收", "无"}, "通告速率",
    "信号", "无信号", "正常", "链路", "连通", "断开", "链路速率", "对端",
    {"链路断开", "检测中", "有", "无"}, "对端通告速率", "远端故障", "是", "否",
    "测试结果", "Ping", "下载", "上传", "结果", "通过", "失败", "N/A", "未完成",
    "目标地址", "平均", "最小", "最大", "发送", "接收", "丢失",
    "传输字节数", "连接时间（秒）", "传输时间（秒）", "仪表盘", "吞吐量图表",
};

static const char *const LINE_RATES[] = {"10M", "100M", "1000M", "2.5G", "10G"};

/* ---- Java field access; each returns a default once an exception is pending ---- */

static jfieldID fid(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    if (obj == NULL || (*env)->ExceptionCheck(env)) return NULL;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static jobject obj_field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jfieldID id = fid(env, obj, name, sig);
    return id ? (*env)->GetObjectField(env, obj, id) : NULL;
}

static jint int_field(JNIEnv *env, jobject obj, const char *name) {
    jfieldID id = fid(env, obj, name, "I");
    return id ? (*env)->GetIntField(env, obj, id) : 0;
}

static jlong long_field(JNIEnv *env, jobject obj, const char *name) {
    jfieldID id = fid(env, obj, name, "J");
    return id ? (*env)->GetLongField(env, obj, id) : 0;
}

static jchar char_field(JNIEnv *env, jobject obj, const char *name) {
    jfieldID id = fid(env, obj, name, "C");
    return id ? (*env)->GetCharField(env, obj, id) : 0;
}

/* ordinal of an enum field, -1 when it is null */
static int enum_field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jobject e = obj_field(env, obj, name, sig);
    if (e == NULL) return -1;
    jclass cls = (*env)->FindClass(env, "java/lang/Enum");
    jint ord = cls ? (*env)->CallIntMethod(env, e, (*env)->GetMethodID(env, cls, "ordinal", "()I")) : -1;
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, e);
    return ord;
}

static const char *pick(const char *const *names, int count, int i) {
    return i >= 0 && i < count ? names[i] : "";
}

/* ---- HTML output ---- */

static void put_esc(FILE *f, const char *s) {
    for (; *s; s++) {
        switch (*s) {
            case '&': fputs("&amp;", f); break;
            case '<': fputs("&lt;", f); break;
            case '>': fputs("&gt;", f); break;
            case '"': fputs("&quot;", f); break;
            default: fputc(*s, f);
        }
    }
}

static void put_jstr(JNIEnv *env, FILE *f, jstring s) {
    if (s == NULL || (*env)->ExceptionCheck(env)) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    put_esc(f, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* whether a string field of obj is set and not empty */
static int has_str(JNIEnv *env, jobject obj, const char *name) {
    jstring s = obj_field(env, obj, name, "Ljava/lang/String;");
    int set = s != NULL && (*env)->GetStringLength(env, s) > 0;
    (*env)->DeleteLocalRef(env, s);
    return set;
}

/* writes a string field of obj, escaped */
static void put_str_field(JNIEnv *env, FILE *f, jobject obj, const char *name) {
    jstring s = obj_field(env, obj, name, "Ljava/lang/String;");
    put_jstr(env, f, s);
    (*env)->DeleteLocalRef(env, s);
}

static void row(FILE *f, const char *label, const char *fmt, ...) {
    va_list ap;
    fprintf(f, "<tr><th>%s</th><td>", label);
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputs("</td></tr>\n", f);
}

static void row_str(JNIEnv *env, FILE *f, const char *label, jobject obj, const char *name) {
    fprintf(f, "<tr><th>%s</th><td>", label);
    put_str_field(env, f, obj, name);
    fputs("</td></tr>\n", f);
}

static void section(FILE *f, const char *title) {
    fprintf(f, "</table>\n<h2>%s</h2>\n<table>\n", title);
}

/* the speeds flagged in a stEthSpeedAdver or stLinkPartnerAdver */
static void row_adver(JNIEnv *env, FILE *f, const char *label, jobject adv, int with_h1000) {
    static const char *const names[] = {"H_10M", "F_10M", "H_100M", "F_100M", "H_1000M", "F_1000M"};
    static const char *const shown[] = {"10M-H", "10M-F", "100M-H", "100M-F", "1000M-H", "1000M-F"};
    fprintf(f, "<tr><th>%s</th><td>", label);
    for (int i = 0; i < 6; i++) {
        if ((i != 4 || with_h1000) && char_field(env, adv, names[i])) fprintf(f, "%s ", shown[i]);
    }
    fputs("</td></tr>\n", f);
}

static void write_port(JNIEnv *env, FILE *f, const struct labels *L, jobject cfg, jobject st) {
    const char *M = "Lcom/rennebex/netbox/Model/";
    char sig[96];
#define SIG(n) (snprintf(sig, sizeof sig, "%s%s;", M, n), sig)
    int type = enum_field(env, cfg, "type", SIG("eEthPortType"));
    int id = cfg ? int_field(env, cfg, "portid") : (st ? int_field(env, st, "port_id") : 0);
    if (type == 4) {
        section(f, "SFP 1G");
    } else if (type == 5) {
        section(f, "SFP 2.5G");
    } else {
        fprintf(f, "</table>\n<h2>%s %d (RJ45)</h2>\n<table>\n", L->port, id + 1);
    }
    jobject p = obj_field(env, cfg, "_1GPort", SIG("stEthPortConfig1GPort"));
    if (p != NULL) {
        fprintf(f, "<tr><td colspan=\"2\" class=\"sub\">%s</td></tr>\n", L->port_setup);
        int mode = enum_field(env, p, "mode_1G", SIG("eEthPortMode"));
        row(f, L->mode, "%s", mode == 0 ? L->copper : mode == 1 ? L->fiber : "");
        int an = enum_field(env, p, "autoNego", SIG("eEthAutoNego"));
        row(f, L->autoneg, "%s", an == 0 ? L->enabled : an == 1 ? L->disabled : "");
        row(f, L->speed, "%s", pick(LINE_RATES, 5, enum_field(env, p, "speed", SIG("eEthLineRate"))));
        int dup = enum_field(env, p, "duplex", SIG("eEthDuplexMode"));
        row(f, L->duplex, "%s", dup == 0 ? L->half : dup == 1 ? L->full : "");
        row(f, L->mdi, "%s", pick(L->mdi_modes, 3, enum_field(env, p, "MDI", SIG("eEthMDIMode"))));
        row(f, L->flow, "%s", pick(L->flow_modes, 4, enum_field(env, p, "flowCtr_1G", SIG("eEthFlowControl_1G"))));
        jobject adv = obj_field(env, p, "speedAdv", SIG("stEthSpeedAdver"));
        if (adv != NULL) row_adver(env, f, L->advertised, adv, 0); /* no 1000M half in the port setup */
        (*env)->DeleteLocalRef(env, adv);
        (*env)->DeleteLocalRef(env, p);
    }
    if (st != NULL) {
        fprintf(f, "<tr><td colspan=\"2\" class=\"sub\">%s</td></tr>\n", L->port_status);
        jobject ls = obj_field(env, st, "linkStatus", SIG("stEthXFP"));
        if (ls != NULL) {
            row(f, L->signal, "%s", char_field(env, ls, "LOS") ? L->ok : L->los);
            row(f, L->link, "%s", char_field(env, ls, "phy_recv_status") ? L->up : L->down);
            (*env)->DeleteLocalRef(env, ls);
        }
        row(f, L->link_speed, "%s", pick(LINE_RATES, 5, enum_field(env, st, "speed", SIG("eEthLineRate"))));
        jobject pa = obj_field(env, st, "Partner", SIG("stLinkPartnerAdver"));
        if (pa != NULL) {
            row(f, L->partner, "%s", pick(L->partner_stat, 4, enum_field(env, pa, "PartnerAck", SIG("eEthPartnerStat"))));
            row_adver(env, f, L->partner_adv, pa, 1);
            row(f, L->remote_fault, "%s", char_field(env, pa, "RemoteFault") ? L->yes : L->no);
            (*env)->DeleteLocalRef(env, pa);
        }
    }
#undef SIG
}

/* "PASS"/"FAIL"/... of a download (done 11; failed 3, 6, 9, 12) or upload (done 12; failed 1, 4, 7, 10, 13) */
static const char *verdict(const struct labels *L, int status, int done, const int *failed, int nfailed) {
    if (status < 0) return L->na;
    if (status == done) return L->pass;
    for (int i = 0; i < nfailed; i++) {
        if (status == failed[i]) return L->fail;
    }
    return L->incomplete;
}

/* writes the host address of an InetAddress field, if set */
static int put_inet(JNIEnv *env, FILE *f, jobject obj, const char *name, const char *sig) {
    jobject a = obj_field(env, obj, name, sig);
    if (a == NULL) return 0;
    jclass cls = (*env)->FindClass(env, "java/net/InetAddress");
    jstring s = cls ? (*env)->CallObjectMethod(env, a, (*env)->GetMethodID(env, cls, "getHostAddress", "()Ljava/lang/String;")) : NULL;
    put_jstr(env, f, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, a);
    return 1;
}

static void write_results(JNIEnv *env, FILE *f, const struct labels *L, jobject r) {
    const char *R = "Lcom/rennebex/netbox/result/";
    char sig[96];
#define SIG(n) (snprintf(sig, sizeof sig, "%s%s;", R, n), sig)
    jobject ping = obj_field(env, r, "pinginfo", SIG("IPCPingResult"));
    jobject dn = obj_field(env, r, "downinfo", SIG("V300FpgaHttpDnInfo"));
    jobject up = obj_field(env, r, "upinfo", SIG("V300FpgaHttpUploadInfo"));

    fprintf(f, "</table>\n<h2>%s</h2>\n<h3>%s</h3>\n<table>\n", L->results, L->ping);
    if (ping != NULL) {
        int step = enum_field(env, ping, "overall_step", SIG("MeasStepType"));
        row(f, L->verdict, "%s", step == 6 ? L->pass : step == 5 ? L->fail : L->na);
        fprintf(f, "<tr><th>%s</th><td>", L->destination);
        if (int_field(env, ping, "use_inet6") ? !put_inet(env, f, ping, "dst_addr6", "Ljava/net/Inet6Address;")
                                              : !put_inet(env, f, ping, "dst_addr4", "Ljava/net/Inet4Address;")) {
            put_inet(env, f, ping, "mInet4Address", "Ljava/net/Inet4Address;");
        }
        fputs("</td></tr>\n", f);
        /* round-trip times are in microseconds, shown in ms as on the gauges screen */
        row(f, L->average, "%.2f ms", int_field(env, ping, "rtp_avg") / 1000.0);
        row(f, L->minimum, "%.2f ms", int_field(env, ping, "rtp_min") / 1000.0);
        row(f, L->maximum, "%.2f ms", int_field(env, ping, "rtp_max") / 1000.0);
        row(f, L->sent, "%d", int_field(env, ping, "pkt_sent"));
        row(f, L->received, "%d", int_field(env, ping, "pkt_recv"));
        row(f, L->lost, "%d", int_field(env, ping, "pkt_miss"));
    }
    /* line rates are bytes per second, shown in Mbit/s as on the gauges; times in ms */
    static const int dn_failed[] = {3, 6, 9, 12}, up_failed[] = {1, 4, 7, 10, 13};
    fprintf(f, "</table>\n<h3>%s</h3>\n<table>\n", L->download);
    if (dn != NULL) {
        row(f, L->verdict, "%s", verdict(L, enum_field(env, dn, "status", SIG("V300FpgaDnStatus")), 11, dn_failed, 4));
        row(f, L->average, "%.2f Mbps", int_field(env, dn, "rx_linerate_avg") * 8.0 / 1000 / 1000);
        row(f, L->maximum, "%.2f Mbps", int_field(env, dn, "rx_linerate_max") * 8.0 / 1000 / 1000);
        row(f, L->bytes, "%lld", (long long) long_field(env, dn, "downloaded_bytes"));
        row(f, L->conn_time, "%.2f", int_field(env, dn, "connection_time") / 1000.0);
        row(f, L->trans_time, "%.2f", int_field(env, dn, "data_trans_time") / 1000.0);
    }
    fprintf(f, "</table>\n<h3>%s</h3>\n<table>\n", L->upload);
    if (up != NULL) {
        row(f, L->verdict, "%s", verdict(L, enum_field(env, up, "status", SIG("V300FpgaUpStatus")), 12, up_failed, 5));
        row(f, L->average, "%.2f Mbps", int_field(env, up, "tx_linerate_avg") * 8.0 / 1000 / 1000);
        row(f, L->maximum, "%.2f Mbps", int_field(env, up, "tx_linerate_max") * 8.0 / 1000 / 1000);
        row(f, L->bytes, "%lld", (long long) long_field(env, up, "uploaded_bytes"));
        row(f, L->conn_time, "%.2f", int_field(env, up, "connection_time") / 1000.0);
        row(f, L->trans_time, "%.2f", int_field(env, up, "data_trans_time") / 1000.0);
    }
    (*env)->DeleteLocalRef(env, ping);
    (*env)->DeleteLocalRef(env, dn);
    (*env)->DeleteLocalRef(env, up);
#undef SIG
}

static jint dump(JNIEnv *env, const struct labels *L, jstring jpath, jstring fw_version,
                 jstring file_name, jobject oem, jobject adv, jobject setup, jobjectArray configs,
                 jobjectArray statuses, jobject result, jint connection, jobject ookla, jstring app_version) {
    if (jpath == NULL) return -1;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return -1;
    FILE *f = fopen(path, "w");
    /* pictures live in "<base name>_files/" beside the HTML file */
    char base[256] = "";
    const char *slash = strrchr(path, '/');
    snprintf(base, sizeof base, "%s", slash ? slash + 1 : path);
    size_t n = strlen(base);
    if (n > 5 && strcmp(base + n - 5, ".html") == 0) base[n - 5] = '\0';
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (f == NULL) return -1;

    fprintf(f, "<!DOCTYPE html>\n<html lang=\"%s\"><head><meta charset=\"utf-8\">"
               "<title>%s</title>\n<style>body{font-family:sans-serif;margin:16px}"
               "h1{font-size:22px}h2{font-size:17px;margin:18px 0 6px;border-bottom:1px solid #888}"
               "h3{font-size:15px;margin:10px 0 4px}table{border-collapse:collapse;width:100%%}"
               "th,td{border:1px solid #ccc;padding:3px 6px;text-align:left;font-size:13px}"
               "th{width:40%%;background:#f2f2f2;font-weight:normal}td.sub{font-weight:bold;background:#e4e4e4}"
               "img{max-width:100%%}</style></head>\n<body>\n", L->lang, L->title);
    /* CustomizedLogo.png is copied only when the user has one: hidden when missing */
    static const char *const logos[] = {"logo_veex.png", "CustomizedLogo.png"};
    fputs("<div>", f);
    for (int i = 0; i < 2; i++) {
        fputs("<img style=\"height:40px;margin-right:12px\" src=\"", f);
        put_esc(f, base);
        fprintf(f, "_files/%s\" alt=\"\" onerror=\"this.style.display='none'\">", logos[i]);
    }
    fputs("</div>\n", f);
    fprintf(f, "<h1>%s</h1>\n<h2>%s</h2>\n<table>\n", L->title, L->instrument);

    /* instrument */
    time_t t = (time_t) long_field(env, oem, "save_time");
    if (t == 0) t = time(NULL);
    char date[32];
    strftime(date, sizeof date, "%Y-%m-%d %H:%M:%S", localtime(&t));
    row_str(env, f, L->serial, oem, "serial_number");
    fprintf(f, "<tr><th>%s</th><td>", L->sw_version);
    if (fw_version != NULL && (*env)->GetStringUTFLength(env, fw_version) > 0) {
        put_jstr(env, f, fw_version);
    } else {
        put_str_field(env, f, oem, "software_version");
    }
    fputs("</td></tr>\n", f);
    row_str(env, f, L->platform_version, oem, "platform_software_version");
    jbyteArray mac = obj_field(env, oem, "mac_address", "[B");
    if (mac != NULL && (*env)->GetArrayLength(env, mac) >= 6) {
        jbyte m[6];
        (*env)->GetByteArrayRegion(env, mac, 0, 6, m);
        row(f, L->mac, "%02X-%02X-%02X-%02X-%02X-%02X", (unsigned char) m[0], (unsigned char) m[1],
            (unsigned char) m[2], (unsigned char) m[3], (unsigned char) m[4], (unsigned char) m[5]);
    }
    (*env)->DeleteLocalRef(env, mac);
    row(f, L->date, "%s", date);
    fprintf(f, "<tr><th>%s</th><td>", L->app_version);
    put_jstr(env, f, app_version);
    fputs("</td></tr>\n", f);
    row(f, L->connection, "%s", pick(L->conn_types, 3, connection));
    fprintf(f, "<tr><th>%s</th><td>", L->file_name);
    put_jstr(env, f, file_name);
    fputs("</td></tr>\n", f);

    /* job information */
    if (adv != NULL) {
        section(f, L->job);
        row_str(env, f, L->job_id, adv, "jobId");
        row_str(env, f, L->account_id, adv, "accountId");
        row_str(env, f, L->tech_id, adv, "techId");
        row_str(env, f, L->tech_name, adv, "techName");
        row_str(env, f, L->location, adv, "location");
        row_str(env, f, L->comment, adv, "comment");
        if (has_str(env, adv, "gpsLat")) {
            fprintf(f, "<tr><th>%s</th><td>", L->gps);
            put_str_field(env, f, adv, "gpsLat");
            fputs(", ", f);
            put_str_field(env, f, adv, "gpsLng");
            fputs(", ", f);
            put_str_field(env, f, adv, "gpsAlt");
            fputs("</td></tr>\n", f);
        }
    }

    /* test setup: svr_mode 0 VeEX server, 1 Ookla Netgauge (ntg_mode 0 server list/auto, 1 manual) */
    int ports = configs ? (*env)->GetArrayLength(env, configs) : 0;
    int nstatus = statuses ? (*env)->GetArrayLength(env, statuses) : 0;
    section(f, L->setup);
    if (setup != NULL) {
        int svr = int_field(env, setup, "svr_mode");
        row(f, L->server_selection, "%s", svr == 1 ? L->ookla_netgauge : L->veex_server);
        if (svr == 1) row(f, L->netgauge_server, "%s", int_field(env, setup, "ntg_mode") == 1 ? L->manual : L->ookla_list);
        row_str(env, f, L->group, setup, "url_group");
        row_str(env, f, L->server, setup, "url_server");
        row_str(env, f, L->address, setup, "url_path");
        row(f, L->tcp_port, "%d", int_field(env, setup, "url_port"));
    }
    row(f, L->ports, "%d", ports);

    /* Ookla server, when one was used */
    if (has_str(env, ookla, "host") || has_str(env, ookla, "name")) {
        section(f, L->ookla);
        row_str(env, f, L->sponsor, ookla, "sponsor");
        row_str(env, f, L->name, ookla, "name");
        row_str(env, f, L->country, ookla, "country");
        row_str(env, f, L->host, ookla, "host");
        row_str(env, f, L->server_id, ookla, "serverID");
        row_str(env, f, L->isp, ookla, "isp");
    }

    /* ports, config and status side by side by index */
    for (int i = 0; i < ports || i < nstatus; i++) {
        jobject cfg = i < ports ? (*env)->GetObjectArrayElement(env, configs, i) : NULL;
        jobject st = i < nstatus ? (*env)->GetObjectArrayElement(env, statuses, i) : NULL;
        write_port(env, f, L, cfg, st);
        (*env)->DeleteLocalRef(env, cfg);
        (*env)->DeleteLocalRef(env, st);
    }

    if (result != NULL) write_results(env, f, L, result);

    fprintf(f, "</table>\n<h2>%s</h2>\n<img src=\"", L->gauges);
    put_esc(f, base);
    fprintf(f, "_files/gauges.png\" alt=\"\">\n<h2>%s</h2>\n<img src=\"", L->chart);
    put_esc(f, base);
    fputs("_files/histogram.png\" alt=\"\">\n</body></html>\n", f);

    int failed = ferror(f);
    if (fclose(f) != 0) failed = 1;
    if ((*env)->ExceptionCheck(env)) failed = 1;
    return failed ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_rennebex_netbox_utils_JNIHelper_onDumpImpl(
        JNIEnv *env, jclass cls, jstring path, jstring fw_version, jstring file_name, jint port_count,
        jobject oem, jobject adv, jobject setup, jobjectArray configs, jobjectArray statuses,
        jobject result, jint connection, jobject ookla, jstring app_version) {
    (void) cls;
    (void) port_count;
    return dump(env, &EN, path, fw_version, file_name, oem, adv, setup, configs, statuses, result,
                connection, ookla, app_version);
}

JNIEXPORT jint JNICALL Java_com_rennebex_netbox_utils_JNIHelper_onDumpImpl_1chs(
        JNIEnv *env, jclass cls, jstring path, jstring fw_version, jstring file_name, jint port_count,
        jobject oem, jobject adv, jobject setup, jobjectArray configs, jobjectArray statuses,
        jobject result, jint connection, jobject ookla, jstring app_version) {
    (void) cls;
    (void) port_count;
    return dump(env, &CHS, path, fw_version, file_name, oem, adv, setup, configs, statuses, result,
                connection, ookla, app_version);
}
