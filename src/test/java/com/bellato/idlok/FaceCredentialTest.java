package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bellato.idlok.liveness.LivenessActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * The FaceLok credential of the settings: a selfie from LivenessActivity and a name enrol it at the
 * service and give the door accounts the picture; the same screen deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceCredentialTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * LivenessActivity ends, as after a live face, with the picture it took.
     */
    private static void selfie(Ui ui, byte[] picture) {
        Activity liveness = ui.activity();
        assertTrue(liveness instanceof LivenessActivity);
        liveness.setResult(Activity.RESULT_OK, new Intent().putExtra("PHOTO", picture));
        liveness.finish();
        ui.settle();
    }

    @Test
    public void aSelfieAndANameEnrolTheFaceAndDeleteRemovesIt() throws Exception {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        ui.menu("main_menu_settings").tap("settings_menu_biometric");
        assertEquals(View.GONE, ui.view("biometric_credential_submit_button").getVisibility());

        byte[] picture = jpeg();
        ui.tap("biometric_credential_picture_tumbnail");
        selfie(ui, picture);
        ui.type("biometric_credential_name", "Alice at work").tap("biometric_credential_submit_button");
        assertEquals("Enroll biometric successful", ui.toast());

        // The screen now shows the credential the service keeps
        assertEquals("Delete", ((Button) ui.view("biometric_credential_submit_button")).getText().toString());
        assertEquals("Alice at work", ((EditText) ui.view("biometric_credential_name")).getText().toString());
        assertFalse(ui.view("biometric_credential_name").isEnabled());
        // The holder of alice's door account has the picture, shown with her pass from Carol
        JSONObject pass = new JSONObject(StandIn.post("/IdACS-2.7.01/web/27c/GetCurrentVisitorPass",
                "{\"uinIdComplete\":\"2000000001\"}"));
        assertEquals(Base64.getEncoder().encodeToString(picture), pass.getString("AccountImage"));

        ui.tap("biometric_credential_submit_button");
        assertEquals("Delete biometric successful", ui.toast());
        assertEquals(View.GONE, ui.view("biometric_credential_submit_button").getVisibility());
        assertTrue(ui.view("biometric_credential_name").isEnabled());
    }
}
