/*
 * Plain data holder for one event with ten fields, filled through setters; only ts and det have
 * getters, so the other fields cannot be read through this class's methods.
 */
package com.miui.performance.network;

public class Event {
    private String ts;
    private String ty;
    /**
     * pid is a primitive, so it is 0 until set, while the String fields start as null.
     */
    private int pid;
    private String prn;
    private String pkn;
    private String sum;
    private String det;
    private String dgt;
    private String log;
    private String kw;

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public void setTy(String ty) {
        this.ty = ty;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setPrn(String prn) {
        this.prn = prn;
    }

    public void setPkn(String pkn) {
        this.pkn = pkn;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public String getDet() {
        return det;
    }

    public void setDet(String det) {
        this.det = det;
    }

    public void setDgt(String dgt) {
        this.dgt = dgt;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setKw(String kw) {
        this.kw = kw;
    }
    
}
