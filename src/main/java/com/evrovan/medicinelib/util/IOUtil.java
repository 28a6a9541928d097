/*
 * Static helpers that read a whole file, a URL connection, an input stream or a Uri path into a
 * byte array, and write a byte array to a file. Every read goes through one of the two private
 * readData overloads, which read into a buffer and always close the stream when they finish. The
 * public wrappers catch IOException, print it and return null, so callers get either the bytes or
 * null. WriteData sends the data in 4K chunks through an 8K buffered stream.
 */
package com.evrovan.medicinelib.util;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;

public class IOUtil {
    /**
     * Starting capacity, in bytes, of the buffer used by the unbounded readData.
     */
    private static final int SIZE            =  16384; //16K
    /**
     * Number of bytes added each time the unbounded readData fills its buffer.
     */
    private static final int AUGMENTSIZE  =  16384; //16K

    /**
     * Returns a copy of org that is AUGMENTSIZE bytes longer, with the existing bytes kept at the
     * front.
     */
    private static byte[] augMent(byte[] org){
        return Arrays.copyOf(org, org.length + AUGMENTSIZE);
    }

    /**
     * Returns null if the file does not exist or reading fails; a length of zero or less reads the
     * whole file, otherwise exactly length bytes are allocated.
     */
    public static byte[] readFromFile(File imageFile,long length){
        byte[] result = null;
        try {
            if(imageFile.exists()){
                if(length <=0 ){
                    result = IOUtil.readData(new FileInputStream(imageFile));
                }else{
                    result = IOUtil.readData(new FileInputStream(imageFile),length);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the whole file, or returns null if it is missing or unreadable.
     */
    public static byte[] readFromFile(File imageFile) {
        byte[] result = null;
        try {
            if(imageFile.exists()){
                result = IOUtil.readData(new FileInputStream(imageFile));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the connection's input stream to its end; a null connection or any IOException gives
     * null.
     */
    public static byte[] readFromConn(URLConnection connection){
        byte[] bytes = null;
        try {
            if(connection != null){
                InputStream ins = connection.getInputStream();
                bytes = IOUtil.readData(ins);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Reads fin to its end and closes it; a null stream or any IOException gives null.
     */
    public static byte[] readFromInputStream(InputStream fin){
        byte[] bytes = null;
        try {
            if(fin != null){
                bytes = readData(fin);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }
    /**
     * Fills a buffer of exactly size bytes, stopping at end of stream or when full. If the stream
     * ends early, the tail stays zero: with size 10 and a 4-byte stream, a 10-byte array with 6
     * trailing zeros is returned.
     */
    private static byte[] readData(InputStream fin,long size) throws IOException{
        byte[] out = null;
        if(size <= 0 ){
            return null;
        }
        try{
            out = new byte[(int)size];
            int offset = 0;
            int readed = 0;
            while(true){
                readed = fin.read(out,offset,(int)size-offset);
                if(readed == -1){
                    break;
                }
                offset = offset + readed;
                if(offset >=size){
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(fin != null){
                fin.close();
            }
        }
        return out;
    }
    /**
     * Reads to end of stream, growing the buffer by 16K whenever it is full. For 20000 bytes:
     * 16384 fill the first buffer, it grows to 32768, 3616 more arrive, read returns -1 and the
     * result is trimmed to 20000. An empty stream yields a zero-length array.
     */
    private static byte[] readData(InputStream fin) throws IOException{
        byte[] out = null;
        try{
            out = new byte[SIZE];
            int offset = 0;
            int readed = 0;
            int max = out.length;
            while(true){
                readed = fin.read(out,offset,max-offset);
                if(readed == -1){
                    break;
                }
                offset = offset + readed;
                if(offset >=out.length){
                    out = augMent(out);
                    max = out.length;
                }
            }
            // Trims the unused tail so the result length equals the bytes actually read.
            out = Arrays.copyOfRange(out, 0, offset);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(fin != null){
                fin.close();
            }
        }
        return out;
    }


    /**
     * Null data or a null file does nothing. Otherwise the file is overwritten, and null is
     * returned on every path.
     */
    public static byte[] WriteData(byte[] data ,File file){
        BufferedOutputStream out = null;
        if(data == null || file == null) {
            return null;
        }
        try {
            out = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
            int len = 4 * 1024;
            int byteCount = data.length;
            int offset = 0;
            // Writes full 4K chunks while more than 4K remain; the last write sends the remainder,
            // which may be zero bytes for empty data.
            while ((offset + len) < byteCount) {
                out.write(data, offset, len);
                offset += len;
                out.flush();
            }
            out.write(data, offset, byteCount - offset);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * @param uri
     *
     * read file from the uri
     *
     * @return file data
     */
    public static byte[] readFromUri(Uri uri) {
        byte[] mImgData = null;
        // Uses only the Uri's path component as a local file path.
        File file = new File(uri.getPath());
        try {
            mImgData = readFromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mImgData;
    }
}
