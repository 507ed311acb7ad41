/*
 * Main screen: a GL roulette wheel sized to the screen width, and a row of round thumbnails, one
 * per card of the current plate plus a trailing question-mark slot. Wheel stop and trigger
 * callbacks, thumbnail clicks, menu items and ad checks all call into MakeAChoiceActivityHelper.
 * Results from the album, the camera and ColorActivity come back through onActivityResult, which
 * relies on selectedCard and restores it from preferences after a recreate. Other code reaches the
 * main thread through mHandler, which places thumbnails and logs play counts.
 */
package com.seltarel.app.makeachoice;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.seltarel.app.makeachoice.db.PlateService;
import com.seltarel.app.makeachoice.draw.RouletteWheel;
import com.seltarel.app.makeachoice.draw.Trigger;
import com.seltarel.app.makeachoice.entity.Card;
import com.seltarel.app.makeachoice.utils.SharedPreferencesHelper;
import com.seltarel.app.makeachoice.utils.Tools;
import com.seltarel.app.makeachoice.views.GLRouletteWheelView;
import com.seltarel.app.makeachoice.views.GameRenderer;
import com.seltarel.app.makeachoice.views.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ad.PlainAd;

/**
 * 主界面: 转盘和卡片略缩图, 界面逻辑在 MakeAChoiceActivityHelper 中
 */
public class MakeAChoiceActivity extends Activity {
    static final String TAG = "MakeAChoiceActivity";
    /**
     * Request codes that onActivityResult switches on.
     */
    static final int REQUEST_PICK_PHOTO = 1;
    static final int REQUEST_TAKE_PHOTO = 2;
    static final int REQUEST_COLOR = 7;

    /** 转盘选中的卡片图片, ImageActivity 显示它 */
    public static Bitmap result;

    final String email = "makeachoice@example.com";

    MakeAChoiceActivityHelper helper;
    GLRouletteWheelView rouletteWheelView;
    LinearLayout myCards;
    /** 略缩图, 每张卡片一个, 最后一个是问号 */
    List<ImageView> imageViews = new ArrayList<ImageView>();
    /** 正在修改的卡片, 添加时为 null */
    Card selectedCard;
    /**
     * Start point, in System.nanoTime units, for time(), which logs the milliseconds elapsed since
     * it.
     */
    long t;
    /**
     * Updated on every touch in dispatchTouchEvent; until the first touch it holds the creation
     * time.
     */
    long lastTouchTime = System.currentTimeMillis();

    /** what=1: 在 arg1 位置显示略缩图 obj; 其它: 播放次数 arg1 */
    Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // what 1 carries a thumbnail, with arg1 as its slot index and obj as the Bitmap. Any
            // other what is logged as a play count taken from arg1.
            if (msg.what == 1) {
                showThumb(msg.arg1, (Bitmap) msg.obj);
            } else {
                Log.i(TAG, "播放次数:" + msg.arg1);
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        helper = new MakeAChoiceActivityHelper(this);
        myCards = findViewById(R.id.myCards);
        addThumbView();

        rouletteWheelView = findViewById(R.id.roulette_wheel);
        // 转盘是和屏幕一样宽的正方形
        rouletteWheelView.getLayoutParams().height = Tools.getScreenWidth();
        // getRouletteWheel and getTrigger belong to the game this callback announces, so their
        // listeners can only be attached here.
        rouletteWheelView.setOnGameCreatedListener(new GameRenderer.OnGameCreatedListener() {
            @Override
            public void onGameCreated() {
                rouletteWheelView.getRouletteWheel().setOnRouletteWheelStoppedListener(
                        new RouletteWheel.OnRouletteWheelStoppedListener() {
                            @Override
                            public void onRouletteWheelStopped(float rotation) {
                                helper.onWheelStopped(rotation);
                                // The helper first handles the angle the wheel stopped at. It then
                                // gets mHandler, whose non-thumbnail messages log the play count.
                                helper.updatePlayTimes(mHandler);
                            }
                        });
                rouletteWheelView.getTrigger().setOnCheckedChangeListener(new Trigger.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(boolean checked) {
                        // 打开时持续转动, 关闭后慢慢停下
                        rouletteWheelView.getRouletteWheel().setAcceleration(checked ? 0.1f : 0);
                    }
                });
                // GL 环境重建后转盘图片要重新生成
                if (App.app.platePicture == null || App.app.platePicture.isRecycled()) {
                    // Rebuilds the picture only when it is missing or recycled, so a picture
                    // already made by App.initData is reused.
                    App.app.platePicture = PlateService.getInstance().createPlatePicture(App.app.plate);
                }
                // View changes are posted to the UI thread. The loading layout is hidden only
                // after the wheel and thumbnails are shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        helper.showWheelAndThumbs();
                        findViewById(R.id.layout_loading).setVisibility(View.GONE);
                    }
                });
            }
        });

        findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.showPlates();
            }
        });
    }

    /**
     * Appends one 72 dp round thumbnail with 4 dp side margins, showing the question mark. The
     * click index is fixed as the slot position, but it is compared with the live card count. A
     * slot below that count opens the modify dialog for its card, and any other slot opens the add
     * dialog. So a slot's role follows cards being added or removed without a new listener.
     */
    private void addThumbView() {
        final int position = imageViews.size();
        ImageView view = new RoundImageView(this);
        int size = Tools.dip2px(72);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(Tools.dip2px(4), 0, Tools.dip2px(4), 0);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageResource(R.drawable.what);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position < App.app.plate.getCards().size()) {
                    helper.showModifyCardDialog(position);
                } else {
                    helper.showAddCardDialog();
                }
            }
        });
        myCards.addView(view, params);
        imageViews.add(view);
    }

    /**
     * 略缩图的个数随卡片数变化, 最后留一个问号
     */
    private void showThumb(int index, Bitmap bitmap) {
        // One view per card plus the question mark: 6 cards need 7 views. Views are added or
        // removed at the end until the row matches.
        int count = App.app.plate.getCards().size() + 1;
        while (imageViews.size() < count) {
            addThumbView();
        }
        while (imageViews.size() > count) {
            myCards.removeView(imageViews.remove(imageViews.size() - 1));
        }
        // Only card slots take the bitmap. An index of -1 or the question-mark slot (count - 1)
        // just resizes the row.
        if (index >= 0 && index < count - 1) {
            imageViews.get(index).setImageBitmap(bitmap);
        }
    }

    void time(String text) {
        // Integer division truncates: 1,999,999 ns logs as 1ms.
        Log.i(TAG, text + ": " + (System.nanoTime() - t) / 1000000 + "ms");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded before normal dispatch, so touches that child views consume also update it.
        lastTouchTime = System.currentTimeMillis();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The GL view needs the activity's resume and pause. The ad check is added after resuming
        // and removed before pausing, so it runs only while this screen is in front.
        rouletteWheelView.onResume();
        helper.addCheckAd();
    }

    @Override
    protected void onPause() {
        helper.removeCheckAd();
        rouletteWheelView.onPause();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper handles every menu item, and its return value tells Android whether the item
        // was handled.
        return helper.onOptionsItemSelected(item.getItemId());
    }

    /**
     * 显示广告, 显示了返回 true
     */
    boolean alertAd() {
        return PlainAd.show(this);
    }

    void pickPhoto() {
        // The result comes back as a content Uri, which photoPath turns into a file path.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the image to photoFile(), so onActivityResult reads that fixed path
        // rather than the result Intent. Each capture overwrites camera.jpg.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile()));
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /** 拍照保存的文件 */
    File photoFile() {
        return new File(getExternalCacheDir(), "camera.jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed request returns before anything is added or changed.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (selectedCard == null) { // 界面被重建过, 找回正在修改的卡片
            selectedCard = savedCard();
        }
        // Album and camera photos both reach addImageCard as file paths. A colour is written onto
        // selectedCard, which updateCardInfo then saves with a null second argument.
        switch (requestCode) {
        case REQUEST_PICK_PHOTO:
            helper.addImageCard(photoPath(data.getData()));
            break;
        case REQUEST_TAKE_PHOTO:
            helper.addImageCard(photoFile().getPath());
            break;
        case REQUEST_COLOR:
            // If the extra is missing, the colour becomes 0.
            selectedCard.setColor(data.getIntExtra(ColorActivity.COLOR, 0));
            helper.updateCardInfo(selectedCard, null);
            break;
        }
    }

    /**
     * Finds the card whose id string equals the value stored under selected_plate_id. It returns
     * null when nothing matches or nothing was stored, because a null id never equals an id
     * string.
     */
    private Card savedCard() {
        String id = SharedPreferencesHelper.getString("selected_plate_id");
        for (Card card : App.app.plate.getCards()) {
            if (card.getId().toString().equals(id)) {
                return card;
            }
        }
        return null;
    }

    /** 相册返回的 content Uri 对应的文件路径 */
    private String photoPath(Uri uri) {
        // Reads the DATA column of the first row for the Uri. It returns null when the cursor has
        // no rows and closes the cursor before returning.
        String path = null;
        Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
        cursor.close();
        return path;
    }
}
