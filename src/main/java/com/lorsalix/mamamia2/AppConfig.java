/*
 * Holds app-wide constants and static helpers: board type codes and IDs, theme choice, the
 * external-storage folder layout, byte-size text, and device UUID persistence. The folder
 * constants are built from the external storage root once, at class load, and feed ensureDirectory
 * and the UUID files. The device UUID is kept in three places: a fixed-name file in the storage
 * root, the same name under appDir, and the Settings key Device.UUID. loadDeviceUuid reads those
 * places in that order, and saveDeviceUuid writes all three.
 */
package com.lorsalix.mamamia2;

import android.os.Environment;

import com.lorsalix.mamamia2.util.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.UUID;

/*
    此处为一些全局静态命令，包括服务端，本地资源的ID、路径
 */
public class AppConfig
{
    /**
     * Starts at 0; AppMain.initialize overwrites it from settings or from the manifest meta-data
     * DISTRIBUTE_CHANNEL.
     */
    public static int           distributeChannel = 0;      // 市场分发渠道

    /*********************************************************
     * Forum config
     ********************************************************/

    public enum BoardType{
        INVALID, HEADLINE, NEWS, WIKI, FORUM, ASKS, CLINIC;
        /**
         * Only four numeric codes map to a type; every other code yields INVALID, so fromCode
         * never returns HEADLINE or CLINIC.
         */
        public static BoardType fromCode(int boardCode) {
            switch (boardCode){
                case 65537:
                    return NEWS;
                case 131073:
                    return WIKI;
                case 262145:
                    return FORUM;
                case 524289:
                    return ASKS;
                default:
                    break;
            }
            return INVALID;
        }
        /**
         * Returns a fixed 24-character ID per board; INVALID and HEADLINE have no case and return
         * null, so callers must check for null.
         */
        public String getId(){
            switch (this) {
                case NEWS:
                    return "000000000000000000000002";
                case WIKI:
                    return "000000000000000000000003";
                case FORUM:
                    return "000000000000000000000004";
                case ASKS:
                    return "000000000000000000000005";
                case CLINIC:
                    return "000000000000000000000006";
                default:
                    break;
            }
            return null;
        }
    }

    /*********************************************************
     * UI Task
     ********************************************************/
    public static abstract class UiTask {
        public abstract void run();
    }

    /*********************************************************
     * Theme Config
     ********************************************************/
    public static int themeForMode(int mode) {
        // Mode 1 selects the night theme; every other value, including 0 and negatives, gets the
        // light theme.
        return mode == 1 ? R.style.AppTheme_Night : R.style.AppTheme_Light;
    }


    /*********************************************************
     * HTML cache config
     ********************************************************/
    public static final String  externalRoot    = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    /**
     * Each folder path ends with a slash, which ensureDirectory needs to create the folder itself
     * rather than its parent.
     */
    public static final String  appDir          = AppConfig.externalRoot + "Mamamia2/";                         //应用程序根目录
    public static final String  picDir          = AppConfig.externalRoot + "Mamamia2/Picture/";                 //图片目录
    public static final String  cacheDir        = AppConfig.externalRoot + "Mamamia2/Cache/";                   //缓存目录
    public static final String  dataDir         = AppConfig.appDir;


    /*********************************************************
     * Service config
     ********************************************************/
    public static final int[] handledCodes                = {           1000,  4039, 4040, 4041, 4042,               4044,       4049, 4050,       4052                              };


    /*********************************************************
     * util function
     ********************************************************/
    public static boolean endsWithSlash(String path){
        if (path == null || path.isEmpty()){
            return false;
        }
        if (path.charAt(path.length()-1) == '/'){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns everything up to and including the last slash, e.g. "a/b/c.txt" gives "a/b/"; a path
     * with no slash, or an empty one, gives "", and null stays null.
     */
    public static String parentPath(String path){
        if (path == null){
            return null;
        }
        if (path.isEmpty() == false){
            for(int i = path.length()-1; i >= 0; i--){
                if (path.charAt(i) == '/') {
                    return path.substring(0, i+1);
                }
            }
            return "";
        }else{
            return "";
        }
    }

    /**
     * A path ending in a slash is created as a folder; any other path is taken as a file, and only
     * its parent is created, e.g. "/x/y/f" creates "/x/y/". Returns true only when mkdirs ran and
     * succeeded, so a folder that already exists also gives false.
     */
    public static boolean ensureDirectory(String dir){
        if (endsWithSlash(dir)){
            File file = new File(dir);
            if(!file.exists()){
                return file.mkdirs();
            }
        }else{
            String parentPath = parentPath(dir);
            if (parentPath != null && parentPath.isEmpty() == false){
                File file = new File(parentPath);
                if(!file.exists()){
                    return file.mkdirs();
                }
            }
        }
        return false;
    }

    private static final String[] ZERO_PADDINGS = { "", "0", "00", "000", "0000", "00000", "000000", "0000000", "00000000" };
    public static String formatSize(long bytes, boolean withUnitStr){
        return formatSize(bytes, withUnitStr, true);
    }
    /**
     * Scales bytes by powers of 1024 and formats with 0 decimals up to the KB range, 1 for MB and
     * 2 for GB. Trace for 2097152 bytes: the pattern is "#.0", 2.0 formats as "2.0", the tail trim
     * cuts it to "2", and the unit makes "2MB".
     */
    public static String formatSize(long bytes, boolean withUnitStr, boolean removeTailZeros) {
        String size;
        String DF = "#";
        int decimal = 0;
        // These decimal limits use <= while the scaling and unit branches use <, so exactly 1024
        // bytes gets pattern "#", formats 1024/1024 as "1" and takes the KB unit.
        if ( bytes <= 1024 )            decimal = 0;
        else if ( bytes <= 1024*1024 )  decimal = 0;
        else if ( bytes <= 1024*1024*1024 )  decimal = 1;
        else                            decimal = 2;
        if(decimal > 0){
            DF = DF+".";
            if(decimal >= ZERO_PADDINGS.length)
                for(int i=0; i<decimal; i++)    DF+="0";
            else
                DF+=ZERO_PADDINGS[decimal];
        }
        // With the pattern "#" the value is rounded to a whole number, e.g. 1536 bytes is 1.5 KB
        // and formats as "2".
        DecimalFormat df = new DecimalFormat(DF);

        if ( bytes < 1024 ) {
            size = df.format((double) bytes);
        } else if ( bytes < 1024 * 1024 ) {
            size = df.format((double) bytes / 1024);
        } else if (bytes < 1024 * 1024 * 1024 ) {
            size = df.format((double) bytes / 1024 / 1024);
        } else {
            size = df.format((double) bytes / 1024 / 1024 / 1024);
        }

        if(removeTailZeros && size.compareTo("0")!=0){
            int lastZero = -1;
            int i;
            // Scans from the end: each '0' records its index, a '.' stops with i on the dot so the
            // whole fraction is dropped, and any other digit stops with i set to the first
            // trailing zero, or -1 if there is none. For "1.20" the scan stops at '2' with i = 3,
            // giving "1.2".
            for(i=size.length()-1; i>=0; i--){
                char c = size.charAt(i);
                if(c=='0')
                    lastZero = i;
                else if(c=='.'){
                    break;
                }else{
                    i = lastZero;
                    break;
                }
            }
            if(i < 0)
                i = lastZero;
            // Only trailing zeros of a fractional part are removed
            if(i!=-1 && size.indexOf('.') != -1)
                size = size.substring(0,i);
        }

        // Values under 1024 get the suffix "Byte", while sizeUnit returns "B" for the same range.
        if(withUnitStr){
            if ( bytes < 1024 ){
                size += "Byte";
            }
            else if ( bytes < 1024*1024 ){
                size += "KB";
            }
            else if ( bytes < 1024*1024*1024 ){
                size += "MB";
            }
            else
                size += "GB";
        }

        return size;
    }
    /**
     * Uses the same < 1024 limits as the formatSize scaling; zero and negative values fall into
     * "B".
     */
    public static String sizeUnit(long bytes){
        String unit;
        if(bytes == 0)
            unit = "B";
        else if(bytes < 1024)
            unit = "B";
        else if(bytes < 1024*1024)
            unit = "KB";
        else if(bytes < 1024*1024*1024 )
            unit = "MB";
        else
            unit = "GB";
        return unit;
    }

    /**
     * Returns null when all three stored copies are missing or can't be parsed, and AppMain treats
     * that as a new device.
     */
    public static UUID loadDeviceUuid()
    {
        UUID deviceId = null;
        deviceId = AppConfig.readUuidFile(AppConfig.externalRoot + "4fntnYc0yZJeqSF4M6i8");
        if (deviceId == null){
            deviceId = AppConfig.readUuidFile(AppConfig.appDir + "4fntnYc0yZJeqSF4M6i8");
            if (deviceId == null) {
                String uuidStr = Settings.getInstance().getString("Device.UUID", "");
                if (uuidStr != null && uuidStr.isEmpty() == false) {
                    deviceId = null;
                    try {
                        deviceId = UUID.fromString(uuidStr);
                    } catch (Exception e) {
                        deviceId = null;
                    }
                }
            }
        }
        return deviceId;
    }
    /**
     * Reads the whole file as UTF-8 text, using available() as its length, and parses it as a UUID
     * only if one read fills the buffer. Any failure, such as a missing file or bad text, is
     * swallowed and gives null.
     */
    public static UUID readUuidFile(String filePath)
    {
        File file       = new File(filePath);
        FileInputStream fis     = null;
        int length              = 0;
        byte[] data             = null;
        UUID uuid               = null;

        try
        {
            fis = new FileInputStream(file);
            length = fis.available();
            data   = new byte[length];

            if (fis.read(data) == length) {
                uuid = UUID.fromString(new String(data, "UTF-8"));
            }
        }
        catch(Exception e) {

        }
        finally
        {
            if (fis != null) {
                try{
                    fis.close();
                }catch (Exception e) {

                }
            }
        }
        return uuid;
    }
    /**
     * Writes the UUID to all three places loadDeviceUuid reads, so any one surviving copy restores
     * the same ID; deviceId must not be null, since toString is called on it.
     */
    public static void saveDeviceUuid(UUID deviceId)
    {
        AppConfig.writeUuidFile(deviceId, AppConfig.externalRoot + "4fntnYc0yZJeqSF4M6i8");
        AppConfig.writeUuidFile(deviceId, AppConfig.appDir + "4fntnYc0yZJeqSF4M6i8");
        Settings.getInstance().putString("Device.UUID", deviceId.toString());
    }
    /**
     * Overwrites the file with the UUID's text in UTF-8 and ignores write errors; the finally
     * block closes the stream when the write fails before the explicit close.
     */
    public static void writeUuidFile(UUID deviceId, String filePath)
    {
        File file       = new File(filePath);
        FileOutputStream fos    = null;
        byte[] data             = null;

        try
        {
            fos = new FileOutputStream(file);
            data   = deviceId.toString().getBytes("UTF-8");
            fos.write(data);
            fos.close();
        }
        catch(Exception e) {

        }
        finally
        {
            if (fos != null) {
                try{
                    fos.close();
                }catch (Exception e) {

                }
            }
        }
    }
}
