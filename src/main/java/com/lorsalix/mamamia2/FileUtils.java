/*
 * Static file helpers that take string paths and report success as a boolean instead of throwing.
 * Every helper except copyFile treats a null or empty path as a failure and returns false.
 * clearDirectory empties a folder by calling deleteRecursively for each subfolder.
 */
package com.lorsalix.mamamia2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils
{
    public static boolean exists(String path)
    {
        if(path != null && path.isEmpty() == false)
        {
            File dir = new File(path);
            if(dir.exists())
                return true;
        }
        return false;
    }
    /**
     * Returns false both when the folder already exists and when creating it fails.
     */
    public static boolean mkdirs(String path)
    {
        if(path != null && path.isEmpty() == false)
        {
            File dir = new File(path);
            if(!dir.exists())
                return dir.mkdirs();
        }
        return false;
    }

    /**
     * Works only on folders: File.listFiles returns null for a plain file or an unreadable folder,
     * and then nothing is deleted and false is returned. Returns true once the listing succeeded,
     * even if some deletes failed.
     */
    public static boolean deleteRecursively(String path)
    {
        boolean deleted = false;
        if (path != null && !path.isEmpty()){
            File localFile = new File(path);
            if (localFile.exists()){
                File[] files = localFile.listFiles();
                if(files != null){
                    for(File f : files){
                        if(f.isDirectory()){
                            deleteRecursively(f.getAbsolutePath());
                        }else{
                            f.delete();
                        }
                    }
                    localFile.delete();
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    /**
     * Works like deleteRecursively but keeps the folder itself; true means the listing succeeded,
     * not that every delete did.
     */
    public static boolean clearDirectory(String path){
        boolean deleted = false;
        if (path != null && !path.isEmpty()){
            File localFile = new File(path);
            if (localFile.exists()){
                File[] files = localFile.listFiles();
                if(files != null){
                    for(File f : files){
                        if(f.isDirectory()){
                            deleteRecursively(f.getAbsolutePath());
                        }else{
                            f.delete();
                        }
                    }
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    public static boolean copyFile(String srcPath, String destPath)
    {
        boolean success         = false;
        RandomAccessFile rf     = null;
        FileInputStream fis     = null;
        BufferedInputStream bis = null;
        try
        {
            // The destination is opened and truncated to zero before the source is opened, so a
            // missing source still leaves an empty destination file and returns false.
            rf = new RandomAccessFile(destPath, "rw");
            rf.setLength(0);
            fis = new FileInputStream(new File(srcPath));
            bis = new BufferedInputStream(fis);
            // 2 MiB copy buffer.
            byte[] buffer  = new byte[1024*2048];
            int len;
            while((len = bis.read(buffer)) != -1)
                rf.write(buffer, 0, len);
            rf.close();
            // Each stream is set to null after a successful close, so the finally block closes
            // only what an exception left open.
            rf = null;
            bis.close();
            bis = null;
            fis.close();
            fis = null;
            success = true;
        }
        catch(FileNotFoundException e) {
        }
        catch(IOException e) {
        }
        finally
        {
            if(rf != null)
            {
                try {
                    rf.close();
                }
                catch (Exception e) {
                }
            }
            if(bis != null)
            {
                try {
                    bis.close();
                }
                catch (Exception e) {
                }
            }
            if(fis != null)
            {
                try {
                    fis.close();
                }
                catch (Exception e) {
                }
            }
        }
        return success;
    }

    /**
     * Returns true whenever the file existed, whether or not delete succeeded.
     */
    public static boolean deleteFile(String destPath){
        File file;
        boolean deleted = false;
        if(destPath != null && destPath.isEmpty() == false)
        {
            file = new File(destPath);
            if(file.exists()){
                file.delete();
                deleted = true;
            }
        }
        return deleted;
    }
}
