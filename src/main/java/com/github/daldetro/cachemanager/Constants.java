/*
 * Holds fixed strings for a cache manager: the alert texts for a failed cache write and a failed
 * cache read, and the tag it logs under.
 */
package com.github.daldetro.cachemanager;

public class Constants {

    /* ****************************************** 
     *                                              
     *              Exception Alerts                  
     *                                       
     ******************************************** */
    public static String writeExceptionAlert = "CacheManager failed to write to cache";
    /**
     * These fields are not final, so any code can replace them at run time, and every later reader
     * then sees the new text.
     */
    public static String readExceptionAlert = "CacheManager failed to read from cache";


    /* ******************************************* 
     *                                              
     *                    Logs                    
     *                                       
     ********************************************** */
    public static String Tag = "CacheManager";

}
