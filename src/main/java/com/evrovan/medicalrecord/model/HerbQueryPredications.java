/*
 * Collects the herb sift the user picks as three lists of natures, tastes and effect tags, which
 * Gson writes under the keys nature, taste and tag. The add methods keep each list free of
 * duplicates, remove and refresh take choices out, and getSiftQueryStr joins what is left for
 * display.
 */
package com.evrovan.medicalrecord.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The herb sift: natures (性), tastes (味) and effects (功效) a herb must have. Its JSON is the
 * zyb_search_herb query.
 */
public class HerbQueryPredications {
    @Expose
    @SerializedName("nature")
    private ArrayList<String> natures = new ArrayList<String>();
    @Expose
    @SerializedName("taste")
    private ArrayList<String> tastes = new ArrayList<String>();
    @Expose
    @SerializedName("tag")
    private ArrayList<String> tags = new ArrayList<String>();

    /**
     * Adding a value already present does nothing, so choosing the same value twice cannot list it
     * twice in the query; the taste and tag adders keep the same rule.
     */
    public void addNature(String nature) {
        if (!natures.contains(nature)) {
            natures.add(nature);
        }
    }

    public void removeNature(String nature) {
        natures.remove(nature);
    }

    public void addTaste(String taste) {
        if (!tastes.contains(taste)) {
            tastes.add(taste);
        }
    }

    public void removeTaste(String taste) {
        tastes.remove(taste);
    }

    public void addTag(String tag) {
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
    }

    public void removeTag(String tag) {
        tags.remove(tag);
    }

    /**
     * Empties all three lists at once, so the next query and the display string are empty.
     */
    public void refresh() {
        natures.clear();
        tastes.clear();
        tags.clear();
    }

    /**
     * The chosen values for display, e.g. "寒 辛 解表"; "" when nothing is chosen.
     */
    public String getSiftQueryStr() {
        StringBuilder sb = new StringBuilder();
        // Values come out in the order natures, tastes, then tags. A space goes before every value
        // except the first, so a sift of only the taste 辛 gives "辛" with no leading space.
        for (ArrayList<String> list : new ArrayList[]{natures, tastes, tags}) {
            for (String s : list) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }
}
