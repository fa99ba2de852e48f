/*
 * Robolectric tests of the loading and unloading receipt screens. Each test logs in, opens a stop
 * fragment with the same arguments bundle, presses Next to reach a receipt, starts the trip from
 * Done, then fills quantities, reasons, serial number, signature or photo and saves. The outcome
 * is checked in the local tables: PackageLine and PackageLineDetail rows, the UploadSign queue and
 * the LiveStream status updates. Every helper tap is followed by half a second of idling, and
 * leaveWhileSaving holds a database transaction open so the save is still waiting when the receipt
 * is popped.
 */
package com.alex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alex.app.db.DatabaseHelper;
import com.alex.app.db.structure.LiveStream;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.UploadSign;
import com.alex.app.fragments.FragmentTasks;
import com.alex.app.fragments.LoadingReceiptFragment;
import com.alex.app.fragments.ReceiptListFragment;
import com.alex.app.fragments.StopLoadFragment;
import com.alex.app.fragments.StopUnloadFragment;
import com.alex.app.fragments.UnloadingReceiptFragment;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7, J8: loading and unloading receipts, with quantities, serial no, signature and photo. */
public class ReceiptTest extends AppTest {

    /**
     * All stops in these tests belong to this trip.
     */
    private static final String TRIP = "T-1001-1";

    /**
     * The fragment in the container is the screen on top; tests poll it to see where a tap led.
     */
    static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the stop with the arguments StopListFragment gives it, then presses its Next. */
    static Fragment next(MainActivity main, Fragment stop, int type, String taskId, String tag) {
        // The tests pass type 1 with StopLoadFragment and type 2 with StopUnloadFragment, along
        // with the trip, the driver and the task id.
        Bundle b = new Bundle();
        b.putInt("type", type);
        b.putString("tripNo", TRIP);
        b.putString("driverId", USER);
        b.putString("task_id", taskId);
        stop.setArguments(b);
        main.changeFragment(stop, true, true, tag);
        // Idling before Next lets the stop bind its view; the fragment returned is whatever Next
        // opened, a receipt list or a receipt.
        idle();
        main.findViewById(R.id.btnNext).performClick();
        idle();
        return current(main);
    }

    /** Taps the view and lets half a second pass, as a driver does (the screens post delayed work). */
    static void click(View v) {
        v.performClick();
        // Half a second of main-looper time runs the delayed work the screen posted for this tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Done on a trip not started yet asks to start it; Yes starts it. */
    private static void startTripFromDone(View receipt) {
        click(receipt.findViewById(R.id.btnDone));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnYes));
    }

    /** Types a quantity into row 0 through its edit and save icons. */
    private static void quantity(View receipt, int edit, int field, int save, String value) {
        RecyclerView list = receipt.findViewById(R.id.recyclerView);
        // Only row 0 is touched; an empty value clears its quantity, which the unloading test
        // relies on.
        click(list.getChildAt(0).findViewById(edit));
        ((EditText) list.getChildAt(0).findViewById(field)).setText(value);
        click(list.getChildAt(0).findViewById(save));
    }

    /** Draws a stroke on the signature pad of the dialog that tapping the signature opens, and keeps it. */
    private static void sign(View receipt) {
        click(receipt.findViewById(R.id.imgSign));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View pad = dialog.findViewById(R.id.signature_pad);
        // All three events share the down time t and move 10 ms apart, so the pad sees one stroke
        // from (10,10) through (60,40) to (120,30).
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 30, 0));
        click(dialog.findViewById(R.id.layoutDone));
    }

    /** Taps Done and goes back from the receipt while its save waits for the database. */
    private void leaveWhileSaving(MainActivity main) {
        // A transaction opened on the app's database before Done keeps the save's writes waiting;
        // the receipt is popped meanwhile, and ending the transaction lets the save finish after
        // its screen is gone.
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
        db.beginTransaction();
        click(current(main).getView().findViewById(R.id.btnDone));
        main.getSupportFragmentManager().popBackStackImmediate();
        // Marked successful only so that endTransaction commits rather than rolls back; the test
        // itself writes nothing.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private static SafeJSONObject line(String taskId, String entryNo) {
        return PackageLine.getPackageLines(TRIP, taskId, entryNo);
    }

    /**
     * Scans the LiveStream rows for a task_status_update of this task with this status and returns
     * true on the first match, false when there is none.
     */
    private static boolean streamed(String taskId, String status) {
        SafeJSONArray rows = LiveStream.getLiveStream(null);
        for (int i = 0; i < rows.length(); i++) {
            SafeJSONObject r = rows.getJSONObject(i);
            if (r.getString("task_id").equals(taskId) && r.getString("status").equals(status)
                    && r.getString("stream_type").equals("task_status_update")) return true;
        }
        return false;
    }

    @Test
    public void loadingReceiptFromTheListIsSavedWithSignatureAndPhotoAndQueued() throws Exception {
        MainActivity main = logIn();
        // A second package line on the loading stop, stored as trip/detail stores one.
        PackageLine.handlePackageLine(TRIP, "2001", new SafeJSONObject("{\"entryNo\":\"E-4009\",\"receiptNo\":\"R-4009\","
                + "\"external\":0,\"details\":[{\"unitOfMeasure\":\"BLOK\",\"translatedCode\":\"Block pallet\","
                + "\"deliveredQuantity\":0,\"receivedQuantity\":0,\"reasonMandatory\":\"0\",\"balanceAfter\":0}]}"));
        // A loading stop with two package lines opens the receipt list first instead of a receipt.
        Fragment list = next(main, new StopLoadFragment(), 1, "2001", "taskLoad");
        assertTrue(list instanceof ReceiptListFragment);
        // Row 0 opens E-4001's receipt; its Done reads Next because another line follows.
        click(((RecyclerView) list.getView().findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.layoutMain));
        Fragment receipt = current(main);
        assertTrue(receipt instanceof LoadingReceiptFragment);
        View v = receipt.getView();
        assertEquals(app.getString(R.string.next), ((TextView) v.findViewById(R.id.btnDone)).getText().toString());

        startTripFromDone(v);
        // The serial number is edited and saved through its own icons and is stored as the line's
        // receiptNo.
        click(v.findViewById(R.id.editSerialNo));
        ((EditText) v.findViewById(R.id.etSerialNo)).setText("SN-77");
        click(v.findViewById(R.id.saveSerialNo));
        ((EditText) v.findViewById(R.id.etComments)).setText("two pallets damaged");
        quantity(v, R.id.imgLoadEdit, R.id.etLoad, R.id.imgSaveLoad, "5");
        sign(v);

        // The photo: the camera app writes the file the FileProvider URI names, then answers.
        click(v.findViewById(R.id.btnCamera));
        // The camera intent is taken from the started activities; the test writes a 40 by 30 JPEG
        // under the URI's last path segment in external storage, as the camera app would.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.alex.app.provider", out.getAuthority());
        try (FileOutputStream os = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), out.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The result carries no data, so the screen reads the file its URI named; the photo view
        // then gets a drawable.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        ImageView photo = v.findViewById(R.id.imgCamera);
        waitUntil("the photo", () -> photo.getDrawable() != null);

        // Next saves this receipt and opens the next line's; Done there finishes the stop.
        click(v.findViewById(R.id.btnDone));
        // The next receipt is a new LoadingReceiptFragment, hence the identity check against the
        // first one.
        waitUntil("the next receipt", () -> current(main) instanceof LoadingReceiptFragment && current(main) != receipt);
        click(current(main).getView().findViewById(R.id.btnDone));
        waitUntil("back before the stop", () -> !(current(main) instanceof LoadingReceiptFragment));
        // Done on the last line finishes the stop and leaves FragmentTasks on top.
        assertTrue(current(main) instanceof FragmentTasks);

        SafeJSONObject saved = line("2001", "E-4001");
        assertEquals("SN-77", saved.getString("receiptNo"));
        assertEquals("two pallets damaged", saved.getString("comment"));
        assertEquals("1", saved.getString("is_receipt_filled"));
        // The signature name starts with Sig_, the task id and the entry number, and the file lies
        // under Pictures/SignaturePad; attachments holds the photo's full path.
        assertTrue(saved.getString("signature").startsWith("Sig_2001_E-4001_"));
        File signature = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "SignaturePad/" + saved.getString("signature"));
        assertTrue(signature.length() > 0);
        assertTrue(new File(saved.getString("attachments")).length() > 0);
        assertEquals("5", PackageLineDetail.getPackageDetail("E-4001").getJSONObject(0).getString("receivedQuantity"));
        // The signature and photo are queued in UploadSign with the same names the line stores.
        SafeJSONObject upload = UploadSign.getUploadSignatures().getJSONObject(0);
        assertEquals("E-4001", upload.getString("entryNo"));
        assertEquals(saved.getString("signature"), upload.getString("signature"));
        assertEquals(saved.getString("attachments"), upload.getString("attachments"));
        // The loading stop gets status "25" and the following unloading stop "23".
        assertTrue(streamed("2001", "25"));
        assertTrue(streamed("2002", "23"));
    }

    @Test
    public void unloadingReceiptIsSavedWithItsReasonAndSignature() {
        MainActivity main = logIn();
        // The unloading stop opens its receipt directly after Next.
        Fragment receipt = next(main, new StopUnloadFragment(), 2, "2002", "taskLoadSender");
        assertTrue(receipt instanceof UnloadingReceiptFragment);
        View v = receipt.getView();
        startTripFromDone(v);
        quantity(v, R.id.imgUnloadEdit, R.id.etUnload, R.id.imgSaveUnload, "6");
        // The no-room reason takes a text, stored below as position "4" with that text.
        click(v.findViewById(R.id.rdNoRoom));
        ((EditText) v.findViewById(R.id.etNoRoom)).setText("trailer full");
        sign(v);
        click(v.findViewById(R.id.btnDone));
        waitUntil("back before the stop", () -> !(current(main) instanceof UnloadingReceiptFragment));
        assertTrue(current(main) instanceof FragmentTasks);

        SafeJSONObject saved = line("2002", "E-4002");
        assertEquals("4", saved.getString("load_reason_position"));
        assertEquals("trailer full", saved.getString("load_reason"));
        assertEquals("1", saved.getString("is_receipt_filled"));
        assertEquals("6", PackageLineDetail.getPackageDetail("E-4002").getJSONObject(0).getString("deliveredQuantity"));
        assertEquals(saved.getString("signature"), UploadSign.getUploadSignatures().getJSONObject(0).getString("signature"));
        // The finished unloading stop streams status "25".
        assertTrue(streamed("2002", "25"));
    }

    @Test
    public void aLoadingReceiptLeftWhileItsSaveRunsIsStillSaved() {
        MainActivity main = logIn();
        View v = next(main, new StopLoadFragment(), 1, "2001", "taskLoad").getView();
        startTripFromDone(v);
        sign(v);
        leaveWhileSaving(main);
        // The status update proves the save ran to the end although its screen was popped first.
        waitUntil("the stop done", () -> streamed("2001", "25"));
    }

    @Test
    public void unloadingAsksForAReasonWhenOnlyOneSideMovesAndForASignatureUnlessNotPresent() {
        MainActivity main = logIn();
        View v = next(main, new StopUnloadFragment(), 2, "2002", "taskLoadSender").getView();
        startTripFromDone(v);
        // Both sides moved: no reason needed even with N/A, but a signature is.
        quantity(v, R.id.imgUnloadEdit, R.id.etUnload, R.id.imgSaveUnload, "6");
        quantity(v, R.id.imgLoadEdit, R.id.etLoad, R.id.imgSaveLoad, "6");
        // With both quantities but no signature, Done shows the sign_alert toast and opens the
        // signature pad; imgCancel closes it.
        click(v.findViewById(R.id.btnDone));
        assertEquals(app.getString(R.string.sign_alert), ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.signature_pad));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.imgCancel));

        // Only delivered: N/A is no reason; the container dialog sends the driver to pick one.
        quantity(v, R.id.imgLoadEdit, R.id.etLoad, R.id.imgSaveLoad, "");
        click(v.findViewById(R.id.btnDone));
        // OK on the container dialog puts the reason_must_be_selected error on the no-containers
        // option.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        assertEquals(app.getString(R.string.reason_must_be_selected), ((RadioButton) v.findViewById(R.id.rdNoCont)).getError());
        // A chosen reason with a text field needs its text.
        click(v.findViewById(R.id.rdAgreed));
        click(v.findViewById(R.id.btnDone));
        assertEquals(app.getString(R.string.under_the_agreement_empty), ((EditText) v.findViewById(R.id.etUnderAgreement)).getError());
        click(v.findViewById(R.id.rdOther));
        click(v.findViewById(R.id.btnDone));
        assertEquals(app.getString(R.string.other_empty), ((EditText) v.findViewById(R.id.etOther)).getError());
        // None of the refused Done taps marked the receipt filled.
        assertFalse("1".equals(line("2002", "E-4002").getString("is_receipt_filled")));

        // "No containers" needs no text; "receiver not present" saves without a signature.
        click(v.findViewById(R.id.rdNoCont));
        // The pad's not-present option replaces the signature, so the save goes on with none.
        click(v.findViewById(R.id.imgSign));
        Dialog pad = ShadowDialog.getLatestDialog();
        click(pad.findViewById(R.id.rdNotPresent));
        click(pad.findViewById(R.id.layoutDone));
        // Left while its save runs, the receipt is still saved to the end.
        leaveWhileSaving(main);
        waitUntil("the stop done", () -> streamed("2002", "25"));
        SafeJSONObject saved = line("2002", "E-4002");
        assertEquals("1", saved.getString("is_receipt_filled"));
        // No containers is stored as position "2", not present as sign_reason "2", with an empty
        // signature and nothing queued for upload.
        assertEquals("2", saved.getString("load_reason_position"));
        assertEquals("2", saved.getString("sign_reason"));
        assertEquals("", saved.getString("signature"));
        assertNull(UploadSign.getUploadSignatures());
    }

    @Test
    public void aSignatureAndPhotoNotOnTheDeviceAreLoadedFromTheServer() throws Exception {
        // The receipt was signed elsewhere: the server has both files for E-4002.
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // The same JPEG bytes serve as both the signature and the photo.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        RequestBody file = RequestBody.create(MediaType.parse("image/jpeg"), jpg.toByteArray());
        // Posts both files to the test server as a multipart form keyed by trip, task and entry,
        // as another device would.
        new OkHttpClient().newCall(new okhttp3.Request.Builder().url(baseUrl() + "signature/update")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("tripNo", TRIP)
                        .addFormDataPart("task_id", "2002").addFormDataPart("entryNo", "E-4002")
                        .addFormDataPart("signature", "s.jpg", file).addFormDataPart("attachments", "p.jpg", file).build())
                .build()).execute().close();
        MainActivity main = logIn();
        // Login downloads the line with the signature named from the entry number, "_signature_"
        // and the uploaded file name.
        assertEquals("E-4002_signature_s.jpg", line("2002", "E-4002").getString("signature"));
        View v = next(main, new StopUnloadFragment(), 2, "2002", "taskLoadSender").getView();
        ImageView sign = v.findViewById(R.id.imgSign), photo = v.findViewById(R.id.imgCamera);
        // Both images are loaded asynchronously, so the test polls for their drawables.
        waitUntil("both images", () -> sign.getDrawable() != null && photo.getDrawable() != null);
        // A signed receipt is read only.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.btnCamera).getVisibility());
        assertFalse(v.findViewById(R.id.rdOther).isEnabled());
    }
}
