/*
 * Saves three messages for two packages through the AppMsgCacheDao singleton, then checks listing
 * by package, lookup by msgId and batch delete against the Robolectric app's database. msg derives
 * every field from msgId: for "m3" it gives app id "app-m3" and body "body m3".
 */
package com.cocos.push.service.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cocos.push.service.model.AppMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppMsgCacheDaoTest {
    private static AppMsg msg(String pkg, String msgId) {
        AppMsg m = new AppMsg();
        m.setPackageName(pkg);
        m.setAppId("app-" + msgId);
        m.setMsgId(msgId);
        m.setAppMsg("body " + msgId);
        return m;
    }

    @Test
    public void savesListsFindsAndDeletes() {
        Context c = RuntimeEnvironment.getApplication();
        AppMsgCacheDao dao = AppMsgCacheDao.getInstance();
        assertTrue(dao.saveAppMsg(c, msg("p1", "m1")));
        assertTrue(dao.saveAppMsg(c, msg("p2", "m2")));
        assertTrue(dao.saveAppMsg(c, msg("p1", "m3")));
        List<AppMsg> p1 = dao.getAppMsgList(c, "p1");
        assertEquals(2, p1.size());
        // The list for p1 keeps save order, with m1 ahead of m3, and each row reads back with all
        // four fields intact.
        assertEquals("m1", p1.get(0).getMsgId());
        AppMsg last = p1.get(1);
        assertEquals("p1 app-m3 m3 body m3", last.getPackageName() + " " + last.getAppId() + " " + last.getMsgId() + " " + last.getAppMsg());
        assertTrue(dao.hasAppMsg(c, "m2"));
        assertFalse(dao.hasAppMsg(c, "m4"));
        // Deleting p1's list removes only those rows; m2, saved for p2, is still found afterwards.
        assertTrue(dao.deleteAppMsgs(c, p1));
        assertEquals(0, dao.getAppMsgList(c, "p1").size());
        assertFalse(dao.hasAppMsg(c, "m1"));
        assertTrue(dao.hasAppMsg(c, "m2"));
    }
}
