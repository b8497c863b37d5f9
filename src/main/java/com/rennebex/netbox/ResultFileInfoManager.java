/*
 * Holds the list of saved result records and stores it by serializing the whole manager object to
 * savePath. getInstance reads that file back once and falls back to an empty manager when the read
 * fails. Each change method ends with save, which rewrites the file in full. Each record's html,
 * xml and picture paths are relative to saveFilePath, so removing or renaming a record also
 * deletes or renames those files on disk.
 */
package com.rennebex.netbox;

import com.rennebex.netbox.bean.ResultFileInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ResultFileInfoManager implements Serializable {

    /**
     * Where the serialized manager itself is written, beside the results folder.
     */
    public static String savePath = App.getSharedInstance().getExternalFilesDir(null).getAbsoluteFile() + "/NetBox/ResultFileInfoManager.data";
    public static String saveFilePath = App.getSharedInstance().getExternalFilesDir(null).getAbsolutePath() + "/NetBox/results/";
    public static String saveFilePdfPath = App.getSharedInstance().getExternalFilesDir(null).getAbsolutePath() + "/NetBox/results/";

    /**
     * Newest first, since additions go to index 0. It is serialized along with the manager, so
     * ResultFileInfo has to be serializable for save to succeed.
     */
    private ArrayList<ResultFileInfo> allFileInfos = new ArrayList<>();

    private static ResultFileInfoManager ourInstance = null;
    public static ResultFileInfoManager getInstance() {
        // A missing file, as on first run, or a stream that fails to read ends in a fresh empty
        // manager. The finally block is a last guard that also covers a stored null.
        if (ourInstance == null) {
            try (FileInputStream fis = new FileInputStream(savePath);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                ourInstance = (ResultFileInfoManager) ois.readObject();
                if (ourInstance == null) {
                    ourInstance = new ResultFileInfoManager();
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                if (ourInstance == null) {
                    ourInstance = new ResultFileInfoManager();
                }
            } finally {
                if (ourInstance == null) {
                    ourInstance = new ResultFileInfoManager();
                }
            }
        }
        return ourInstance;
    }
    private ResultFileInfoManager() { }

    public boolean save() {
        try {
            File file = new File(savePath);
            // Creates the NetBox folder on first save, since FileOutputStream does not make
            // missing directories.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try (FileOutputStream fos = new FileOutputStream(file);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                // Writes the entire manager, list included, replacing the previous file. An
                // IOException, including an unserializable record, makes save return false.
                oos.writeObject(this);
                oos.flush();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void addResultFileInfo(ResultFileInfo resultFileInfo){
        // Index 0 puts the newest record first, and the store is rewritten at once.
        allFileInfos.add(0 ,resultFileInfo);
        save();
    }

    public void removeResultFileInfo(ResultFileInfo resultFileInfo){
        // The gauge picture's parent folder is deleted as a whole, not just the picture. Reports
        // the box made (V-PERF, loopback) have no picture path: their own folder goes instead.
        allFileInfos.remove(resultFileInfo);
        // The deletes go ahead even if the record was not in the list, and their outcomes are not
        // checked.
        deleteFile(new File(saveFilePath + resultFileInfo.getHtmlPath()));
        deleteFile(new File(saveFilePath + resultFileInfo.getXmlPath()));
        deleteFile(new File(saveFilePath + (resultFileInfo.getGaugesPicPath() != null ? resultFileInfo.getGaugesPicPath() : resultFileInfo.getHtmlPath())).getParentFile());
        save();
    }

    /**
     * Renames by replacing the old name inside each stored path. For example, old "test1" and new
     * "run2" turn "x/test1.html" into "x/run2.html" and "x/test1_files/g.png" into
     * "x/run2_files/g.png". The html and xml rename results are not checked, so the record takes
     * the new paths either way.
     */
    public void changeResultFileInfoName(ResultFileInfo resultFileInfo, String name){

        String oldName = resultFileInfo.getName();
        String newHtmlPath = resultFileInfo.getHtmlPath().replace(oldName+".html", name+".html");
        String newXMLPath = resultFileInfo.getXmlPath().replace(oldName+".xml", name+".xml");
        // Reports the box made (V-PERF, loopback) have no picture folder to move.
        String newGaugePath = resultFileInfo.getGaugesPicPath() == null ? null : resultFileInfo.getGaugesPicPath().replace(oldName+"_files", name+"_files");

        //change html name
        File fileHtml = new File(saveFilePath + resultFileInfo.getHtmlPath());
        File newFileHtml = new File(saveFilePath + newHtmlPath);
        fileHtml.renameTo(newFileHtml);
        resultFileInfo.setHtmlPath(newHtmlPath);
        //change xml name
        File fileXML = new File(saveFilePath + resultFileInfo.getXmlPath());
        File newFileXML = new File(saveFilePath + newXMLPath);
        fileXML.renameTo(newFileXML);
        resultFileInfo.setXmlPath(newXMLPath);
        //change gauge picture folder name
        File fileGaugePath = new File(saveFilePath + resultFileInfo.getGaugesPicPath()).getParentFile();
        File newFileGaugePath = new File(saveFilePath + newGaugePath);
        newFileGaugePath.getParentFile().mkdirs();
        // True only when a picture path exists and the old picture folder was renamed into place;
        // only then is the html rewritten.
        boolean result = newGaugePath != null && fileGaugePath.renameTo(newFileGaugePath.getParentFile());
        if (result){
            // point the html at the renamed picture folder
            File file = new File(saveFilePath + newHtmlPath);
            StringBuffer sb = new StringBuffer();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                String str = null;
                while ((str = br.readLine()) != null){
                    // readLine drops line endings, so the rewritten html is the original text
                    // joined into one line.
                    sb.append(str);
                }
                // Each "test1_files" reference becomes "run2_files", matching the folder renamed
                // above.
                String newHtml = sb.toString().replace(oldName + "_files", name + "_files");
                try (FileOutputStream os = new FileOutputStream(file)) {
                    os.write(newHtml.getBytes());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        resultFileInfo.setGaugesPicPath(newGaugePath);

        resultFileInfo.setName(name);

        // Persists the new name and paths in one write.
        save();
    }

    /**
     * Deletes a plain file directly, and deletes a folder depth first, children before the folder
     * itself. When listFiles gives null, as for a path that does not exist, it just tries a plain
     * delete.
     */
    public static void deleteFile(File file){
        if (file.isFile()){
            file.delete();
            return;
        }
        File[] files = file.listFiles();
        if (files == null){
            file.delete();
        }else {
            for (int i = 0; i < files.length; i++){
                deleteFile(new File(files[i].getAbsolutePath()));
            }
            file.delete();
        }
    }

    /**
     * Returns the live list, not a copy: callers that change it change the manager too, but the
     * file only catches up at the next save.
     */
    public ArrayList<ResultFileInfo> getAllFileInfos() {
        return allFileInfos;
    }
}
