/*
 * Helpers that write WAV header fields to a stream: characters as UTF-8 bytes, ints as 4 bytes and
 * shorts as 2 bytes in the caller's byte order, and single bytes or byte arrays as they are. A
 * null stream or null data makes a call write nothing. An IOException is printed and swallowed, so
 * the caller is not told of a failed write.
 */
package com.evrovan.medicalrecord.voice;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class WavUtil {
    /**
     * ASCII chunk tags such as "RIFF" encode to one byte per character, so four chars give four
     * bytes.
     */
    public static void addWavHeadChars(OutputStream stream,char[] data){
        if(stream != null && data!= null){
            Charset charset = Charset.forName("UTF-8");

            CharBuffer charBuffer=CharBuffer.wrap(data);//要转换的字符串

            ByteBuffer byteBuffer = charset.encode(charBuffer);
            byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes,0,byteBuffer.remaining());


            try {
                stream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void addWavHeadInt(OutputStream stream,int data,ByteOrder endian){
        if(stream != null) {
            // For example, 16 in little-endian order writes 10 00 00 00.
            ByteBuffer bb = ByteBuffer.allocate(4).order(endian).putInt(data);
            byte[] bytes = bb.array();
            try {
                stream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void addWavHeadShort(OutputStream stream,short data,ByteOrder endian){
        if(stream != null) {
            // For example, 1 in little-endian order writes 01 00.
            ByteBuffer bb = ByteBuffer.allocate(2).order(endian).putShort(data);
            byte[] bytes = bb.array();
            try {
                stream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void addWavHeadByte(OutputStream stream,byte data){
        if(stream != null) {
            try {
                // OutputStream.write(int) keeps the low 8 bits, so negative bytes are written
                // unchanged.
                stream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void addWavHeadBytes(OutputStream stream,byte[] data){
        if(stream != null && data != null) {
            try {
                stream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
