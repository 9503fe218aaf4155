/*
 * Tests ToolsPlugin's device-id and photo calls under Robolectric, setting the Android id through
 * Settings.Secure before each call. The UUID tests expect GetUUID to be a name-based UUID derived
 * from the id. They expect SaveUUID to store it and GetCheckUUID to prefer the stored value over
 * the current id. The photo test builds the SelectPhoto activity from the intent the plugin starts
 * and takes it through a good album pick, an undecodable pick and a cancelled camera. It checks
 * the file and the messages logged for Unity each time.
 */
package com.seltebex.texaspoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.seltebex.texaspoker.aes.SaveUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** ToolsPlugin's device id and photo jobs, as the game's scripts call them. */
public class ToolsPluginTest extends UnityGame {
    private final ToolsPlugin tools = ToolsPlugin.Instance();

    private void setAndroidId(String id) {
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * Mirrors the expected derivation: nameUUIDFromBytes gives an MD5-based, version-3 UUID of
     * "android" followed by the id. The same id therefore always gives the same UUID.
     */
    private static String uuidOf(String androidId) throws Exception {
        return UUID.nameUUIDFromBytes(("android" + androidId).getBytes("UTF-8")).toString();
    }

    @Test
    public void getUUIDIsNamedAfterTheAndroidId() throws Exception {
        setAndroidId("9774d56d682e549c");
        assertEquals("9774d56d682e549c", tools.GetAndroidId());
        assertEquals(uuidOf("9774d56d682e549c"), tools.GetUUID());
    }

    @Test
    public void getCheckUUIDGivesBackTheSavedId() throws Exception {
        // The id changes after SaveUUID, so a match with "first" shows GetCheckUUID reads the
        // stored value and not the live id.
        setAndroidId("first");
        tools.SaveUUID();
        setAndroidId("second");
        assertTrue(SaveUtil.getSharedPreferencesUUID(game).startsWith("ARTRIXPOKER"));
        assertEquals(uuidOf("first"), tools.GetCheckUUID());
    }

    @Test
    public void getCheckUUIDFallsBackOrReadsTheSdCard() throws Exception {
        setAndroidId("first");
        tools.SaveUUID();
        String saved = SaveUtil.getSharedPreferencesUUID(game);
        // The regex dot matches the one character after the tag and replaces it with x, which
        // corrupts the stored entry. GetCheckUUID should then fall back to the current id.
        SaveUtil.saveSharedPreferencesUUID(game, saved.replaceFirst("ARTRIXPOKER.", "ARTRIXPOKERx"));
        setAndroidId("second");
        assertEquals(uuidOf("second"), tools.GetCheckUUID());

        // Once write permission is granted, SaveUUID is expected to keep a copy on external
        // storage as well. GetCheckUUID recovers that copy after the preference is emptied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setAndroidId("first");
        tools.SaveUUID();
        SaveUtil.saveSharedPreferencesUUID(game, "");
        setAndroidId("second");
        assertEquals(uuidOf("first"), tools.GetCheckUUID());
    }

    @Test
    public void selectPhotoWritesTheChosenPictureForUnity() throws Exception {
        File path = new File(game.getCacheDir(), "avatar.png");
        tools.SelectPhoto("PhotoAlbum", path.getPath(), "HeadIcon");
        // SelectPhoto on the plugin only starts the activity. Building the activity from that
        // intent runs onCreate, which opens the picker.
        SelectPhoto select = Robolectric.buildActivity(SelectPhoto.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        assertEquals(Intent.ACTION_PICK, shadowOf(select).getNextStartedActivityForResult().intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 64x48 PNG, so the registered stream decodes to a bitmap.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(game.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(select).receiveResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                Activity.RESULT_OK, new Intent().setData(picked));
        // sent reads the Unity log, so finding the path shows that the message reached
        // HeadIcon.OnSelectPhoto.
        assertEquals(path.getPath(), sent("HeadIcon", "OnSelectPhoto").get(0));
        assertTrue(path.length() > 0);
        assertTrue(select.isFinishing());

        path.delete();
        tools.SelectPhoto("PhotoAlbum", path.getPath(), "HeadIcon");
        select = Robolectric.buildActivity(SelectPhoto.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // With invalid data disallowed, decoding the "text" bytes returns null, which takes the
        // null-bitmap branch.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(game.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("text".getBytes()));
        shadowOf(select).receiveResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                Activity.RESULT_OK, new Intent().setData(picked));
        // The count stays at one, from the first pick, and the deleted file stays absent: a failed
        // decode writes nothing.
        assertEquals(1, sent("HeadIcon", "OnSelectPhoto").size());
        assertFalse(path.exists());
        assertTrue(select.isFinishing());

        tools.SelectPhoto("takephoto", path.getPath(), "HeadIcon");
        select = Robolectric.buildActivity(SelectPhoto.class, shadowOf(game).getNextStartedActivity()).setup().get();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(select).getNextStartedActivityForResult().intent.getAction());
        // A cancelled camera result with null data writes nothing but still finishes the activity.
        shadowOf(select).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        assertEquals(1, sent("HeadIcon", "OnSelectPhoto").size());
        assertFalse(path.exists());
        assertTrue(select.isFinishing());
    }
}
