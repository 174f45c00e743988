/*
 * Base for records that carry a record type and a timestamp; the parsing constructor takes both
 * from a comma-separated line.
 */
package com.melriro.mobile.android.tripdetection;

import com.norsatia.android.provider.Recordable;

abstract class BaseRecord implements Recordable {
    protected int mRecordType;
    protected long mTimestamp;

    public BaseRecord() {
    }

    protected BaseRecord(String line) {
        String[] items = line.split(",");
        // At least three fields are needed: "3,1000" leaves both at 0, while "3,1000,x" gives type
        // 3 and timestamp 1000. A non-numeric field throws NumberFormatException.
        if (items != null && items.length > 2) {
            mRecordType = Integer.parseInt(items[0]);
            mTimestamp = Long.parseLong(items[1]);
        }
    }

    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }
}
