/*
 * Fetches the current FCM registration token, saves it and reports it to the backend through
 * RefreshToken. On a reply that reports success, it subscribes the device to the ALL and ANDROID
 * topics and records the login and the sent token. refreshToken is the entry point;
 * sendTokenToServer can also be called directly with a known token. getNodeList parses the
 * server's XML reply into dict elements, whose children are read as alternating key and value
 * nodes.
 */
package com.solrerex.firebase;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solrerex.books.models.Login;
import com.solrerex.books.network.RefreshToken;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.PrefsUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PushTokenRegister {
    public static final String TAG = "Noam";
    public static final String DICT = "dict";
    public static final String SUCCESS = "Success";
    public static final String ANDROID = "ANDROID";
    public static final String ALL = "ALL";

    /**
     * Returns at once; the listener runs later, when the instance ID task completes.
     */
    public static void refreshToken(Context context, Login login, PrefsUtils prefsUtils) {
        // Get new FCM registration token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.d(TAG, "fail: ");
                            Log.d(TAG, "reason: " + task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String tok = task.getResult().getToken();
                        // With no token now and none stored, the same listener is attached to a
                        // fresh getInstanceId call to try again; with a stored token, tok stays
                        // null and sendTokenToServer returns straight away.
                        if (tok == null) {
                            if (prefsUtils.getFirebasePushToken() == null) {
                                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(this);
                                return;
                            }
                        } else {
                            prefsUtils.setFirebaseToken(tok);
                        }
                        sendTokenToServer(context, tok, login, prefsUtils);
                    }
                });
    }

    public static void sendTokenToServer(Context context, String token, Login loginDetails, PrefsUtils prefsUtils) {
        if (token == null) return;
        // RefreshToken is executed with loginDetails and hands the raw server text to onDone.
        new RefreshToken(token, context, new RefreshToken.Result() {
            @Override
            public void onDone(String result) {
                NodeList nodeList = getNodeList(result);
                if (nodeList == null) return;
                // Only the first dict element of the reply is read.
                Element elem = (Element) nodeList.item(0);

                if (elem == null) return;
                boolean success = false;

                // Child nodes alternate between key and value
                for (int i = 0; i < elem.getChildNodes().getLength(); i += 2) {
                    // Children <key>Success</key><integer>1</integer> give key "Success" and value
                    // "1", so success becomes true; a later Success pair overrides an earlier one.
                    String key = elem.getChildNodes().item(i).getTextContent();
                    String value = elem.getChildNodes().item(i + 1).getTextContent();

                    if (SUCCESS.equals(key)) {
                        success = Integer.valueOf(value) == 1;
                    }
                }

                if (!success) {
                    return;
                }

                // Topics are subscribed after every successful reply, even with no login details;
                // the login and token are recorded only when a login was given.
                subscribeToTopics(ALL, ANDROID);

                if (loginDetails == null) return;
                prefsUtils.setLogin(loginDetails);
                prefsUtils.setSentFirebaseToken(token);
                BooksApp.getInstance().tokenSent = true;
            }
        }).execute(loginDetails);
    }

    private static void subscribeToTopics(String... topics) {
        if (topics == null) return;

        for (String topic : topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    private static NodeList getNodeList(String result) {
        try {
            // getBytes encodes with the platform default charset.
            InputStream stream = new ByteArrayInputStream(result.getBytes());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse external entities and DTDs where the parser supports it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(stream);
            Element element = doc.getDocumentElement();
            return element.getElementsByTagName(DICT);
        } catch (Exception e) {
            return null;
        }
    }
}
