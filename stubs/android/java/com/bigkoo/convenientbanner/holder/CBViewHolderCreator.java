package com.bigkoo.convenientbanner.holder;

/**
 * Stand-in for the banner library (not served): makes a holder for each page.
 */
public interface CBViewHolderCreator<VH extends Holder> {
    VH createHolder();
}
