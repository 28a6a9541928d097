/*
 * Reports a favourite state change: whether the item is now a favourite, and the CollectItem it
 * applies to.
 */
package com.evrovan.medicalrecord.message;

import com.evrovan.medicalrecord.model.CollectItem;

public class FavEvent {
    private CollectItem collectItem;
    private boolean isFav;

    /**
     * The flag comes before the item here.
     */
    public FavEvent(boolean isFav, CollectItem collectItem) {
        this.collectItem = collectItem;
        this.isFav = isFav;
    }

    public boolean isFav() {
        return isFav;
    }

    public CollectItem getCollectItem() {
        return collectItem;
    }
}
