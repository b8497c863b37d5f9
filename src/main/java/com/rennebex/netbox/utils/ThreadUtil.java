package com.rennebex.netbox.utils;

public class ThreadUtil {

    /**
     * Thread.sleep without the checked exception. An interrupt ends the wait early and is only
     * logged.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
