/*
 * Robolectric tests that drive the main screen the way a user would. A test taps a thumbnail slot,
 * picks a dialog item through Host, and delivers activity results. It then waits until the change
 * reaches the in-memory plate, the database through CardService, and the thumbnail row. Host.reset
 * and Host.start run before each test, and each test expects the current plate to begin with six
 * cards. The Gallery provider answers the album query and the camera file scan. photo writes
 * solid-colour JPEGs, so a thumbnail's pixels show which image arrived.
 */
package com.seltarel.app.makeachoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.seltarel.app.makeachoice.db.CardService;
import com.seltarel.app.makeachoice.entity.Card;
import com.seltarel.app.makeachoice.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Adding, changing and deleting cards (J5-J8) through the helper's dialogs and onActivityResult. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    /**
     * Reassigned when a test recreates the activity, so helpers such as thumb read the live
     * instance.
     */
    MakeAChoiceActivity main;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        main = Host.start();
        // Registered under MediaStore.AUTHORITY, so content Uris of the media provider, such as
        // the picked image, reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @Test
    public void aTextCardJoinsThePlateTheWheelAndTheRow() {
        // With six cards, slot 6 is the question mark, so the add dialog opens; item 0 adds a text
        // card.
        main.imageViews.get(6).performClick();
        Host.choose(0);
        Host.enterText("再来一次");
        // The add finishes asynchronously, so the test polls until the seventh card appears before
        // checking the row.
        Host.waitFor(() -> App.app.plate.getCards().size() == 7);
        Host.thumbsShown(main);

        Card card = App.app.plate.getCards().get(6);
        assertEquals("再来一次", card.getText());
        assertEquals(Card.Type.Text, card.getType());
        assertTrue(contains(main.getResources().getIntArray(R.array.card_colors), card.getColor()));
        // Pixel (1, 1) of the new thumbnail must have the card's colour.
        assertEquals(card.getColor(), thumb(6).getPixel(1, 1));
        assertEquals(7, CardService.getInstance().getByPlate(App.app.plate).size());
        assertNotNull(main.rouletteWheelView.getRouletteWheel().getWheelBitmap());
    }

    @Test
    public void anEmptyTextAddsNothing() {
        main.imageViews.get(6).performClick();
        Host.choose(0);
        Host.enterText("");
        // An empty text is refused with a toast, and both the database and the plate keep six
        // cards.
        Host.waitFor(() -> "没有输入".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, CardService.getInstance().getByPlate(App.app.plate).size());
        assertEquals(6, App.app.plate.getCards().size());
    }

    @Test
    public void aPhotoFromTheAlbumBecomesACard() throws IOException {
        // Gallery returns this path from its DATA query, which is where photoPath reads it.
        Gallery.path = photo(new File(main.getCacheDir(), "album.jpg"), Color.GREEN);
        main.imageViews.get(6).performClick();
        Host.choose(1);
        // While the album is open the idle-ad check stops; it starts again when the screen resumes.
        assertFalse(main.mHandler.hasCallbacks(main.helper.checkAdTime));
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Gallery.query ignores the Uri, so any media Uri yields the path set above.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Pausing and resuming adds the ad check again, which the next assertion expects.
        Host.controller.pause().resume();
        assertTrue(main.mHandler.hasCallbacks(main.helper.checkAdTime));

        Host.waitFor(() -> App.app.plate.getCards().size() == 7);
        Host.thumbsShown(main);
        Card card = App.app.plate.getCards().get(6);
        assertEquals(Card.Type.Picture, card.getType());
        assertGreen(thumb(6));
        // The stored image is expected to be scaled to the screen width in pixels.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels,
                CardService.getInstance().getImage(card).getWidth());
    }

    @Test
    public void aPhotoFromTheCameraBecomesACardAndACancelledOneAddsNothing() throws IOException {
        main.imageViews.get(6).performClick();
        Host.choose(2);
        IntentForResult take = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        assertNotNull(take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Gallery.scanned holds the path recorded when the camera's output file was scanned. The
        // photo is written there before the result is delivered.
        photo(new File(Gallery.scanned), Color.GREEN);
        // A camera result carries no data Intent; onActivityResult reads photoFile() instead.
        shadowOf(main).receiveResult(take.intent, Activity.RESULT_OK, null);
        Host.waitFor(() -> App.app.plate.getCards().size() == 7);
        Host.thumbsShown(main);
        assertGreen(thumb(6));

        // With seven cards, slot 7 is now the question mark.
        main.imageViews.get(7).performClick();
        Host.choose(2);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED returns early in onActivityResult, so the count stays at 7.
        assertEquals(7, CardService.getInstance().getByPlate(App.app.plate).size());
    }

    @Test
    public void aCardsTextColourAndPictureChangeAndItCanBeDeleted() throws IOException {
        // For an existing card, this test uses item 0 to edit the text, 1 for the colour picker, 3
        // for a camera photo and 4 to delete.
        Card first = App.app.plate.getCards().get(0);
        main.imageViews.get(0).performClick();
        Host.choose(0);
        Host.enterText("改过");
        Host.waitFor(() -> "改过".equals(CardService.getInstance().getById(first.getId()).getText()));

        main.imageViews.get(0).performClick();
        Host.choose(1);
        IntentForResult colour = shadowOf(main).getNextStartedActivityForResult();
        // 7 is REQUEST_COLOR in MakeAChoiceActivity.
        assertEquals(7, colour.requestCode);
        // Builds the picker from the Intent the main screen started and taps the first swatch of
        // the third row.
        ColorActivity picker = Robolectric.buildActivity(ColorActivity.class, colour.intent).setup().get();
        ((ViewGroup) picker.findViewById(R.id.ani3)).getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        // The picker's own result code and Intent are handed back, so the colour arrives exactly
        // as ColorActivity set it.
        shadowOf(main).receiveResult(colour.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // That swatch is colour index 4, because ColorActivity numbers its swatches across the
        // rows in order.
        final int chosen = main.getResources().getIntArray(R.array.card_colors)[4];
        // Both the stored colour and the redrawn thumbnail update asynchronously, so the test
        // waits for both.
        Host.waitFor(() -> CardService.getInstance().getById(first.getId()).getColor() == chosen
                && thumb(0).getPixel(1, 1) == chosen);

        main.imageViews.get(0).performClick();
        Host.choose(3);
        IntentForResult take = shadowOf(main).getNextStartedActivityForResult();
        photo(new File(Gallery.scanned), Color.GREEN);
        shadowOf(main).receiveResult(take.intent, Activity.RESULT_OK, null);
        Host.waitFor(() -> CardService.getInstance().getById(first.getId()).getType() == Card.Type.Picture);
        Host.waitFor(() -> Color.green(thumb(0).getPixel(1, 1)) > 200);
        // A new picture replaces the card rather than adding one, so the count stays at six.
        assertEquals(6, App.app.plate.getCards().size());

        main.imageViews.get(0).performClick();
        Host.choose(1);
        // Once the card is a picture, the colour item is refused with a toast.
        Host.waitFor(() -> "文字才能修改背景".equals(ShadowToast.getTextOfLatestToast()));

        main.imageViews.get(0).performClick();
        Host.choose(4);
        // Checked without waiting: deletion is expected to take effect at once, both in memory and
        // in the database.
        assertEquals(5, App.app.plate.getCards().size());
        assertNull(CardService.getInstance().getById(first.getId()));
        Host.thumbsShown(main);
    }

    @Test
    public void aCardBeingChangedComesBackAfterTheScreenWasRecreated() throws IOException {
        final Card second = App.app.plate.getCards().get(1);
        main.imageViews.get(1).performClick();
        Host.choose(3);
        IntentForResult take = shadowOf(main).getNextStartedActivityForResult();
        // The card id is saved to preferences asynchronously. Recreating before it is stored would
        // leave savedCard with nothing to find.
        Host.waitFor(() -> second.getId().toString().equals(SharedPreferencesHelper.getString("selected_plate_id")));

        // The new activity starts with no selectedCard, so onActivityResult has to recover the
        // card through savedCard.
        main = Host.surface(Host.controller.recreate().get());
        assertNull(main.selectedCard);
        photo(new File(Gallery.scanned), Color.GREEN);
        shadowOf(main).receiveResult(take.intent, Activity.RESULT_OK, null);
        Host.waitFor(() -> CardService.getInstance().getById(second.getId()).getType() == Card.Type.Picture);
        assertEquals(6, App.app.plate.getCards().size());
    }

    /**
     * The media provider's part: the file path of a picked image, in the DATA column; and the scan
     * that Android makes of a camera's file output for an app that targets an SDK before 30, which
     * gives a content Uri for that file.
     */
    public static class Gallery extends ContentProvider {
        /**
         * path is the value query returns. scanned is the file path received by call when a camera
         * output file is scanned.
         */
        static String path;
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Keeps the scanned path so a test knows where to write the camera photo.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query, whatever its Uri or projection, returns one row with path in the DATA
            // column.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Bitmap thumb(int index) {
        // Thumbnails set from bitmaps hold a BitmapDrawable; the cast fails for any other
        // drawable.
        return ((BitmapDrawable) main.imageViews.get(index).getDrawable()).getBitmap();
    }

    /** A photo as the camera or the album leaves it: a JPEG file. */
    private static String photo(File file, int color) throws IOException {
        file.getParentFile().mkdirs();
        // A 400x300 solid fill. After JPEG compression a flat colour stays near its value, which
        // is why assertGreen uses tolerances.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    private static void assertGreen(Bitmap bitmap) {
        // Samples the centre pixel with tolerances, because JPEG and scaling shift exact channel
        // values.
        int p = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Color.green(p) > 200 && Color.red(p) < 50 && Color.blue(p) < 50);
    }

    /**
     * card_colors comes back as an int[], so membership is checked with a linear scan.
     */
    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
