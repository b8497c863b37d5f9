package com.rennebex.netbox.VTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.io.Files;
import com.rennebex.netbox.BaseActivity;
import com.rennebex.netbox.BoxLink;
import com.rennebex.netbox.NetBoxMsgBuf.NetboxMsgFormat.TestPortId;
import com.rennebex.netbox.R;
import com.rennebex.netbox.ResultFileInfoManager;
import com.rennebex.netbox.VTest.dialog.SaveResultDialog;
import com.rennebex.netbox.bean.ResultFileInfo;
import com.rennebex.netbox.loopback.LoopbackTestDetailActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the saved-files tests: the results the save jobs leave, and the Saved files list. */
final class SavedResults {
    static final String BOX = "127.0.0.16";

    /** Screens a test brought up: their receivers outlive the test unless they are destroyed. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private SavedResults() {
    }

    static <T extends ActivityController<?>> T opened(T screen) {
        opened.add(screen);
        return screen;
    }

    static void closeAll() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        opened.clear();
    }

    /**
     * Empties the result index and folder, which outlive a test in the sandbox, and points them
     * into this test's files folder, where the file provider looks.
     */
    static void clear() {
        String netBox = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath() + "/NetBox/";
        ResultFileInfoManager.savePath = netBox + "ResultFileInfoManager.data";
        ResultFileInfoManager.saveFilePath = ResultFileInfoManager.saveFilePdfPath = netBox + "results/";
        ResultFileInfoManager.getInstance().getAllFileInfos().clear();
        ResultFileInfoManager.deleteFile(new File(ResultFileInfoManager.saveFilePath));
    }

    static File file(String path) {
        return new File(ResultFileInfoManager.saveFilePath + path);
    }

    static String read(File file) throws IOException {
        return Files.asCharSource(file, StandardCharsets.UTF_8).read();
    }

    /**
     * A V-Test result as VTestDetailMainFragment saves it: "<name>.html" showing the pictures of
     * "<name>_files/", "<name>.xml", and its entry in the result index.
     */
    static ResultFileInfo vTest(String name, String date, TestPortId port) throws IOException {
        File pictures = file(name + "_files");
        pictures.mkdirs();
        Files.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, new File(pictures, "gauges.png"));
        Files.write(("<html><body><h1>V-TEST result " + name + "</h1>\n<img src=\"" + name
                + "_files/gauges.png\"></body></html>\n").getBytes(StandardCharsets.UTF_8), file(name + ".html"));
        Files.write("<data/>".getBytes(StandardCharsets.UTF_8), file(name + ".xml"));
        ResultFileInfo info = new ResultFileInfo();
        info.setName(name);
        info.setPort(port);
        info.setHtmlPath("/" + name + ".html");
        info.setXmlPath("/" + name + ".xml");
        info.setGaugesPicPath("/" + name + "_files/gauges.png");
        info.setDate(date);
        ResultFileInfoManager.getInstance().addResultFileInfo(info);
        return info;
    }

    /** Saves the box's loopback report with the loopback screen's Save button, as the loopback job does. */
    static void loopback(String name) {
        ActivityController<LoopbackTestDetailActivity> screen = Robolectric.buildActivity(LoopbackTestDetailActivity.class).setup();
        screen.get().findViewById(R.id.save_result_btn).performClick();
        SaveResultDialog dialog = (SaveResultDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_name_text_view)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BoxLink.waitFor("the saved loopback result", () -> ResultFileInfoManager.getInstance().getAllFileInfos()
                .stream().anyMatch(info -> info.getName().equals(name)));
        screen.pause().stop().destroy();
    }

    /** The header menu's "Saved files". */
    static SaveFileActivity savedFiles(BaseActivity from) {
        from.onContextItemSelected(new RoboMenuItem(R.id.global_menu_saved_files));
        android.content.Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(SaveFileActivity.class.getName(), next.getComponent().getClassName());
        return opened(Robolectric.buildActivity(SaveFileActivity.class, next).setup()).get();
    }

    /** The rows of the list, top to bottom, once laid out. */
    static List<View> rows(SaveFileActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        ViewGroup list = screen.findViewById(R.id.saveFileRv);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** One column of the list as shown, top to bottom. */
    static List<String> column(SaveFileActivity screen, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(screen)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    static List<Boolean> checks(SaveFileActivity screen) {
        List<Boolean> checks = new ArrayList<>();
        for (View row : rows(screen)) {
            checks.add(((CheckBox) row.findViewById(R.id.item_checkBox)).isChecked());
        }
        return checks;
    }

    /** Taps a view of the row that shows this name. */
    static void tap(SaveFileActivity screen, String name, int id) {
        for (View row : rows(screen)) {
            if (((TextView) row.findViewById(R.id.item_name)).getText().toString().equals(name)) {
                row.findViewById(id).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
