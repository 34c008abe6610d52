/*
 * Robolectric tests that drive the share plugin as Unity would and check what it hands to the
 * system and what Unity hears back. `share` calls `SAS_ShareItems` and idles the main looper. It
 * then builds `SocialActionSheetActivity` from the intent started with request code 63 and
 * captures the chooser that activity starts with request code 47. `shared` unwraps the intent
 * inside that chooser, and `read` fetches a shared file back through the content resolver.
 * `chooserAnswers` then plays the chooser's result and the sheet's teardown. `onlyReply` requires
 * exactly one JSON reply on the Unity callbacks method, with the callback key k1. Before each
 * test, `FileProvider`'s cache is cleared and a fresh `MeldelixUnityActivity` is started.
 */
package com.meldelix.SocialActionSheet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.UnityHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SocialActionSheetTest {

    /**
     * The "object.method" prefix that `UnityHost.messagesTo` matches to pick out the share
     * plugin's replies.
     */
    private static final String CALLBACKS = "MeldelixUnityCallbacks.HandleCallbacks";
    /**
     * The content written to each test picture; `read` must return exactly these bytes, so any
     * change in what the provider serves fails the comparison.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private MeldelixUnityActivity game;
    private ActivityController<SocialActionSheetActivity> sheet;
    private IntentForResult chooser;

    @Before
    public void startGame() throws Exception {
        // FileProvider keeps each authority's roots for the process; every test here gets a new
        // data folder, so they are forgotten before each test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // `sCache` is a private static field, so it must be made accessible, and it is read with a
        // null instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        game = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
    }

    private String picture(String name) throws Exception {
        // The file goes into the game's own files folder, and its absolute path is what Unity
        // passes as a share item.
        File file = new File(game.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PNG);
        }
        return file.getAbsolutePath();
    }

    /** Shares the items as Unity does; the system starts the share activity, which opens the chooser. */
    private void share(String... items) {
        // Items go in as a JSON list of strings. The second JSON list is always empty and the four
        // trailing numbers are always zero in these tests, and k1 is the key `onlyReply` checks.
        SocialActionSheet.SAS_ShareItems(game, new JSONArray(Arrays.asList(items)).toString(), "[]", "k1", 0, 0, 0, 0);
        // Queued main-thread work is run first, so that any start the plugin posts has happened
        // before the started activity is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(63, started.requestCode);
        // `setup` runs create, start and resume, during which the share activity launches the
        // chooser that is captured next.
        sheet = Robolectric.buildActivity(SocialActionSheetActivity.class, started.intent).setup();
        chooser = shadowOf(sheet.get()).getNextStartedActivityForResult();
    }

    private Intent shared() {
        assertEquals(47, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps the actual share intent in `EXTRA_INTENT`; the typed
        // `getParcelableExtra` form returns null if the extra is missing or of another class.
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private byte[] read(Uri uri) throws Exception {
        // Files must be shared as content URIs of the plugin's provider authority, not as file
        // paths.
        assertEquals("content", uri.getScheme());
        assertEquals("com.meldelix.ea.socialactionsheet.provider", uri.getAuthority());
        // Opening the URI through the game's resolver proves the provider resolves it back to the
        // written file.
        try (InputStream in = game.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The chooser answers; the share activity finishes and the system destroys it. */
    private void chooserAnswers(int resultCode) {
        // Delivers the chooser's result to the sheet's `onActivityResult`; the sheet must react by
        // finishing itself, which is asserted next.
        shadowOf(sheet.get()).receiveResult(chooser.intent, resultCode, null);
        assertTrue(sheet.get().isFinishing());
        // Robolectric does not destroy a finishing activity on its own, so the rest of the
        // lifecycle is driven here before any reply is checked.
        sheet.pause().stop().destroy();
    }

    private JSONObject onlyReply() throws Exception {
        List<String> replies = UnityHost.messagesTo(CALLBACKS);
        // Exactly one reply is required, so a duplicate callback, for example one sent on both
        // result and destroy, fails the test.
        assertEquals(1, replies.size());
        JSONObject reply = new JSONObject(replies.get(0));
        assertEquals("k1", reply.getString("callbackKey"));
        return reply;
    }

    @Test
    public void sharesTextAndAPictureAndReportsCompletion() throws Exception {
        // Texts are joined with a space ("Look at my city #mygame"), the first text alone becomes
        // the subject, and the single picture gives `ACTION_SEND` with one stream.
        share("Look at my city", picture("city.png"), "#mygame");

        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Look at my city #mygame", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Look at my city", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(PNG, read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        chooserAnswers(Activity.RESULT_OK);
        assertEquals("true", onlyReply().getJSONObject("response").getString("completed"));
    }

    @Test
    public void twoPicturesGoTogetherAndACancelIsNotCompleted() throws Exception {
        // With two pictures the action becomes `ACTION_SEND_MULTIPLE` with a list of streams, and
        // with no text items there is no `EXTRA_TEXT` at all.
        share(picture("a.png"), picture("b.png"));

        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, streams.size());
        assertArrayEquals(PNG, read(streams.get(1)));
        assertFalse(send.hasExtra(Intent.EXTRA_TEXT));

        // A cancelled chooser is reported as `completed` "false"; the value is a string, not a
        // JSON boolean.
        chooserAnswers(Activity.RESULT_CANCELED);
        assertEquals("false", onlyReply().getJSONObject("response").getString("completed"));
    }

    @Test
    public void aMissingFileIsSharedAsText() {
        // This path is never written, so the file does not exist.
        String missing = new File(game.getFilesDir(), "gone.png").getAbsolutePath();

        share("Hi", missing);

        Intent send = shared();
        assertEquals("text/plain", send.getType());
        // The missing file's path is treated like any text item and joined after "Hi", and the
        // intent becomes `text/plain` with no stream.
        assertEquals("Hi " + missing, send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void itemsThatAreNotAJsonListGiveAnErrorOnce() throws Exception {
        // Starts the share activity directly with a JSON object instead of a list, bypassing
        // `SAS_ShareItems`.
        Intent start = new Intent(game, SocialActionSheetActivity.class)
                .putExtra("SAS_itemsJson", "{\"not\":\"a list\"}").putExtra("SAS_callbackKey", "k1");

        // The whole lifecycle runs to destroy, yet `onlyReply` still requires a single error
        // reply.
        Robolectric.buildActivity(SocialActionSheetActivity.class, start).setup().pause().stop().destroy();

        assertTrue(onlyReply().getString("responseError").startsWith("Invalid JSON parameter: "));
    }

    @Test
    public void dismissClosesTheSheetAndUnityHearsNotCompleted() throws Exception {
        share("Look at my city");

        // Dismissing while the chooser is still open must end the share without a chooser result.
        SocialActionSheet.SAS_DismissShare(game);
        shadowOf(Looper.getMainLooper()).idle();
        // The system's part of finishActivity(63): the share activity is destroyed.
        sheet.pause().stop().destroy();

        assertEquals("false", onlyReply().getJSONObject("response").getString("completed"));
    }
}
