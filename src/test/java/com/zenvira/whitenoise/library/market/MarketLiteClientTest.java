/*
 * One Robolectric test posts stats through MarketLiteClient.postStats to a MarketServer on
 * loopback and collects each answer through a callback. A body that matches its checksum gives
 * onSuccess(true) and reaches the server unchanged. A changed body sent with the old checksum
 * gives a ClientError of 400 and "ChecksumError". An empty body sends no request and calls back
 * nothing.
 */
package com.zenvira.whitenoise.library.market;

import static com.zenvira.whitenoise.library.market.MarketEngineTest.startMarket;
import static com.zenvira.whitenoise.library.market.MarketEngineTest.until;
import static org.junit.Assert.assertEquals;

import com.zenvira.library.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import market.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class MarketLiteClientTest {

    @Test
    public void statsPostReachesTheServerAndARefusalComesBackAsTheServersError() throws Exception {
        MarketServer server = startMarket();
        // Holds Booleans from onSuccess and ClientErrors from onFailure in arrival order, so an
        // index tells which call was answered.
        List<Object> answers = new ArrayList<>();
        MarketLiteClient.ClientCallback<Boolean> callback = new MarketLiteClient.ClientCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                answers.add(data);
            }

            @Override
            public void onFailure(MarketLiteClient.ClientError error) {
                answers.add(error);
            }
        };
        // As StatsEngine posts: the checksum signs the time and the exact JSON sent.
        String json = "{\"Stats\":[{\"Uid\":\"rain\",\"Minutes\":12}]}";
        // The checksum is the upper-case MD5 of the salt string, then the time, then the exact
        // JSON. The same 1700000000 is passed as the time parameter in the URL.
        String checksum = Utils.getMD5Hash("CHECKSUM_SALT1700000000" + json).toUpperCase();
        String url = server.url() + "/api/stats?time=1700000000&checksum=" + checksum + "&user=&app=WhiteNoiseLite&ver=1&os=android&osver=15";
        MarketLiteClient client = new MarketLiteClient();
        client.postStats(url, json, callback);
        until(() -> answers.size() == 1);
        assertEquals(true, answers.get(0));
        assertEquals(json, server.received.get(0).body);

        // Only the minutes change, from 12 to 13; the URL keeps the checksum of the first body, so
        // the server refuses it.
        client.postStats(url, json.replace("12", "13"), callback);
        until(() -> answers.size() == 2);
        MarketLiteClient.ClientError refused = (MarketLiteClient.ClientError) answers.get(1);
        assertEquals(400, refused.code());
        assertEquals("ChecksumError", refused.type());

        // Nothing to send: no request and no answer.
        client.postStats(url, "", callback);
        // Checked at once, with no wait, and the server's request count also stays at 2.
        assertEquals(2, answers.size());
        assertEquals(2, server.received.size());
        server.stop();
    }
}
