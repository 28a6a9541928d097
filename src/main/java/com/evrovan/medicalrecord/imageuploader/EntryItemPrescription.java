/*
 * Gson model of a record's prescription: the herb list and image urls are serialized under the
 * keys text and imgs.
 */
package com.evrovan.medicalrecord.imageuploader;

import com.evrovan.medicalrecord.model.InputHerb;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A record's prescription as stored: {"text":[herbs],"imgs":[urls]}.
 */
public class EntryItemPrescription {

    @Expose
    @SerializedName("text")
    private ArrayList<InputHerb> herbs;
    @Expose
    @SerializedName("imgs")
    private ArrayList<String> imgs;

    public EntryItemPrescription(ArrayList<InputHerb> herbs, ArrayList<String> imgs) {
        this.herbs = herbs;
        this.imgs = imgs;
    }

    public ArrayList<String> getImgUrls() {
        return imgs;
    }
}
