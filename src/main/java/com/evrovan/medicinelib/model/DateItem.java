/*
 * Holds one year with a selection flag that callers can toggle; the year is fixed at construction
 * and the flag starts false unless one is given.
 */
package com.evrovan.medicinelib.model;

public class DateItem {

    private boolean selected;

    private int year;

    public DateItem(int year){
        this(year,false);
    }

    public DateItem(int year,boolean selected){
        this.year=year;
        this.selected=selected;
    }

    public int getYear(){
        return this.year;
    }

    public void setSelected(boolean select){
        this.selected=select;
    }

    public boolean isSelected(){
        return this.selected;
    }
}
