/*
 * Caches the user's live trading volume snapshot, which must carry finite, non-negative "lots".
 * get() starts the first fetch lazily. refresh() first asks /api/volume?live=1; when that reply is
 * queued, pending or lacks lots, it posts to /api/volume for the final figure. generation and the
 * captured token let replies arrive after reset() or a token change without touching state. While
 * active, a pending or failed state schedules retry on the handler. changed runs after each
 * settled update.
 */
package com.talbelix.preview;

import android.os.Handler;

import org.json.JSONObject;

final class CustomerVolume {
  final PortalApi api;
  final Handler timer;
  final Runnable changed;
  JSONObject snapshot = new JSONObject();
  int generation;
  boolean requested;
  boolean busy;
  boolean pending;
  boolean failed;
  boolean active;
  final Runnable retry =
      () -> {
        if (active && !busy) refresh();
      };

  CustomerVolume(PortalApi portal, Handler mainTimer, Runnable onChanged) {
    api = portal;
    timer = mainTimer;
    changed = onChanged;
  }

  boolean hasValue() {
    double value = snapshot.optDouble("lots", Double.NaN);
    return Double.isFinite(value) && value >= 0;
  }

  JSONObject get() {
    if (!requested) refresh();
    return snapshot;
  }

  void setActive(boolean value) {
    active = value;
    timer.removeCallbacks(retry);
    // A failure waits 5000 ms, and this takes precedence over pending, which waits 2000 ms.
    if (active && (pending || failed)) timer.postDelayed(retry, failed ? 5_000 : 2_000);
  }

  void reset() {
    generation += 1;
    timer.removeCallbacks(retry);
    snapshot = new JSONObject();
    requested = false;
    busy = false;
    pending = false;
    failed = false;
    active = false;
  }

  void accept(JSONObject value, boolean preserveValidValue) {
    if (value == null) return;
    double lots = value.optDouble("lots", Double.NaN);
    // A queued reply cannot overwrite a value that is already valid, so the display keeps the last
    // good figure while a recount runs.
    if (!Double.isFinite(lots) || lots < 0 || (preserveValidValue && hasValue())) return;
    long currentAsOf = snapshot.optLong("asOf");
    long nextAsOf = value.optLong("asOf");
    // Older data is refused. With a current asOf of 200, a reply with asOf 150 is ignored. If
    // either asOf is missing, order is not checked.
    if (hasValue() && currentAsOf > 0 && nextAsOf > 0 && nextAsOf < currentAsOf) return;
    snapshot = value;
  }

  void finish(boolean withError, boolean keepRefreshing) {
    busy = false;
    failed = withError;
    pending = keepRefreshing;
    changed.run();
    setActive(active);
  }

  void refresh() {
    // With no token, requested stays false, so the next get() tries again.
    if (busy || api.token.isEmpty()) return;
    requested = true;
    busy = true;
    timer.removeCallbacks(retry);
    int stateGeneration = generation;
    String stateToken = api.token;
    api.call(
        "/api/volume?live=1",
        null,
        (response, error, status) -> {
          // A reply from an earlier generation or token is dropped. After a token change without
          // reset(), busy is cleared so later refreshes are not refused.
          if (stateGeneration != generation || !stateToken.equals(api.token)) {
            if (stateGeneration == generation) busy = false;
            return;
          }
          if (error != null || response == null) {
            finish(true, false);
            return;
          }
          boolean queued =
              response.optBoolean("needsRefresh")
                  || response.optBoolean("pending")
                  || !Double.isFinite(response.optDouble("lots", Double.NaN));
          accept(response, queued);
          // pending is set before changed runs, so listeners see the queued state.
          pending = queued;
          if (!queued) {
            finish(false, false);
            return;
          }
          changed.run();
          // busy stays true across both calls, which blocks a second refresh until this chain
          // ends.
          api.call(
              "/api/volume",
              new JSONObject(),
              (finalResponse, finalError, finalStatus) -> {
                if (stateGeneration != generation || !stateToken.equals(api.token)) {
                  if (stateGeneration == generation) busy = false;
                  return;
                }
                if (finalError != null || finalResponse == null) {
                  finish(true, false);
                  return;
                }
                boolean stillPending =
                    finalResponse.optBoolean("running")
                        || finalResponse.optBoolean("pending")
                        || !Double.isFinite(finalResponse.optDouble("lots", Double.NaN));
                accept(finalResponse, stillPending);
                // A result that is still pending leaves pending true, so an active instance
                // retries after 2000 ms.
                finish(false, stillPending);
              });
        });
  }
}
