/*
 * Fills the Login handed to the constructor from the server's login XML and returns that same
 * object, so the caller's instance is changed in place. Only the first node from getNodeList is
 * read, as a flat run of children that alternate key then value. If there is no first node, the
 * raw XML is sent to Crashlytics and a ServerException of type PARSING_ERROR is thrown. Unknown
 * keys are skipped, and fields whose keys never appear keep whatever they held before.
 */
package com.solrerex.books.parsers;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrerex.books.models.Login;
import com.solrerex.books.network.ServerException;
import com.solrerex.books.utils.PrefsUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginParser extends BaseParser {

    /**
     * The target of every write in parse, so parsing twice with one parser overwrites the earlier
     * result.
     */
    private Login mLogin;
    private PrefsUtils prefsUtils;
    private Context context;

    public LoginParser(Context context, PrefsUtils prefsUtils, Login login) {
        this.mLogin = login;
        this.context =context;
        this.prefsUtils = prefsUtils;
    }

    @Override
    public Login parse(String xml) throws ServerException {
        NodeList nodeList = getNodeList(xml);
        // A DOM NodeList returns null from item when the index is past the end, which is what the
        // check below catches.
        Element element = (Element) nodeList.item(0);
        if (null == element) {
            FirebaseCrashlytics.getInstance().log("Login parser crash");
            // Logged before the throw so the crash report carries the payload that failed.
            logXmlToFirebase(xml);
            throw new ServerException("Login parser crash", ServerException.ExceptionType.PARSING_ERROR);
        }

        // Steps by two because children pair up: for [UserID, 42, Token, abc] the loop visits i=0
        // and i=2.
        for (int i = 0; i < element.getChildNodes().getLength(); i += 2) {
            String key = element.getChildNodes().item(i).getTextContent();
            String value = element.getChildNodes().item(i + 1).getTextContent();
            if (key.equals("UserID")) {
                mLogin.mUserId = value;
            } else if (key.equals("Success")) {
                // A non-numeric value throws NumberFormatException here rather than
                // ServerException.
                mLogin.isSuccess = Integer.valueOf(value);
            } else if (key.equals("Description")) {
                mLogin.mDesc = value;
            } else if (key.equals("Token")) {
                mLogin.mToken = value;
            } else if (key.equals("isSubscription")) {
                // Only the exact text "1" counts as subscribed; "true" or "0" give false.
                mLogin.mIsSubscription = value.equals("1");
            }
            else if (key.equals("TOKENTIMEOUT")) {

               // Timeout is seconds from the server turned into an absolute epoch millis; "3600"
               // gives now + 3,600,000. The multiply is long, so long timeouts don't overflow.
               mLogin.tokenTimeOut = (System.currentTimeMillis()) +(Integer.valueOf(value) * 1000L);
            }
        }

        return mLogin;
    }

}
