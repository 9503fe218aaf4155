/*
 * A short-lived activity that opens the camera or the image picker as soon as it is created, waits
 * for the one result, saves the picture as a PNG at the caller's path and then closes. All its
 * input comes from the launching intent's extras type, path and scriptObj. The request code chosen
 * in onCreate tells onActivityResult how to read the bitmap.
 */
package com.seltebex.texaspoker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * 选择图片：PhotoAlbum 从相册选取，takephoto 用相机拍摄；图片写到 path，再通知 Unity 的 scriptObj.OnSelectPhoto。
 * */
public class SelectPhoto extends Activity {
    /**
     * These request codes tell onActivityResult which launch a result answers. Camera results
     * carry a bitmap extra, and picker results carry a content URI.
     */
    private static final int REQUEST_ALBUM = 1;
    private static final int REQUEST_CAMERA = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any type other than exactly "takephoto", a missing extra included, opens the album
        // picker.
        if ("takephoto".equals(getIntent().getStringExtra("type"))) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    REQUEST_ALBUM);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or one with null data skips the write and the message, but the
        // activity still finishes.
        if (resultCode == RESULT_OK && data != null) {
            String path = getIntent().getStringExtra("path");
            try {
                Bitmap bitmap;
                if (requestCode == REQUEST_CAMERA) {
                    bitmap = (Bitmap) data.getExtras().get("data");
                } else {
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
                // decodeStream returns null for data it cannot decode. Throwing here sends that
                // case to the catch, so no file is written and Unity gets no message.
                if (bitmap == null) throw new IOException("No picture to write at " + path);
                OutputStream out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                // The message goes out only after the PNG is written and closed, so the script can
                // read the file at path.
                UnityPlayer.UnitySendMessage(getIntent().getStringExtra("scriptObj"), "OnSelectPhoto", path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on every outcome, so the activity never stays on screen after its one result.
        finish();
    }
}
