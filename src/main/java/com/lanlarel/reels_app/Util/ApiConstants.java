package com.lanlarel.reels_app.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Server address, reply keys, the saved files and the ad counter shared by every screen.
 */
public class ApiConstants {

    /**
     * The API server (stubs/ReelsServer on this machine). Not final, so tests can point it at an
     * in-process server.
     */
    public static String BASE_URL = System.getProperty("reels.api.url", "http://localhost:8080/");

    public static final String ERROR_KEY = "error";
    public static final String DATA_KEY = "data";

    /**
     * Files saved by Session.saveStatus: images and gifs in imageFiles, videos in videoFiles.
     */
    public static List<File> imageFiles = new ArrayList<>();
    public static List<File> videoFiles = new ArrayList<>();

    /**
     * Session.logAction counts adCounter up; on reaching adInterval it starts again from 0 (where an
     * interstitial ad would show).
     */
    public static int adCounter = 0;
    public static int adInterval = 3;
}
