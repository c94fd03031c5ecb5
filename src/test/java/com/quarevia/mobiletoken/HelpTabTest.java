/*
 * Drives the help tab from the launcher and checks its two time rows: the phone's clock and the
 * network time fetched over NTP. A shared replacement server answers NTP, and a test can shift
 * that server's clock with setClockOffset. A test can also route the app through a local UDP relay
 * that delays or drops answers while counting the questions it gets. Before each test, setUp marks
 * the privacy policy agreed and the introduction closed, so neither blocks the path to
 * MainTabActivity. Because the tests change both the server offset and the default zone, tearDown
 * restores both.
 */
package com.quarevia.mobiletoken;

import static com.quarevia.mobiletoken.AppTestSupport.followTo;
import static com.quarevia.mobiletoken.AppTestSupport.texts;
import static com.quarevia.mobiletoken.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.ui.MainTabActivity;
import com.quarevia.mobiletoken.util.NtpUtil;

import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/** The help tab shows the phone's time beside the network (NTP) time, and warns past 60 s. */
@RunWith(RobolectricTestRunner.class)
public class HelpTabTest {

    @Before
    public void setUp() {
        AppTestSupport.server();
        AppTestSupport.resetSingletons();
        SharedPreferenceHelper.saveAgreeUserPrivacyPolicy();
        SharedPreferenceHelper.closeShowUseIntroduction();
    }

    /**
     * The field is set when JUnit creates the instance for each test, which happens before any
     * test calls TimeZone.setDefault, so tearDown can put the zone back.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        AppTestSupport.server().setClockOffset(0);
        TimeZone.setDefault(mZone);
    }

    /** Opens the help tab from the launcher and returns its time alert once the network time is shown. */
    private static TextView openHelpTab() {
        Activity main = followTo(AppTestSupport.startLauncher(), MainTabActivity.class);
        main.findViewById(R.id.ll_tab_help).performClick();
        // The wait ends when two texts match the date pattern, meaning both rows are filled. While
        // the network time is loading, only the phone row matches.
        waitFor("the network time", () -> texts(main.getWindow().getDecorView()).stream()
                .filter(t -> t.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")).count() == 2);
        return main.findViewById(R.id.tv_sync_time_alert);
    }

    private static long shownSkewSeconds(TextView alert) {
        List<String> times = texts(alert.getRootView());
        times.removeIf(t -> !t.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The first matching text is the phone row and the second the network row, in view order.
        // Both are parsed in the same default zone, so the zone cancels out: phone 12:00:00 and
        // network 12:02:00 give 120.
        long phone = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseMillis(times.get(0));
        long net = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseMillis(times.get(1));
        return (net - phone) / 1000;
    }

    /**
     * Points the app at an NTP server of its own that answers through the replacement server's one
     * after the given delay, or never when the delay is negative; returns how many questions it got.
     */
    private static AtomicInteger ntpServer(long delayMillis) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int upstreamPort = AppTestSupport.server().getNtpPort();
        // The relay listens on a free loopback port, which is later given to the app through the
        // system property.
        DatagramSocket socket = new DatagramSocket(0, loopback);
        AtomicInteger asked = new AtomicInteger();
        Thread server = new Thread(() -> {
            // The upstream socket forwards each question unchanged to the replacement server's NTP
            // port and waits for one answer.
            try (DatagramSocket upstream = new DatagramSocket()) {
                while (true) {
                    // 48 bytes is the size of a basic NTP packet without extension fields.
                    DatagramPacket question = new DatagramPacket(new byte[48], 48);
                    socket.receive(question);
                    asked.incrementAndGet();
                    // With a negative delay every question is counted but never answered.
                    if (delayMillis >= 0) {
                        Thread.sleep(delayMillis);
                        upstream.send(new DatagramPacket(question.getData(), 48, loopback, upstreamPort));
                        DatagramPacket answer = new DatagramPacket(new byte[48], 48);
                        upstream.receive(answer);
                        // The answer goes back to the address the question came from, so the app
                        // sees a reply from the port it asked.
                        socket.send(new DatagramPacket(answer.getData(), 48, question.getSocketAddress()));
                    }
                }
            } catch (Exception e) {
                // the run is over
            }
        });
        server.setDaemon(true);
        server.start();
        // This must be set before the help tab is opened, so the app's NTP request goes to the
        // relay.
        System.setProperty(NtpUtil.NTP_SERVERS_PROPERTY, "127.0.0.1:" + socket.getLocalPort());
        return asked;
    }

    @Test
    public void showsPhoneAndNetworkTimeInStep() throws Exception {
        // In a zone keeping daylight saving time today, the rows show its wall clock.
        TimeZone zone = TimeZone.getTimeZone("Europe/Berlin");
        // Sydney keeps daylight saving time during the southern summer, when Berlin does not.
        if (!zone.inDaylightTime(new Date())) {
            zone = TimeZone.getTimeZone("Australia/Sydney");
        }
        TimeZone.setDefault(zone);
        TextView alert = openHelpTab();
        // The server's offset is 0 here, so the two rows may differ only by rounding, at most 1 s.
        assertTrue(Math.abs(shownSkewSeconds(alert)) <= 1);
        String phone = texts(alert.getRootView()).stream().filter(t -> t.matches("\\d{4}-.*")).findFirst().get();
        // The phone row, parsed in the new default zone, must be within 2 s of the real clock. A
        // row showing another zone's wall clock would be hours off.
        assertTrue(phone, Math.abs(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(phone).getTime() - System.currentTimeMillis()) < 2000);
        // The alert keeps its normal color because the skew is below the 60 s warning line.
        assertEquals(ContextCompat.getColor(alert.getContext(), R.color.text_color_medium_dark), alert.getCurrentTextColor());
    }

    @Test
    public void aSlowTimeServerIsWaitedFor() throws Exception {
        // A 1.5 s delay is below the 5 s timeout, so the first answer is used and the relay gets
        // exactly one question.
        AtomicInteger asked = ntpServer(1500);
        openHelpTab();
        assertEquals(1, asked.get());
    }

    @Test
    public void aTimeServerThatNeverAnswersLeavesTheNetworkTimeLoading() throws Exception {
        AtomicInteger asked = ntpServer(-1);
        Activity main = followTo(AppTestSupport.startLauncher(), MainTabActivity.class);
        main.findViewById(R.id.ll_tab_help).performClick();
        // The first question times out after 5 s and the screen asks again.
        waitFor("a second question", () -> asked.get() >= 2);
        // With no answer ever arriving, the network row still reads "Loading" and the alert stays
        // in its normal color.
        assertTrue(texts(main.getWindow().getDecorView()).contains("Loading"));
        TextView alert = main.findViewById(R.id.tv_sync_time_alert);
        assertEquals(ContextCompat.getColor(alert.getContext(), R.color.text_color_medium_dark), alert.getCurrentTextColor());
    }

    @Test
    public void warnsInRedWhenThePhoneIsTwoMinutesBehind() {
        // The server's clock runs 120 000 ms, or 120 s, ahead of the phone's, which is past the 60
        // s limit.
        AppTestSupport.server().setClockOffset(120_000);
        TextView alert = openHelpTab();
        // The color is polled because it can change after both times are already shown.
        waitFor("the red warning", () -> alert.getCurrentTextColor()
                == ContextCompat.getColor(alert.getContext(), R.color.qmui_config_color_red));
        assertTrue(Math.abs(shownSkewSeconds(alert) - 120) <= 1);
    }
}
