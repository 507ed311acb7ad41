/*
 * Runs the card and group (plate) editing, the idle ad check and the result lookup for the
 * roulette-wheel screen, working through the owning activity and the global App.app state (current
 * plate, plate list, cached wheel picture). Database and preference work runs on short-lived
 * threads, and results return to the UI either as mHandler messages or through runOnUiThread.
 * Thumbnail messages always use what=1, with arg1 as the card's index in the plate and obj as the
 * thumbnail. activity.selectedCard links the dialogs to the photo callbacks: the modify dialog
 * sets it and the add dialog clears it, and addImageCard uses it to choose between editing and
 * adding.
 */
package com.seltarel.app.makeachoice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.EditText;

import com.seltarel.app.makeachoice.db.CardService;
import com.seltarel.app.makeachoice.db.PlateService;
import com.seltarel.app.makeachoice.entity.Card;
import com.seltarel.app.makeachoice.entity.Plate;
import com.seltarel.app.makeachoice.utils.ImageTool;
import com.seltarel.app.makeachoice.utils.SharedPreferencesHelper;
import com.seltarel.app.makeachoice.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class MakeAChoiceActivityHelper {

    /**
     * Every view, handler and shared field this helper touches is reached through this reference.
     */
    MakeAChoiceActivity activity;

    public MakeAChoiceActivityHelper(MakeAChoiceActivity activity){
        this.activity = activity;
    }

    /**
     * 显示转盘上的小图标
     */
    public void showThumbnails() {
        // All slots first show the placeholder, so any slot whose thumbnail has not arrived yet
        // shows no stale image.
        for (int i = 0; i < activity.imageViews.size(); i++) {
            activity.imageViews.get(i).setImageResource(R.drawable.what);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Records the start time in activity.t before the thumbnails are read; the
                // activity.time call after the loop logs against it.
                activity.t = System.nanoTime();
                if(App.app.plate != null){
                    List<Card> cards = App.app.plate.getCards();
                    for (int i = 0; i < cards.size(); i++) {
                        Message msg = activity.mHandler.obtainMessage();
                        msg.what = 1;
                        msg.arg1 = i;
                        msg.obj = CardService.getInstance().getThumb(cards.get(i));
                        // Each thumbnail is read right away, but its display is staggered by 200
                        // ms per index. For example, card 3 is posted 600 ms after it is queued,
                        // so the thumbnails appear one after another.
                        activity.mHandler.sendMessageDelayed(msg, i * 200);
                    }
                    // Reached once every thumbnail has been read and queued, which is before most
                    // of the delayed messages are delivered.
                    activity.time("略缩图读取完成完成");
                }
                else{
                    Log.e(MakeAChoiceActivity.TAG, "当前转盘为空, 无法显示略缩图");
                }
            }
        }).start();
    }

    /**
     * 添加一個圖片卡片
     */
    public void addImageCard(final String photoPath) {
        // Runs when no photo path came back. Nothing is started and selectedCard is left as it
        // was.
        if (photoPath == null) { // 未能取得照片
            return;
        }
        // 執行在線程中
        new Thread(new Runnable() {
            @Override
            public void run() {
                Card card ;
                // A non-null selectedCard means the modify dialog chose this photo. The card
                // becomes a picture card, and updateCardInfo starts its own thread to encode, save
                // and redraw it.
                if(activity.selectedCard != null){ // 是修改操作
                    card = activity.selectedCard;
                    card.setType(Card.Type.Picture);
                    updateCardInfo(activity.selectedCard,photoPath);
                }
                else { // 是添加操作
                    // The new card is appended to the current plate before the redraw. That way
                    // the wheel picture includes it and indexOfCard gives its slot for the
                    // thumbnail message.
                    card = CardService.getInstance().createCard(App.app.plate, photoPath, Tools.dip2px(60));
                    App.app.plate.getCards().add(card);
                    // updateCardInfo shows a changed card itself, once its picture is stored.
                    generateWheelBitmapAndShowCardThumb(card);
                }
            }
        }).start();
    }

    /**
     * 增加一個文本卡片
     */
    public void addTextCard(final String text) {
        // 執行在線程中
        new Thread(new Runnable() {
            @Override
            public void run() {
                Card card = new Card();

                // Seeded with the current millisecond to pick one entry from the card_colors
                // resource as the card's background.
                Random random = new Random(System.currentTimeMillis());
                int[] colors = activity.getResources().getIntArray(R.array.card_colors);
                card.setColor(colors[random.nextInt(colors.length)]);
                card.setText(text);
                card.setType(Card.Type.Text);
                card.setWeight(1);
                // The card is linked to the current plate before it is saved, with weight 1.
                card.setPlateId(App.app.plate.getId());

                // Saved first, then appended to the plate list, and only then drawn. The redraw
                // looks the card up in the list to find its thumbnail slot.
                CardService.getInstance().save(card);

                App.app.plate.getCards().add(card);

                generateWheelBitmapAndShowCardThumb(card);
            }
        }).start();
    }

    /**
     * 更新卡片信息, 图片或者名称
     */
    public void updateCardInfo(final Card card, final String imagePath) {
        Log.i("", "更新卡片 type=" + card.getType() + " imagePath=" + imagePath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Picture cards are read twice from imagePath: once at screen width for the full
                // image and once at 60 dp for the thumbnail. Each result is Base64-encoded, and
                // each bitmap is recycled after encoding. Text cards never read imagePath, so the
                // text edit path passes null.
                if (card.getType() == Card.Type.Picture) { // 圖片格式
                    Log.i("", "更新卡片 重新生成图片");
                    Bitmap bitmap = ImageTool.readBitmap(imagePath, App.app
                            .getResources().getDisplayMetrics().widthPixels);
                    card.setImage(ImageTool.encodeBase64(bitmap));
                    bitmap.recycle();
                    bitmap = ImageTool.readBitmap(imagePath, Tools.dip2px(60));
                    card.setThumb(ImageTool.encodeBase64(bitmap));
                    bitmap.recycle();
                    // 保存以後清空圖片數據以節省內存
                    CardService.getInstance().save(card);
                    // After the save, the card kept in the plate list no longer holds the two
                    // Base64 strings. Later code asks CardService for them instead.
                    card.setThumb(null);
                    card.setImage(null);
                } else { // 文本格式
                    Log.i("", "更新卡片 文本格式");
                    CardService.getInstance().save(card);
                }
                // Runs on this worker thread, so the wheel picture is rebuilt off the UI thread.
                generateWheelBitmapAndShowCardThumb(card);
            }
        }).start();
    }

    /**
     * 生成转盘图片,并显示更新的的卡片
     */
    private void generateWheelBitmapAndShowCardThumb(Card card) {
        // 耗时操作
        Bitmap bitmap = PlateService.getInstance().createPlatePicture(
                App.app.plate);

        // 更新转盘
        activity.rouletteWheelView.getRouletteWheel().setPictureBitmap(bitmap);
        // 显示新的略缩图
        Message msg = activity.mHandler.obtainMessage();
        // Same message shape as showThumbnails, so the handler updates one slot.
        msg.what = 1;
        // 卡片在转盘中的位置
        msg.arg1 = App.app.plate.indexOfCard(card);
        msg.obj = CardService.getInstance().getThumb(card);
        activity.mHandler.sendMessage(msg);
    }

    /**
     * 显示广告定时器
     */
    Runnable checkAdTime = new Runnable() {
        @Override
        public void run() {
            // 命令一下次运行
            activity.mHandler.postDelayed(checkAdTime, 1000 * 15);

            long curTime = System.currentTimeMillis();
            long gone = curTime - activity.lastTouchTime;
            Log.i("", "空闲时间:" + (gone / 1000) + "秒");
            // Uses integer division, so the idle time must reach a full minute. For example,
            // gone=119000 gives 119/60=1 and the ad check runs, while gone=59999 gives 59/60=0 and
            // it does not.
            if ((gone / 1000) / 60 >= 1) {
                checkShowAd();
            }
        }
    };

    /**
     * 检测是否显示广告
     */
    void checkShowAd() {
        // This Handler is created on the thread that calls checkShowAd. The stored time is read
        // on a worker thread and handled back on that calling thread.
        getLastAdShowTime(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The worker in getLastAdShowTime puts the stored long into obj, boxed, so it is
                // unboxed here.
                long time = (Long) msg.obj;
                // -1 is treated as "no time stored yet". The current time is then used and saved,
                // so the first ad waits a full five minutes from now.
                if (time == -1) {
                    time = System.currentTimeMillis();
                    updateAdShowTime(System.currentTimeMillis());
                }
                Log.i(MakeAChoiceActivity.TAG,
                        "上次广告显示时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
                // 每五分钟更新一次
                if (System.currentTimeMillis() - time > 1000 * 60 * 5) {
                    if (activity.alertAd()) { // 如果已经显示广告, 重置
                        // Both the ad time and the idle time are reset only when alertAd reports
                        // the ad was shown. Otherwise the next 15-second check tries again.
                        updateAdShowTime(System.currentTimeMillis());
                        activity.lastTouchTime = System.currentTimeMillis();
                    }
                }

                return true;
            }
        }));
    }

    /**
     * 更新广告显示时间
     */
    public void updateAdShowTime(final long time) {

        // The write runs on its own thread. The key last_show_time is the one getLastAdShowTime
        // reads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferencesHelper.saveLong("last_show_time", time);
            }
        }).start();
    }

    /**
     * 读取上次广告显示时间
     */
    public void getLastAdShowTime(final Handler handler) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // obtainMessage binds the message to the given handler. Its callback therefore
                // runs on that handler's thread, not on this worker.
                Message msg = handler.obtainMessage();
                msg.obj = SharedPreferencesHelper.getLong("last_show_time");
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 更新播放次数
     */
    public void updatePlayTimes(final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the count, adds one and saves it, then reports the new value in arg1. For
                // example, a stored 4 is saved as 5 and sent as 5.
                int playTimes = SharedPreferencesHelper.getInt("play_times");
                playTimes++;
                SharedPreferencesHelper.saveInt("play_times", playTimes);

                Message msg = handler.obtainMessage();
                msg.arg1 = playTimes;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 移除转盘卡片并刷新转盘
     */
    public void removeAndRefresh(final Card card) {
        // 移除卡片
        if (App.app.plate.indexOfCard(card) != -1) {
            // Only a card that is still in the current plate is removed from the list and the
            // database. The wheel is redrawn either way.
            App.app.plate.remove(card);
            CardService.getInstance().deleteCard(card);
        }
        // 更新图片刷新转盘
        Bitmap bitmap = PlateService.getInstance().createPlatePicture(App.app.plate);
        activity.rouletteWheelView.getRouletteWheel().setPictureBitmap(bitmap);
        // Removing a card shifts the index of every later card, so all thumbnails are reloaded
        // rather than one slot.
        showThumbnails();
    }

    public void showModifyCardDialog(int pos) {
        // pos indexes the current plate's card list. The chosen card stays in selectedCard for
        // every later step of this dialog and for the photo callbacks.
        activity.selectedCard = App.app.plate.getCards().get(pos);
        // 记录当前操作的卡片信息, 点击相册,拍照按钮的时候需要使用
        SharedPreferencesHelper.saveStringAsync("selected_plate_id",
                activity.selectedCard.getId().toString());

        // The switch cases below match these positions: 0 text, 1 background, 2 album, 3 camera, 4
        // delete.
        final CharSequence[] items = { "文字", "背景", "相册", "拍照", "删除" };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("修改卡片");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                case 0:
                    final EditText editText = new EditText(activity);
                    editText.setText(activity.selectedCard.getText());
                    new AlertDialog.Builder(activity)
                            .setTitle("修改文字")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setView(editText)
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                             int which) {
                                            // 自定义事件处理
                                            String text = editText
                                                    .getText()
                                                    .toString();
                                            // Empty input only shows a toast, and the card is left
                                            // unchanged.
                                            if (text.length() == 0) {
                                                App.toast("没有输入");
                                            } else {
                                                // Editing the text always turns the card into a text
                                                // card. updateCardInfo's text branch then saves it
                                                // without reading the null path.
                                                activity.selectedCard.setText(text);
                                                activity.selectedCard
                                                        .setType(Card.Type.Text);
                                                updateCardInfo(activity.selectedCard,
                                                        null);
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            // 取消按钮事件
                                            dialog.dismiss();
                                        }
                                    }).show();
                    break;
                case 1:
                    // Only text cards have a background color to change. REQUEST_COLOR identifies
                    // the color result.
                    if (activity.selectedCard.getType() == Card.Type.Text) {
                        Intent i = new Intent(activity, ColorActivity.class);
                        activity.startActivityForResult(i, MakeAChoiceActivity.REQUEST_COLOR);
                    } else {
                        App.toast("文字才能修改背景");
                    }
                    break;
                case 2:
                    activity.pickPhoto();
                    // The ad timer is stopped while the picker is open. Nothing here restarts it.
                    removeCheckAd();
                    break;
                case 3:
                    activity.takePhoto();
                    removeCheckAd();
                    break;
                case 4:
                    removeAndRefresh(activity.selectedCard);
                    break;
                }
                // The list dialog is dismissed after every choice, including ones that open
                // another dialog or screen.
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showAddCardDialog() {
        // Cleared so that a photo returned from this dialog makes addImageCard add a new card
        // rather than edit the last selected one.
        activity.selectedCard = null;
        SharedPreferencesHelper.removeAsync("selected_plate_id");

        final CharSequence[] items = { "文字", "相册", "拍照" };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("添加卡片");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                case 0:
                    final EditText editText = new EditText(activity);
                    new AlertDialog.Builder(activity)
                            .setTitle("输入文字")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setView(editText)
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                             int which) {
                                            // 自定义事件处理
                                            String text = editText.getText()
                                                    .toString();
                                            if (text.length() == 0) {
                                                App.toast("没有输入");
                                            } else {
                                                // Input is passed on only when it is not empty.
                                                // addTextCard does the color, save and redraw on its
                                                // own thread.
                                                addTextCard(text);
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                             int whichButton) {
                                            // 取消按钮事件
                                            dialog.dismiss();
                                        }
                                    }).show();
                    break;
                case 1:
                    activity.pickPhoto();
                    removeCheckAd();
                    break;
                case 2:
                    activity.takePhoto();
                    removeCheckAd();
                    break;
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    void removeCheckAd() {
        // Removes every pending post of checkAdTime from mHandler, which stops the 15-second loop.
        activity.mHandler.removeCallbacks(checkAdTime);
    }

    void addCheckAd() {
        // 定时检测广告
        activity.mHandler.removeCallbacks(checkAdTime);
        // Clearing first keeps at most one pending post. The first check comes after 10 seconds,
        // and each later one 15 seconds after the previous.
        activity.mHandler.postDelayed(checkAdTime, 1000 * 10);
    }

    /**
     * 选择框选择
     */
    boolean onOptionsItemSelected(int itemId) {
        // Any menu choice counts as user activity for the idle ad timer.
        activity.lastTouchTime = System.currentTimeMillis();
        // Built before the switch. For any id other than the two handled, it is never shown, and
        // true is still returned.
        AlertDialog d = new AlertDialog.Builder(activity).create();
        switch (itemId) {
        case R.id.action_help:
            d.setTitle("使用帮助");
            d.setMessage("1. 点击问号小图标可以添加卡片\n" + "2. 点击卡片可以修改、删除\n"
                    + "3. 手指滑动转盘, 滚动停止以后得出结果\n" + "4. 点击左下方开关, 打开持续转动, 关闭停止\n"
                    + "4. 点击右下方按钮, 修改分组\n\n" + " (如有疑问请联系作者: 邮箱"
                    + activity.email + ")");
            d.show();
            break;
        case R.id.action_about:
            d.setTitle("关于选一选");
            d.setMessage("选一选\n" + "版本1.3\n(c) 2014 "+activity.email);
            d.show();
            break;
        }
        return true;
    }

    /**
     * 显示分组列表
     */
    public void showPlates() {
        if(App.app.plates == null){
            return;
        }
        // names keeps the order of App.app.plates, so the clicked index selects the same plate in
        // both.
        String[] names = new String[App.app.plates.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = App.app.plates.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("切换分组");
        builder.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position of the
                // selected item
                switchPlate(App.app.plates.get(which));
                dialog.dismiss();
            }
        });
        // The delete button appears only when more than one group exists, so deleting never
        // empties the list. It deletes the current plate, not a listed one.
        if (App.app.plates.size() > 1) {
            builder.setPositiveButton("删除\"" + App.app.plate.getName() + "\"",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deletePlate(App.app.plate);
                        }
                    });
        }
        builder.setNegativeButton("添加新的分组", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final EditText editText = new EditText(activity);
                new AlertDialog.Builder(activity)
                        .setTitle("添加分组")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(editText)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // 自定义事件处理
                                String text = editText
                                        .getText()
                                        .toString();
                                if (text.length() == 0) {
                                    App.toast("没有输入");
                                } else {
                                    addPlate(text);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // 取消按钮事件
                                        dialog.dismiss();
                                    }
                                }).show();
                // Dismisses the group list after the add-group dialog has been shown.
                dialog.dismiss();
            }
        }).show();

    }

    /**
     * 删除转盘
     */
    public void deletePlate(final Plate plate) {
        Log.i(MakeAChoiceActivity.TAG, "删除分组:" + plate.getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("确定要删除分组\"" + plate.getName() + "\"吗?");
        builder.setTitle("操作确认");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 执行线程中
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the user confirms, on a worker: the plate is removed from
                        // storage and from the list, then the UI thread switches to the first
                        // remaining plate.
                        PlateService.getInstance().delete(plate);
                        App.app.plates.remove(plate);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // switchPlate compares by identity. The deleted current plate is
                                // no longer in the list, so the first remaining plate differs from
                                // it and the switch goes ahead.
                                if (App.app.plates.size() > 0) {
                                    switchPlate(App.app.plates.get(0));
                                }
                            }
                        });
                    }
                }).start();

            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * 增加一个新的转盘
     */
    public void addPlate(final String plateName) {
        Log.i(MakeAChoiceActivity.TAG, "添加分组:" + plateName);
        // 执行在工作线程中
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Plate plate = new Plate();
                plate.setName(plateName);
                plate.setCreate(new Date());
                plate.setUpdate(new Date());
                // Saved and added to the list before switchPlate runs, and switchPlate reads the
                // plate's id.
                PlateService.getInstance().savePlate(plate);
                App.app.plates.add(plate); // 添加到转盘列表
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switchPlate(plate);
                    }
                });
            }
        }).start();
    }

    /**
     * 切换转盘
     */
    public void switchPlate(Plate plate) {
        // Compares references, so choosing the plate already shown does nothing.
        if (App.app.plate == plate) { // 目前就是该转盘
            return;
        }
        // Set on the calling thread before the worker starts, so the worker and the later UI
        // refresh both read this plate through App.app.plate.
        App.app.plate = plate;
        // 执行在工作线程中
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferencesHelper.saveString("current_plate_id",
                        App.app.plate.getId().toString());
                // Stores the choice under current_plate_id, loads the plate's cards, and builds
                // the wheel picture into App.app.platePicture. All of this finishes before the UI
                // thread is asked to show it.
                App.app.plate.setCards(CardService.getInstance().getByPlate(App.app.plate));

                Log.i(MakeAChoiceActivity.TAG, "默认转盘ID:" + App.app.plate.getId());
                App.app.platePicture = PlateService.getInstance().createPlatePicture(App.app.plate);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showWheelAndThumbs();
                    }
                });
            }
        }).start();
    }

    /**
     * 显示轮盘转盘和略缩图
     */
    public void showWheelAndThumbs() {
        // 更新转盘
        activity.rouletteWheelView.getRouletteWheel().setPictureBitmap(App.app.platePicture);
        // 显示新的卡片
        showThumbnails();
    }

    /**
     * 轮盘停止处理
     */
    public void onWheelStopped(float rotation) {
        Log.i(MakeAChoiceActivity.TAG, "转盘停止");
        // A stop counts as user activity for the idle ad timer.
        activity.lastTouchTime = System.currentTimeMillis();
        // 确定是哪个图片
        if(App.app.plate == null || App.app.plate.getCards().size() == 0){ // 用户还没有添加图片
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onOptionsItemSelected(R.id.action_help);
                }
            });
            return ;
        }
        // Turns the wheel's rotation into an angle on the card layout with a 90-degree offset. For
        // example, rotation=30 gives 360-(30+90)=240, and rotation=300 gives -30, which becomes
        // 330 below.
        float result = 360 - ((rotation % 360) + 90);
        // Happens when rotation is negative, because Java's % keeps the sign. For example,
        // rotation=-120 gives -120+90=-30, then 360+30=390, which wraps to 30.
        if (result > 360) {
            result = result % 360;
        }

        if (result < 0) {
            result = 360 + result;
        }

        int pos = -1; // 點中圖片的位置
        float piece = 360.0f / App.app.plate.getCards().size();

        float arc = 0; // 圖片的位置
        for (int i = 0; i < App.app.plate.getCards().size(); i++) {
            // Both ends are inclusive, and the loop stops at the first match, so an angle exactly
            // on a boundary picks the lower index. For example, with 4 cards the piece is 90 and
            // 240 falls in 180..270, so pos=2.
            if (result >= arc && result <= arc + piece) {
                pos = i;
                break;
            }
            arc += piece;
        }

        // The image is kept in the static MakeAChoiceActivity.result. The image screen opens with
        // request code 6 only when getImage returns a non-null value.
        MakeAChoiceActivity.result = CardService.getInstance().getImage(App.app.plate.getCards().get(pos));
        if (MakeAChoiceActivity.result != null) { // 有图片
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(activity, ImageActivity.class);
                    activity.startActivityForResult(i, 6);
                }
            });
        }
    }

}
