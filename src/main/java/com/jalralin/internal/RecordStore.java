/*
 * Keeps a list of StatRecord entries, one per group and name pair, and creates an entry the first
 * time a pair is recorded. Each record call is then forwarded to that entry. Cloning builds a new
 * list and calls clone on every entry, so entries added to the copy's list do not appear in the
 * original's.
 */
package com.jalralin.internal;

import java.io.Serializable;
import java.util.ArrayList;

class RecordStore implements Serializable, Cloneable {
	private static final long serialVersionUID = 6405495712876743661L;
	private ArrayList<StatRecord> records = new ArrayList<StatRecord>();

    public RecordStore() {}

    @Override
    protected Object clone() throws CloneNotSupportedException {
        RecordStore r = (RecordStore) super.clone();
        // super.clone copies the field by reference, so without a fresh list both stores would
        // share one list of records.
        r.records = new ArrayList<StatRecord>(records.size());
        for(StatRecord rec : records) {
            r.records.add((StatRecord) rec.clone());
        }
        return r;
    }

    StatRecord[] getRecords()
    {
        // Returns a new array, so callers can change the array without touching the stored list.
        return (StatRecord[])records.toArray(new StatRecord[records.size()]);
    }

    public void record(String group, String name, long timestamp, long seq, Bucket bck, long val, long mck, Metric metric, Reason reason, Outcome outcome, Label2 value) {
        findOrCreateRecord(group, name).record(timestamp, seq, bck, val, mck, metric, reason, outcome, value);
    }
    
    private StatRecord findOrCreateRecord(String group, String name)
    {
        // Linear search on both keys. Because a match is returned before anything is added, this
        // path never stores two entries with the same group and name.
        int i = 0;
        for (; i < records.size(); i++) 
        {
            StatRecord r = records.get(i);
            if(r.group.equals(group) && r.name.equals(name))
                return r;
        }

        StatRecord statRecord = new StatRecord();

        statRecord.group = group;
        statRecord.name = name;

        records.add(statRecord);
        return statRecord;
    }
}
