/*
 * Appends timestamped, level-tagged SDK log lines to text files in a log folder under the app's
 * external Downloads directory, one file per level, and can upload one of those files to the
 * platform server. A message at level L passes only if logging is on, log_level lies within
 * LOG_INFO..LOG_FATAL and L is at least log_level. It is then written to every file from the info
 * file up to L's file, so each lower-level file also holds the higher-level lines. A file over
 * MEMORY_LOG_FILE_MAX_SIZE bytes is cut to roughly its last three quarters before each append. The
 * static fileName is part of every file name and can be replaced through writeLogTOFile's first
 * argument.
 */
package com.bravalio.platform.android;

import android.os.Environment;
import android.text.TextUtils;

import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydFileUtils;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class SDKLog {

    private static final String TAG = "SDKLog";

    /**
     * Master switch checked before anything is written; setLog_flag changes it.
     */
    private static boolean log_flag = true;
    /**
     * Minimum level written. Messages below it are dropped, and any value outside 0..3 drops every
     * message.
     */
    public static int log_level = LogLevel.LOG_WARNING;
    /**
     * Set once from Constant.deviceID when the class loads; later writes can replace it, and
     * getFileNameByLevel puts it in every file name.
     */
    private static String fileName = Constant.deviceID;
    /**
     * Trim threshold in bytes, 201 × 1024, checked in checkLogSize.
     */
    private static final long MEMORY_LOG_FILE_MAX_SIZE = 205824L;

    /**
     * The level filter and the per-file loop both rely on LOG_INFO being 0 and each later level
     * being one higher.
     */
    public class LogLevel {
        public static final int LOG_INFO = 0;
        public static final int LOG_WARNING = 1;
        public static final int LOG_ERROR = 2;
        public static final int LOG_FATAL = 3;
    }

    /**
     * Goes through the external-storage check with no exception attached.
     */
    public static void writeLogTOFile(String logContent, int logLevel) {
        writeLogToFile(logContent, logLevel, null);
    }

    /**
     * Does nothing unless external storage reports MEDIA_MOUNTED. A null or empty logContent is
     * written as "". The exception class, message and stack frames are appended after logContent
     * and written with it.
     */
    public static void writeLogToFile(String logContent, int logLevel, Exception e) {
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

        if(sdCardExist){
            if (TextUtils.isEmpty(logContent)) {
                logContent = "";
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(logContent);
            if (e != null && e.getStackTrace() != null) {
                if (e.getClass() != null) {
                    stringBuffer.append('\n' + e.getClass().toString() + ":");
                }
                if (!TextUtils.isEmpty(e.getMessage())) {
                    stringBuffer.append(e.getMessage());
                }
                for (StackTraceElement stack : e.getStackTrace()) {
                    if (stack != null) {
                        stringBuffer.append('\n' + stack.toString());
                    }
                }
            }
            // Passes the current fileName as the new name, so this path never changes which files
            // are written.
            writeLogTOFile(fileName, stringBuffer.toString(), logLevel);
        }
    }

    public static void writeLogTOFile(String newName ,String logContent, int logLevel) {
        // Filter example: with log_level 1 (warning), a message at 0 returns here, while a message
        // at 2 (error) goes on.
        if(!log_flag ||
                log_level < LogLevel.LOG_INFO || log_level > LogLevel.LOG_FATAL || logLevel < log_level){
            return;
        }
        // An empty newName keeps the previous fileName; any other value replaces it for this write
        // and for all later ones.
        if(!newName.isEmpty()){
            fileName = newName;
        }
        // 写入从最低级别到当前级别的每个日志文件
        for(int i = 0; i <= logLevel; i++) {

            // Loop example: logLevel 2 writes the same line to the info, warning and error files,
            // each tagged with the message's level rather than i.
            String formatFileName = getFileNameByLevel(i);
            String formatLogContent = formatLogContent(logLevel, logContent);
            try {
                // A null directory or any IO error lands in the outer catch, is printed, and the
                // loop moves on to the next level.
                File folder = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/log");
                if(!folder.exists()){
                    folder.mkdirs();
                }
                String filePath = Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/log/" + formatFileName + ".txt";

                File logFile = new File(filePath);

                // Creates the folders and an empty file if they are absent.
                checkLogFile(logFile);

                FileWriter fw = null;
                PrintWriter pw = null;
                try {
                    // The file is opened in append mode before checkLogSize may rewrite it through
                    // a separate writer; pw's line then lands after the trimmed content.
                    fw = new FileWriter(filePath,true);
                    pw = new PrintWriter(fw);
                    checkLogSize(formatFileName);
                    pw.println(formatLogContent);
                } catch (Exception e) {

                } finally {
                    if (pw != null) {
                        pw.close(); // 记得关闭资源
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Uploads only the file for the given level under the current fileName. Nothing is sent when
     * getFileFromPath returns null or the server check does not return error_code 0.
     */
    public static void uploadLog(int logLevel) {
        String fileName = getFileNameByLevel(logLevel) + ".txt";
        String path = Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/log/";

        String urlPath = Constant.platformURL + "home_api/upload_sdk_logs";
        HashMap<String, String> params = new HashMap<String, String>();

        XinydDebug.log(TAG, "upload log path: " + path + fileName, LogLevel.LOG_WARNING);

        File logFile = XinydFileUtils.getFileFromPath(path, fileName);
        if(logFile != null){
            try {
                // The permission request runs before the upload; a failed or malformed reply
                // throws and is logged by the catch below.
                if(isAllowedUpload()){
                    params.put("type", "sdk");
                    XinydFileUtils.uploadFile(urlPath, logFile, params, "log_file");
                }
            } catch (Exception e) {
                XinydUtils.logE("upload file failed: " + e.getMessage());
            }
        }

    }

    /**
     * Ensures that the Downloads directory, its log subfolder and the file exist. A failed
     * createNewFile is ignored, and FileWriter later tries to create the file itself.
     */
    private static void checkLogFile(File logFile){
        File storage_file = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        File logPath = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/log");
        if(!storage_file.exists()) {
            storage_file.mkdirs();
        }
        if(!logPath.exists()){
            logPath.mkdirs();
        }
        if(!logFile.exists()){
            try {
                logFile.createNewFile();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Trim example: a 205824-byte file is read whole and decoded as UTF-8, then the first quarter
     * of its characters is dropped, keeping roughly 154368 bytes. Files below the limit, or
     * missing files, are left untouched.
     */
    private static void checkLogSize(String fileName) throws IOException {
        File logFile = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/log/" + fileName + ".txt");

        if(!logFile.exists() || logFile.length() < MEMORY_LOG_FILE_MAX_SIZE){
            return;
        }

        FileInputStream fin = new FileInputStream(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/log/" + fileName + ".txt");
        int length = fin.available();
        byte[] buffer = new byte[length];
        fin.read(buffer);
        String res = EncodingUtils.getString(buffer, "UTF-8");
        fin.close();
        //  截取后3/4内容
        res = res.substring(res.length()/4, res.length());
        PrintWriter pw = null;
        try {
            // PrintWriter(File) truncates the file before writing the kept part, and println adds
            // one line break.
            pw = new PrintWriter(logFile);
            pw.println(res);
        } catch (Exception e) {

        } finally {
            if (pw != null) {
                pw.close(); // 记得关闭资源
            }
        }
    }
    /**
     * Sends the "is_allowed_upload" request to Constant.platformURL with empty params and reads
     * error_code from the JSON reply. A reply that is not JSON or has no error_code throws
     * JSONException to the caller.
     */
    public static boolean isAllowedUpload() throws Exception {
        String return_string = XinydUtils.makeRequest(Constant.platformURL, new HashMap<String, String>(), XinydMid.mid("is_allowed_upload"));
        JSONObject json = new JSONObject(return_string);
        int error_code = json.getInt("error_code");

        XinydDebug.log(TAG, "allowed upload log file: " + (error_code == 0), LogLevel.LOG_WARNING);
        return (error_code == 0);
    }

    /**
     * Example: gameID 7, fileName "abc" and LOG_ERROR give "log_7_abc_error"; an unknown level
     * gives "log_7_abc" with no suffix.
     */
    private static String getFileNameByLevel(int logLevel) {
        String fileNamePre = "log_" + String.valueOf(Constant.gameID) + "_";
        String fileNameSuf = "";
        switch (logLevel) {
            case LogLevel.LOG_INFO:
                fileNameSuf = "_info";
                break;
            case LogLevel.LOG_WARNING:
                fileNameSuf = "_warning";
                break;
            case LogLevel.LOG_ERROR:
                fileNameSuf = "_error";
                break;
            case LogLevel.LOG_FATAL:
                fileNameSuf = "_fatal";
                break;
            default:
                break;
        }
        return fileNamePre + fileName + fileNameSuf;
    }

    /**
     * Example: LOG_WARNING and "start" give "SDK_WARNING - yyyy-MM-dd HH:mm:ss --> start", using
     * the current local time; an unknown level keeps only the time prefix.
     */
    private static String formatLogContent(int logLevel, String logContent) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = format.format(new Date());
        String formatLog = time + " --> " + logContent;
        switch (logLevel) {
            case LogLevel.LOG_INFO:
                formatLog = "SDK_INFO - " + formatLog;
                break;
            case LogLevel.LOG_WARNING:
                formatLog = "SDK_WARNING - " + formatLog;
                break;
            case LogLevel.LOG_ERROR:
                formatLog = "SDK_ERROR - " + formatLog;
                break;
            case LogLevel.LOG_FATAL:
                formatLog = "SDK_FATAL - " + formatLog;
                break;
            default:
                break;
        }

        return formatLog;
    }

    public static void setLog_flag(boolean logFlag) {
        log_flag = logFlag;
    }

    /**
     * No range check here; a level outside 0..3 makes writeLogTOFile drop every message.
     */
    public static void setLog_level(int logLevel) {
        log_level = logLevel;
    }

}
