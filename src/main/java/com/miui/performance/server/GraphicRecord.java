/*
 * Serializable per-package snapshot of frame statistics: frame counts by cause, percentile
 * buckets, and an optional beforeReset record for counts taken before a reset. Two records are
 * equal when they share the same non-null package name, whatever their counts.
 */
package com.miui.performance.server;

import java.io.Serializable;
import java.util.ArrayList;

public class GraphicRecord implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized records readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -2517309789125284658L;
    
    public String packageName;
    
    public long statsSince;

    public int jankyFrames;
    public int totalFrames;
    public int missedVsync;
    public int highInputLatency;
    public int slowUIThread;
    public int slowBitmapUploads;
    public int slowDraw;

    public ArrayList<Integer> getPercentileBuckets() {
        return percentileBuckets;
    }

    public void setPercentileBuckets(ArrayList<Integer> percentileBuckets) {
        this.percentileBuckets = percentileBuckets;
    }

    /**
     * Package-private, so same-package code can set it directly besides the accessors; it may be
     * null until set.
     */
    ArrayList<Integer> percentileBuckets;

    /** The day's counts from before the stats were last reset, or null when they were not reset. */
    public GraphicRecord beforeReset;

    public GraphicRecord(String packageName) {
        this.packageName = packageName;
    }
    
    @Override
    public String toString() {
        return "GraphicRecord [packageName=" + packageName + ", statsSince=" + statsSince
                + ", jankyFrames=" + jankyFrames + ", totalFrames=" + totalFrames
                + ", missedVsync=" + missedVsync + ", highInputLatency=" + highInputLatency
                + ", slowUIThread=" + slowUIThread + ", slowBitmapUploads=" + slowBitmapUploads
                + ", slowDraw=" + slowDraw + ", percentileBuckets=" + percentileBuckets + "]";
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof GraphicRecord){
            GraphicRecord gr = (GraphicRecord) o;
            // Only the other record's name is checked for null, so a record whose packageName is
            // null never compares equal, even to itself.
            if(gr.packageName != null && gr.packageName.equals(this.packageName)){
                return true;
            }
        }
        return false;
    }
    
}
