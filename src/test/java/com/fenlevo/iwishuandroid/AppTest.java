package com.fenlevo.iwishuandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.blikoon.qrcodescanner.QrCodeActivity;

import webservice.WebService;

/** Starts the web service stand-in, with the gift codes GIFT1/rose and GIFT2/tulip, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    WebService server;
    HttpServer other;

    @Before
    public void startServer() throws Exception {
        Path codes = Files.createTempFile("giftcodes", ".txt");
        Files.write(codes, "GIFT1 rose\nGIFT2 tulip\n".getBytes());
        server = WebService.start(WebService.DEFAULT_PORT, codes);
    }

    @After
    public void stopServer() {
        server.stop();
        if (other != null) other.stop(0);
    }

    /** Stops the stand-in and answers every request with this status and body instead. */
    void serve(int status, String body) throws Exception {
        server.stop();
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", WebService.DEFAULT_PORT), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        other.start();
    }

    /** Lets the app's AsyncTask reach the stand-in, and its result reach the main looper. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 500) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The activity that the given one started next, which must be of the given class. */
    static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The manifest's launcher activity, started as the launcher starts it. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** UploadActivity's scan, with the QR stand-in reading the given text: CredentialsActivity's intent. */
    static Intent scan(UploadActivity upload, String text) {
        upload.findViewById(R.id.scanButton).performClick();
        Intent scanner = next(upload, QrCodeActivity.class);
        QrCodeActivity qr = start(QrCodeActivity.class, scanner);
        ViewGroup screen = (ViewGroup) ((ViewGroup) qr.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) screen.getChildAt(0)).setText(text);
        screen.getChildAt(1).performClick();
        shadowOf(upload).receiveResult(scanner, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        return next(upload, CredentialsActivity.class);
    }

    /** Scans the code, checks it with its password, and uploads: SuccessActivity must open. */
    static void tieAndUpload(UploadActivity upload, String code, String password) throws Exception {
        Intent check = scan(upload, "https://gift.example/v/" + code);
        CredentialsActivity credentials = start(CredentialsActivity.class, check);
        type(credentials, R.id.videopasswordEditText, password);
        credentials.findViewById(R.id.uploadCredentialsButton).performClick();
        waitUntil(credentials::isFinishing);
        shadowOf(upload).receiveResult(check, shadowOf(credentials).getResultCode(), shadowOf(credentials).getResultIntent());
        waitUntil(() -> shadowOf(upload).peekNextStartedActivity() != null);
        next(upload, SuccessActivity.class);
    }

    String soap(String operation, String fields) {
        return server.answer("<soapenv:Envelope><soapenv:Body><com:" + operation + "><in>" + fields
                + "</in></com:" + operation + "></soapenv:Body></soapenv:Envelope>", "http://127.0.0.1:18080/videos/");
    }

    /** Registers Mario Rossi at the stand-in and writes him to the settings, as a sign-in does. */
    void signIn() {
        soap("UserRegister", "<nome>Mario</nome><cognome>Rossi</cognome><email>mario@example.com</email><password>pw</password>");
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.settings_file_name), 0).edit()
                .putString("id", "1").putString("nome", "Mario").putString("cognome", "Rossi")
                .putString("email", "mario@example.com").putString("loggedIn", "yes").commit();
    }
}
