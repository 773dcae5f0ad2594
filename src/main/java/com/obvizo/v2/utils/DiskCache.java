package com.obvizo.v2.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps objects by Java serialization, one file a key in its folder. Saving null stores null.
 */
public class DiskCache {

    private final File mFolder;

    public DiskCache(String folder){
        mFolder = new File(folder);
    }

    public void saveObject(Object object, String key){
        mFolder.mkdirs();
        try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mFolder, key)))){
            out.writeObject(object);
        }catch (Exception e){
            GBLog.e(TAG, "Error while saving " + key, e);
        }
    }

    /**
     * The object saved under key, or null when there is none or it can't be read.
     */
    public Object getObject(String key){
        File file = new File(mFolder, key);
        if(!file.exists()){
            return null;
        }
        try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))){
            return in.readObject();
        }catch (Exception e){
            GBLog.e(TAG, "Error while reading " + key, e);
            return null;
        }
    }

    private static final String TAG = DiskCache.class.getSimpleName();
}
