/*
 * Holds process-wide state: a static reference to the Application, the wheel stroke width, and the
 * current plate, all plates and the current plate's wheel picture. initData fills that state on a
 * new background thread. It reads the plates, creates the default ones on first run while
 * reporting progress through InitDataHandler, picks the plate whose id matches the saved
 * current_plate_id, loads its cards and draws its picture, then calls initFinished. toast posts to
 * the main looper, so any thread may call it.
 */
package com.seltarel.app.makeachoice;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.seltarel.app.makeachoice.db.CardService;
import com.seltarel.app.makeachoice.db.PlateService;
import com.seltarel.app.makeachoice.entity.Plate;
import com.seltarel.app.makeachoice.utils.SharedPreferencesHelper;
import com.seltarel.app.makeachoice.utils.Tools;

import java.util.List;

public class App extends Application {
    /**
     * Set in onCreate. toast and SharedPreferencesHelper use it as their Context, so they work
     * only after onCreate has run.
     */
    public static App app;
    /** 转盘线条的宽度(像素) */
    public static int strokeWidth;

    /** 当前的分组 */
    public Plate plate;
    /** 所有分组 */
    public List<Plate> plates;
    /** 当前分组的转盘图片 */
    public Bitmap platePicture;

    /**
     * Callbacks from initData, all invoked on its worker thread. showProgress and hideProgress
     * surround only the first-run setup; initFinished comes last, once the plate and picture are
     * ready.
     */
    public interface InitDataHandler {
        void showProgress();

        void setProgressText(String text);

        void initFinished();

        void hideProgress();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        strokeWidth = Tools.dip2px(2);
    }

    public static void toast(final String text) {
        // A Toast must be shown on the main thread; posting lets worker threads, such as the one
        // in initData, call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 在工作线程中读取分组, 第一次启动时先创建默认分组; 读取当前分组的卡片和转盘图片.
     */
    public void initData(final InitDataHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                plates = PlateService.getInstance().getPlates();
                // Here initializePlates creates the default plates, and the list is read again
                // afterwards so it holds what was stored.
                if (plates == null || plates.isEmpty()) { // 第一次启动
                    handler.showProgress();
                    PlateService.getInstance().initializePlates(new PlateService.InitHandler() {
                        @Override
                        public void progress(int progress, String name, int total) {
                            // progress counts from zero, hence the +1: progress 0 with total 5
                            // passes 1 and 5 to the plate string.
                            handler.setProgressText(getString(R.string.loading_data) + " "
                                    + getString(R.string.plate, name, progress + 1, total));
                        }
                    });
                    handler.hideProgress();
                    plates = PlateService.getInstance().getPlates();
                }
                // Falls back to the first plate when nothing was saved (getString returns null) or
                // no id matches. It needs at least one plate after initialization.
                plate = plates.get(0);
                String id = SharedPreferencesHelper.getString("current_plate_id");
                for (Plate p : plates) {
                    if (p.getId().toString().equals(id)) {
                        plate = p;
                    }
                }
                // Cards are set before createPlatePicture, so it receives the plate together with
                // its cards.
                plate.setCards(CardService.getInstance().getByPlate(plate));
                platePicture = PlateService.getInstance().createPlatePicture(plate);
                handler.initFinished();
            }
        }).start();
    }
}
