package com.talbelix.preview;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry and exit times, in epoch seconds, of a trading-history record. A deal carries its own
 * "time", whether it opened ("entry" 0) or closed ("entry" 1) its position, and the position's
 * "positionId"; the other side is the matching deal among the loaded records. An order carries
 * "timeSetup" and "timeDone". A time that cannot be found is 0.
 */
final class TradeHistoryTimes {
    private TradeHistoryTimes() {}

    static long[] of(JSONObject item, JSONArray records, String kind) {
        if (kind.equals("orders")) return new long[]{item.optLong("timeSetup"), item.optLong("timeDone")};
        long time = item.optLong("time");
        String position = item.optString("positionId");
        boolean closing = item.optInt("entry") == 1;
        long other = 0;
        for (int index = 0; index < records.length() && !position.isEmpty(); index++) {
            JSONObject record = records.optJSONObject(index);
            if (record != null && record != item && position.equals(record.optString("positionId"))
                    && record.optInt("entry") == (closing ? 0 : 1)) { other = record.optLong("time"); break; }
        }
        return closing ? new long[]{other, time} : new long[]{time, other};
    }
}
