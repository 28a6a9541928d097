package com.evrovan.medicalrecord.model;

/**
 * A prescription or patent medicine row: id, name and function. The empty item stands for the
 * list's header; recommended items show the function on one line.
 */
public class ToolPrescItem {
    private String id;
    private String title;
    private String function;
    private boolean recomm;

    public ToolPrescItem() {
    }

    public ToolPrescItem(String id, String title, String function) {
        this(id, title, function, false);
    }

    public ToolPrescItem(String id, String title, String function, boolean recomm) {
        this.id = id;
        this.title = title;
        this.function = function;
        this.recomm = recomm;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFunction() {
        return function;
    }

    public boolean isRecomm() {
        return recomm;
    }
}
