/*
 * Feeds the parsers hand-built XML in the server's reply layout and checks the model fields they
 * fill. reply wraps each dict body in one plist array and pair builds a single key and string
 * entry. A list reply is laid out as a status dict, a paging dict and then one dict per book, the
 * same layout StubServer's list replies use. The last test also covers input that is not XML at
 * all.
 */
package com.solrerex.books.parsers;

import com.solrerex.books.models.BaseModel;
import com.solrerex.books.models.BookList;
import com.solrerex.books.models.Login;
import com.solrerex.books.network.ServerException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The parsers on replies in the server's format: dict elements holding key and value pairs.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Elements are appended with no whitespace between them, as the server sends them.
     */
    private static String reply(String... dicts) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><plist><array>");
        for (String dict : dicts) {
            xml.append("<dict>").append(dict).append("</dict>");
        }
        return xml.append("</array></plist>").toString();
    }

    /**
     * Values are inserted unescaped, so they must not contain '&' or '<'.
     */
    private static String pair(String key, String value) {
        return "<key>" + key + "</key><string>" + value + "</string>";
    }

    @Test
    public void bookListReadsStatusPagingAndBooks() throws Exception {
        BookList list = new BookListParser().parse(reply(
                pair("Success", "1") + pair("Description", ""),
                pair("isNextPage", "1"),
                pair("ProductID", "101") + pair("Name", "ספר ראשון") + pair("ProductType", "8"),
                pair("ProductID", "102") + pair("Name", "ספר שני") + pair("ProductType", "אין")));
        assertTrue(list.mIsSuccess);
        assertTrue(list.mIsNextPage);
        // Only the two book dicts become books; the status and paging dicts do not.
        assertEquals(2, list.mBooksList.size());
        assertEquals("101", list.mBooksList.get(0).mProductId);
        assertEquals("ספר שני", list.mBooksList.get(1).mName);
        // ProductType goes through NumberUtils: 8 marks a borrowed book, text that is no number is 0
        assertTrue(list.mBooksList.get(0).isBorrow);
        assertEquals(0, list.mBooksList.get(1).mProductType);
    }

    @Test
    public void loginReadsUserTokenAndTimeout() throws Exception {
        Login login = new LoginParser(RuntimeEnvironment.getApplication(), null, new Login()).parse(reply(
                pair("Success", "1") + pair("UserID", "7") + pair("Token", "abc") + pair("TOKENTIMEOUT", "3600")));
        assertEquals(1, login.isSuccess);
        assertEquals("7", login.mUserId);
        assertEquals("abc", login.mToken);
        // The token must not show in toString.
        assertFalse(login.toString().contains("abc"));
        // Worked example: TOKENTIMEOUT 3600 is in seconds, so expiry is at least now plus
        // 3,600,000 ms. Checking against 3,500,000 ms leaves 100 seconds of slack for the time
        // between parsing and this line.
        assertTrue(login.tokenTimeOut > System.currentTimeMillis() + 3500 * 1000L);
    }

    @Test
    public void failedReplyKeepsItsDescription() throws Exception {
        // Success "0" yields mIsSuccess false without an exception, and the description is kept.
        BaseModel result = new SuccessParser().parse(reply(pair("Success", "0") + pair("Description", "שגיאה בזיהוי טוקן")));
        assertFalse(result.mIsSuccess);
        assertEquals("שגיאה בזיהוי טוקן", result.mDesc);
        try {
            // Input that is not XML throws ServerException with PARSING_ERROR instead of returning
            // a failed model.
            new SuccessParser().parse("not xml");
            fail();
        } catch (ServerException e) {
            assertEquals(ServerException.ExceptionType.PARSING_ERROR, e.getType());
        }
    }
}
