/*
 * Measures the device clock's offset from network time off the main thread. Servers from the
 * ntp_servers array are tried in order with a 5000 ms timeout each; the first that answers sets
 * the drift in SyncedTime and makes the result true, while false means no server answered.
 */
package com.quarevia.mobiletoken.helper;

import android.content.Context;
import android.net.SntpClient;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.utils.SyncedTime;

import java.util.Calendar;

public class SyncTimeTask extends AsyncTask<Integer, Integer, Boolean> {
    private Context context;

    public SyncTimeTask(Context ctx) {
        context = ctx.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Integer... integers) {

        String[] ntpServers = context.getResources().getStringArray(R.array.ntp_servers);
        boolean resultCode = false;
        for (String ntpServer : ntpServers) {
            SntpClient client = new SntpClient();
            if (!client.requestTime(ntpServer, 5000)) {
                continue;
            }
            resultCode = true;
            // The NTP reading belongs to the moment of its elapsed-realtime reference, so the time
            // passed since then is added to bring it up to now.
            long elapsedTime = SystemClock.elapsedRealtime() - client.getNtpTimeReference();
            long ntpTime = client.getNtpTime() + elapsedTime;
            long curTime = Calendar.getInstance().getTimeInMillis();
            // Positive when the local clock lags: network 1,000,030 against local 999,500 gives a
            // drift of 530 ms.
            long diff = ntpTime - curTime;
            SyncedTime.getInstance().setDrift(diff);
            break;
        }
        return resultCode;
    }

    @Override
    protected void onPostExecute(Boolean result) {

    }
}
