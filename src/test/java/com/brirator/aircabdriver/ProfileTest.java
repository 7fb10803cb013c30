/*
 * Robolectric tests for the profile screen, profile editing with validation and save failures,
 * picking, cropping and uploading a photo, the QR profile link, and the help screen's mail and
 * phone actions. openProfile seeds a driver with the given fields, signs in, opens ProfileActivity
 * and waits until the driver has loaded. edit() must come after it, since it clicks that profile's
 * edit button and builds EditProfileActivity from the intent started for a result. Saved values
 * are checked by reading the Driver and _User records back from TestBackend.
 */
package com.brirator.aircabdriver;

import static com.brirator.aircabdriver.TestBackend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.brirator.aircabdriver.activity.CropImageActivity;
import com.brirator.aircabdriver.activity.EditProfileActivity;
import com.brirator.aircabdriver.activity.HelpActivity;
import com.brirator.aircabdriver.activity.QrActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Tests: profile (edit, photo, QR link), settings, help; the settings are in TripTest. */
public class ProfileTest extends AppTest {

    /**
     * Set by openProfile and used by edit(); it also receives the edit screen's result.
     */
    ProfileActivity profile;

    /**
     * A name/value pair giving the driver an img_profile file, spread as PHOTO[0] and PHOTO[1]
     * into openProfile. It lets a save get past the photo requirement that
     * namesAndAPhotoAreRequired runs into.
     */
    static final Object[] PHOTO = {"img_profile", TestBackend.fields("__type", "File", "name", "foto.png",
            "url", "http://127.0.0.1:1337/parse/files/aircab/foto.png")};

    void openProfile(Object... driverFields) {
        driver = TestBackend.driver(driverFields);
        TestBackend.signIn(driver);
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The edit button becomes visible only once the driver has loaded.
        waitFor("the driver", () -> profile.findViewById(R.id.editProfileBtn).getVisibility() == View.VISIBLE);
    }

    EditProfileActivity edit() {
        profile.findViewById(R.id.editProfileBtn).performClick();
        return Robolectric.buildActivity(EditProfileActivity.class, shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Returns the TextInputLayout's error as a String, or null when no error is set.
     */
    static String error(Activity activity, int layout) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void editsTheNamesAndTheIdNumberOfItsCompany() throws Exception {
        // A company pointer makes the badge number field visible and required.
        openProfile(PHOTO[0], PHOTO[1], "company", TestBackend.pointer("Company", "XmyHSNAuOu"));
        assertEquals("Juan Pérez", text(profile, R.id.nameView));
        EditProfileActivity edit = edit();
        assertEquals("Juan", ((EditText) edit.findViewById(R.id.nameEdit)).getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.til_idNumber).getVisibility());

        edit.findViewById(R.id.updateBtn).performClick();
        // With the company set, an empty badge number blocks the save with this error.
        assertEquals("Escriba su numero de gafete", error(edit, R.id.til_idNumber));
        ((EditText) edit.findViewById(R.id.idNumberEdit)).setText("1234");
        ((EditText) edit.findViewById(R.id.nameEdit)).setText("Luis");
        edit.findViewById(R.id.updateBtn).performClick();
        waitFor("the update", edit::isFinishing);
        assertEquals("Perfil Actualizado", ShadowToast.getTextOfLatestToast());
        // A save writes to both records: id_number as an int on Driver and firstName on _User.
        assertEquals(1234, TestBackend.get("Driver", driver.driverId).getInt("id_number"));
        assertEquals("Luis", TestBackend.get("_User", driver.userId).getString("firstName"));

        // Passing the result back makes the profile show the new first name with the old last
        // name.
        shadowOf(profile).receiveResult(edit.getIntent(), Activity.RESULT_OK, edit.getIntent());
        assertEquals("Luis Pérez", text(profile, R.id.nameView));
    }

    @Test
    public void aFailedSaveKeepsTheScreenOpen() throws Exception {
        // An ACL that lets anyone read but no one write, used to make a save fail.
        JSONObject readOnly = TestBackend.fields("*", TestBackend.fields("read", true));
        openProfile(PHOTO[0], PHOTO[1], "company", TestBackend.pointer("Company", "XmyHSNAuOu"), "ACL", readOnly);
        EditProfileActivity edit = edit();
        ((EditText) edit.findViewById(R.id.idNumberEdit)).setText("1234");
        ((EditText) edit.findViewById(R.id.nameEdit)).setText("Luis");
        edit.findViewById(R.id.updateBtn).performClick();
        // The update button reappears when the save attempt ends, whether it succeeds or fails.
        waitFor("the driver's refusal", () -> edit.findViewById(R.id.updateBtn).getVisibility() == View.VISIBLE);
        assertEquals("Ocurrió un error, intente de nuevo", ShadowToast.getTextOfLatestToast());
        // The Driver save failed and the user's name is unchanged, so the _User was not written.
        assertEquals("Juan", TestBackend.get("_User", driver.userId).getString("firstName"));

        // Makes the Driver writable and the _User read-only, so the second attempt fails on the
        // user's save.
        TestBackend.update("Driver", driver.driverId, "ACL", TestBackend.fields("*", TestBackend.fields("read", true, "write", true)));
        TestBackend.update("_User", driver.userId, "ACL", readOnly);
        edit.findViewById(R.id.updateBtn).performClick();
        waitFor("the user's refusal", () -> edit.findViewById(R.id.updateBtn).getVisibility() == View.VISIBLE);
        // A failure on either record leaves the edit screen open.
        assertFalse(edit.isFinishing());
        assertEquals("Juan", TestBackend.get("_User", driver.userId).getString("firstName"));
    }

    @Test
    public void namesAndAPhotoAreRequired() {
        openProfile();
        EditProfileActivity edit = edit();
        // Without a company, the badge number field is hidden and not required.
        assertEquals(View.GONE, edit.findViewById(R.id.til_idNumber).getVisibility());
        ((EditText) edit.findViewById(R.id.nameEdit)).setText("");
        edit.findViewById(R.id.updateBtn).performClick();
        assertEquals("Escriba su nombre", error(edit, R.id.til_name));
        ((EditText) edit.findViewById(R.id.nameEdit)).setText("Juan");
        ((EditText) edit.findViewById(R.id.lastNameEdit)).setText("");
        edit.findViewById(R.id.updateBtn).performClick();
        // Fields are checked in order: name, then last name. The name error is cleared once the
        // name is filled in.
        assertNull(error(edit, R.id.til_name));
        assertEquals("Escriba su apellido", error(edit, R.id.til_lastName));
        ((EditText) edit.findViewById(R.id.lastNameEdit)).setText("Pérez");
        edit.findViewById(R.id.updateBtn).performClick();
        // With both names filled but no photo, the save stops with a toast and the button stays
        // available.
        assertEquals("Su perfil debe tener una foto", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.updateBtn).getVisibility());
    }

    @Test
    public void aPhotoFromTheGalleryIsCroppedAndUploaded() throws Exception {
        openProfile();
        EditProfileActivity edit = edit();
        // With the camera denied, choosing item 1 asks for both the camera and storage
        // permissions.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        edit.findViewById(R.id.editImageBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(edit).getLastRequestedPermission().requestedPermissions);

        // Once these permissions are granted, item 1 opens a chooser for a picture instead.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.findViewById(R.id.editImageBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());

        // A 60×40 PNG in the cache stands in for the picked image.
        File picture = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the file's Uri makes the edit screen start the crop screen for it.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class,
                shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
        crop.findViewById(R.id.rotateLeftBtn).performClick();
        crop.findViewById(R.id.doneBtn).performClick();
        // Rotating and then confirming writes a non-empty file named "cropped" to the cache and
        // finishes the crop screen.
        waitFor("the crop", crop::isFinishing);
        assertTrue(new File(app.getCacheDir(), "cropped").length() > 0);
        ImageView photo = edit.findViewById(R.id.profileImage);
        waitFor("the photo", () -> photo.getDrawable() instanceof BitmapDrawable);

        edit.findViewById(R.id.updateBtn).performClick();
        waitFor("the upload", edit::isFinishing);
        // On save, the photo is uploaded and the driver's img_profile URL ends in profile.png.
        assertTrue(TestBackend.get("Driver", driver.driverId).getJSONObject("img_profile").getString("url").endsWith("profile.png"));
    }

    @Test
    public void theProfileLinkIsAQrOfTheUrlAndDriver() throws Exception {
        openProfile();
        profile.findViewById(R.id.profileLinkBtn).performClick();
        QrActivity qr = Robolectric.buildActivity(QrActivity.class, nextStarted()).setup().get();
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrImage)).getDrawable()).getBitmap();
        // The QR is drawn at 512×512, and all of its pixels are handed to ZXing for decoding.
        assertEquals(512, code.getWidth());
        int[] pixels = new int[512 * 512];
        code.getPixels(pixels, 0, 512, 0, 0, 512, 512);
        // PURE_BARCODE tells the reader the image holds only the code, with no need to locate it.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(512, 512, pixels))),
                java.util.Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertEquals(app.getString(R.string.profile_link_base_url) + driver.driverId, decoded);
    }

    @Test
    public void helpWritesAndCalls() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.email).performClick();
        // If no app handles mailto, clicking email starts nothing.
        assertNull(nextStarted());
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Mail";
        // Registers a mail app for the mailto intent so the email action has a target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        help.findViewById(R.id.email).performClick();
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The message goes to the support address as the first EXTRA_EMAIL entry.
        assertEquals("support@company.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        help.findViewById(R.id.phone2).performClick();
        // Without the CALL_PHONE permission, a phone number click requests it instead of dialling.
        assertNotNull(shadowOf(help).getLastRequestedPermission());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        help.findViewById(R.id.phone1).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Once granted, the call uses the number shown in the phone1 view.
        assertEquals("tel:" + text(help, R.id.phone1), call.getDataString());
    }
}
