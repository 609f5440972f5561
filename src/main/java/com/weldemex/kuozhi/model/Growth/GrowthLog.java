/*
 * One page of growth records with start and limit, and a total kept as a String.
 */
package com.weldemex.kuozhi.model.Growth;

import java.util.ArrayList;

public class GrowthLog {

    public int limit;
    public int start;
    public String total;
    public ArrayList<GrowthRecordInfo> growthlogs;
}
