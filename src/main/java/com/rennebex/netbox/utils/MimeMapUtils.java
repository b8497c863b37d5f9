/*
 * Maps file extensions to MIME types. Every call builds and fills a new map of 22 entries, so a
 * caller may change its copy without affecting other callers. An extension that is not listed, or
 * one given without its dot or in upper case, gives null from get.
 */
package com.rennebex.netbox.utils;

import java.util.HashMap;

/**
 * File extension to MIME type. Keys are lower case and keep their leading dot (".pdf"), the form
 * AppManager.getMimeTypeFromFile looks up.
 */
public class MimeMapUtils {

    public static HashMap<String, String> getMimeMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put(".pdf", "application/pdf");
        // Some types have two spellings of the extension, such as .htm and .html or .jpg and
        // .jpeg.
        map.put(".htm", "text/html");
        map.put(".html", "text/html");
        map.put(".xml", "text/xml");
        map.put(".txt", "text/plain");
        map.put(".log", "text/plain");
        map.put(".csv", "text/csv");
        map.put(".json", "application/json");
        map.put(".png", "image/png");
        map.put(".jpg", "image/jpeg");
        map.put(".jpeg", "image/jpeg");
        map.put(".gif", "image/gif");
        map.put(".bmp", "image/bmp");
        map.put(".svg", "image/svg+xml");
        map.put(".zip", "application/zip");
        map.put(".gz", "application/gzip");
        map.put(".tar", "application/x-tar");
        map.put(".doc", "application/msword");
        map.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        map.put(".xls", "application/vnd.ms-excel");
        map.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        map.put(".bin", "application/octet-stream");
        return map;
    }
}
