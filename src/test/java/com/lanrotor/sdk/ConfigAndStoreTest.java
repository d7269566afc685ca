/*
 * Covers the configuration and storage pieces under Robolectric: reading the XML config from
 * assets, and the order in which the channel is taken from the SD card, manifest meta-data and
 * XML. It also checks parsing of bad or split XML text and the content provider's insert, query,
 * update and delete. Further cases cover the DAO and WwsSdkUtil sharing the logged-in user row,
 * the device id fallback in getIMEI, and callback-driven IOUtils reads.
 */
package com.lanrotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.lanrotor.sdk.dao.ProviderDataDao;
import com.lanrotor.sdk.data.WwsProviderTable;
import com.lanrotor.sdk.data.WwsProviderUserData;
import com.lanrotor.sdk.data.WwsReadXml;
import com.lanrotor.sdk.data.WwsXMLData;
import com.lanrotor.sdk.util.IOCallback;
import com.lanrotor.sdk.util.IOUtils;
import com.lanrotor.sdk.util.SDCardUtils;
import com.lanrotor.sdk.util.WwsPayUtil;
import com.lanrotor.sdk.util.WwsSdkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndStoreTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        WwsTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void readsTheConfigFromAssetsWithoutAnSdCard() {
        // No storage is mounted here, so the values come from the assets config alone and the SD
        // card read at the end finds nothing.
        WwsXMLData config = WwsReadXml.getXmlData(app);

        assertEquals("10001", config.getChannel());
        assertEquals("1.0", config.getV());
        assertEquals("游戏", config.getGameName());
        assertEquals("1", config.getServerId());
        // The config has no test element, so that field stays null.
        assertNull(config.getTest());
        assertNull(SDCardUtils.readChannelCodeFromSDCard(app.getPackageName()));
    }

    @Test
    public void channelComesFromSdCardThenMetaDataThenXmlAndIsWrittenBack() throws Exception {
        // Mounting storage lets SDCardUtils resolve its file, which the channel lookup both reads
        // and writes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String pkg = app.getPackageName();

        // With no file yet and no meta-data, the config channel is used and also written to the
        // card.
        assertEquals("10001", WwsPayUtil.readXML(app).getChannel());
        assertEquals("10001", SDCardUtils.readChannelCodeFromSDCard(pkg));

        Bundle metaData = new Bundle();
        metaData.putInt("WWS_CHANNEL", 20002);
        // The meta-data is placed straight into the package info that the package manager returns.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData = metaData;
        assertEquals("the SD card's channel comes first", "10001", WwsPayUtil.readXML(app).getChannel());

        assertTrue(new File(new File(Environment.getExternalStorageDirectory(), "wws"), pkg).delete());
        // With the file gone, the integer meta-data wins, comes back as the text 20002, and is
        // written to the card in turn.
        assertEquals("20002", WwsPayUtil.readXML(app).getChannel());
        assertEquals("20002", SDCardUtils.readChannelCodeFromSDCard(pkg));

        SDCardUtils.writeChannelCodeToSDCard(pkg, "  ");
        assertEquals("a blank channel is not written", "20002", SDCardUtils.readChannelCodeFromSDCard(pkg));
    }

    @Test
    public void textThatIsNotXmlReadsAsNullAndTextInPiecesIsKeptWhole() {
        assertNull(WwsPayUtil.readXML(new ByteArrayInputStream("no xml".getBytes(StandardCharsets.UTF_8))));

        // The entity and character references make the parser hand each text over in several
        // pieces; readXML must join them, giving Tom & Jerry and 10001.
        String xml = "<wwsData><gameName>Tom &amp; Jerry</gameName><channel>10&#48;01</channel></wwsData>";
        WwsXMLData config = WwsPayUtil.readXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("Tom & Jerry", config.getGameName());
        assertEquals("10001", config.getChannel());
    }

    @Test
    public void providerInsertsQueriesUpdatesAndDeletesRows() {
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(WwsProviderTable.KEY, "k");
        values.put(WwsProviderTable.USERNAME, "alice");
        // insert returns the Uri of the new row, and the later calls address that row directly.
        Uri row = resolver.insert(WwsProviderTable.CONTENT_URI, values);

        values.put(WwsProviderTable.USERNAME, "bob");
        assertEquals(1, resolver.update(row, values, null, null));
        try (Cursor cursor = resolver.query(row, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("bob", cursor.getString(cursor.getColumnIndex(WwsProviderTable.USERNAME)));
            // The nickname was never set, yet it reads back as an empty string, not null.
            assertEquals("", cursor.getString(cursor.getColumnIndex(WwsProviderTable.NICKNAME)));
        }
        assertEquals(1, resolver.delete(row, null, null));
        try (Cursor cursor = resolver.query(WwsProviderTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void providerRejectsAnUnknownUri() {
        ContentResolver resolver = app.getContentResolver();
        Uri unknown = Uri.parse("content://" + WwsProviderTable.AUTHORITY + "/other");
        List<Runnable> calls = new ArrayList<Runnable>();
        calls.add(() -> resolver.insert(unknown, new ContentValues()));
        calls.add(() -> resolver.query(unknown, null, null, null, null));
        calls.add(() -> resolver.update(unknown, new ContentValues(), null, null));
        calls.add(() -> resolver.delete(unknown, null, null));
        for (Runnable call : calls) {
            try {
                call.run();
                // fail throws an AssertionError, which the IllegalArgumentException catch does not
                // take, so a Uri that is accepted ends the test.
                fail("accepted " + unknown);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void daoKeepsTheLoggedInUserThatSdkUtilGivesBack() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ProviderDataDao dao = new ProviderDataDao();
        // Two rows are stored under different keys, and getWwsSdkProviderData returns both.
        dao.setWwsSdkProviderData(activity, "other", user("x", "someone"));
        dao.setWwsSdkProviderData(activity, "wws_login_ok", user("sid1", "alice"));
        assertEquals(2, dao.getWwsSdkProviderData(activity).size());

        String id;
        // The row's _id is looked up through the provider, because the DAO's update is addressed
        // by id.
        try (Cursor cursor = app.getContentResolver().query(WwsProviderTable.CONTENT_URI, null,
                "key=?", new String[] {"wws_login_ok"}, null)) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getString(cursor.getColumnIndex("_id"));
        }
        dao.updateWwsSdkProviderData(activity, id, "wws_login_ok", user("sid2", "carol"));

        // WwsSdkUtil reads the user back from the wws_login_ok row, so every field now shows the
        // updated carol values.
        WwsProviderUserData loggedIn = WwsSdkUtil.getWwsSdkUtil(activity).getWwsProviderUserData();
        assertEquals("sid2", loggedIn.getLogok());
        assertEquals("carol", loggedIn.getUserName());
        assertEquals("nick-carol", loggedIn.getNickName());
        assertEquals("id-carol", loggedIn.getUserId());
        assertEquals("1", loggedIn.getSex());
        assertEquals("http://avatar.example/carol.png", loggedIn.getAvatar());
    }

    /**
     * Every field is derived from the name, for example carol gives nick-carol and id-carol, so
     * each assertion shows which user a field came from.
     */
    private static WwsProviderUserData user(String sid, String name) {
        WwsProviderUserData user = new WwsProviderUserData();
        user.setLogok(sid);
        user.setUserName(name);
        user.setNickName("nick-" + name);
        user.setUserId("id-" + name);
        user.setSex("1");
        user.setAvatar("http://avatar.example/" + name + ".png");
        return user;
    }

    @Test
    public void imeiFallsBackToATimestampThatIsSavedOnce() {
        WwsSdkUtil util = WwsSdkUtil.getWwsSdkUtil(app);
        // With no device id, getIMEI makes a 10-character value, saves it as wwsImei, and returns
        // that same value on later calls.
        String first = util.getIMEI(app);
        assertEquals(10, first.length());
        assertEquals(first, util.getWwsSharedPreferences(app).getString("wwsImei", null));
        assertEquals(first, util.getIMEI(app));

        util.getWwsSharedPreferences(app).edit().putString("wwsImei", "stored-id").commit();
        // A stored value is returned as it is.
        assertEquals("stored-id", util.getIMEI(app));

        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // Once the telephony service reports a device id, that id takes the place of the stored
        // value.
        assertEquals("356938035643809", util.getIMEI(app));
    }

    @Test
    public void ioUtilsReadStopsWhenTheCallbackSaysSo() {
        byte[] data = new byte[10];
        final List<Integer> totals = new ArrayList<Integer>();
        IOCallback stopAtSix = new IOCallback() {
            public boolean doInIO(byte[] bytes, int len, int total, int totalLen) {
                totals.add(total);
                return total < 6;
            }
        };
        // Reading 10 bytes in chunks of 3, the callback sees totals 3 and then 6; it returns false
        // at 6, so read stops there and returns 6.
        assertEquals(6, IOUtils.read(new ByteArrayInputStream(data), 3, data.length, stopAtSix));
        assertEquals(2, totals.size());
        assertEquals("nothing is counted without a callback",
                0, IOUtils.read(new ByteArrayInputStream(data), 3, data.length, null));
        // toBytes gathers all 10 bytes even though its buffer holds only 4.
        assertEquals(10, IOUtils.toBytes(new ByteArrayInputStream(data), 4).length);
    }
}
