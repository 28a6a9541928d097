/*
 * Models one herb in a prescription entry as a Gson-mapped object whose exposed fields use the
 * JSON keys given by @SerializedName. The weight is kept twice: in herbWeight and in the nested
 * Predication's num. The constructors that take a weight, and setHerbWeight, copy it into both
 * through setNum. Predication also holds the unit, which reads back as 克 whenever it is empty, so
 * callers always get a unit string.
 */
package com.evrovan.medicalrecord.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InputHerb {

    public InputHerb(String herbId, String herbName, String hint, String herbWarning, float herbWeight) {
        this.herbId = herbId;
        this.herbName = herbName;
        this.herbWeight = herbWeight;
        this.hint = hint;
        this.warning = herbWarning;
        // predication is already non-null here, because field initializers run before the
        // constructor body whatever their declaration order.
        setNum(herbWeight);
    }

    public InputHerb(String herbId, String herbName, float herbWeight) {
        this.herbId = herbId;
        this.herbWeight = herbWeight;
        this.herbName = herbName;
        setNum(herbWeight);
    }

    /**
     * Without a weight, herbWeight and the Predication num both stay 0 and the unit stays 克.
     */
    public InputHerb(String herbId, String herbName) {
        this.herbId = herbId;
        this.herbName = herbName;
    }

    /**
     * herbId stays null here, and getHerbId returns it unchanged, unlike the name, hint and
     * warning getters.
     */
    public InputHerb(String herbName, float herbWeight) {
        this.herbWeight = herbWeight;
        this.herbName = herbName;
        setNum(herbWeight);
    }

    @Expose
    @SerializedName("weight")
    private float herbWeight;
    @Expose
    @SerializedName("title")
    private String herbName;
    @Expose
    @SerializedName("id")
    private String herbId;
    @Expose
    @SerializedName("hint")
    private String hint;
    @Expose
    @SerializedName("warning")
    private String warning;
    @Expose
    @SerializedName("predication")
    private Predication predication = new Predication();

    public void setHerbWeight(float herbWeight) {
        this.herbWeight = herbWeight;
        setNum(herbWeight);
    }

    public float getHerbWeight() {
        return herbWeight;
    }

    public String getHerbName() {
        return herbName == null ? "" : herbName;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getWarning() {
        return warning == null ? "" : warning;
    }

    public String getHerbId() {
        return herbId;
    }

    public String getHint() {
        return hint == null ? "" : hint;
    }

    /**
     * Changes only the Predication num and leaves herbWeight as it is, so after this call the two
     * can differ.
     */
    public void setNum(float num) {
        predication.setNum(num);
    }

    public float getNum() {
        return predication.getNum();
    }

    /**
     * A null unit is ignored and the current one is kept. An empty string reaches
     * Predication.setUnit and becomes 克.
     */
    public void setUnit(String unit) {
        if (unit != null) {
            predication.setUnit(unit);
        }
    }

    public String getUnit() {
        return predication.getUnit();
    }

    public static class Predication{
        public Predication(){
            num = 0;
            unit = "克";
        }

        public Predication(float num, String unit){
            this.num = num;
            this.unit = unit;
        }

        @Expose
        @SerializedName("num")
        private float num = 0;
        @Expose
        @SerializedName("unit")
        private String unit = "克";

        public void setNum(float num) {
            this.num = num;
        }

        public float getNum() {
            return num;
        }

        public void setUnit(String unit) {
            if (TextUtils.isEmpty(unit)) {
                unit = "克";
            }
            this.unit = unit;
        }

        /**
         * Even a null or empty unit stored through the two-argument constructor reads back as 克.
         */
        public String getUnit() {
            return TextUtils.isEmpty(unit) ? "克" : unit;
        }
    }
}
