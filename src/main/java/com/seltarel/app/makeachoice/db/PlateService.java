/*
 * Keeps wheel "plates" in the database through an ORMLite DAO, and draws a plate's cards as a
 * round wheel picture. A lazily created shared instance gets its DAO from DBHelper.
 * createPlatePicture asks CardService for the plate's cards and their images, then paints a sector
 * per card with the helper draw methods. It then turns the picture half a turn. initializePlates
 * builds eight starter plates in a fixed order, calling an InitHandler before each one. Database
 * methods print any SQLException and carry on, so callers see null or no effect rather than an
 * exception.
 */
package com.seltarel.app.makeachoice.db;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.seltarel.app.makeachoice.App;
import com.seltarel.app.makeachoice.R;
import com.seltarel.app.makeachoice.entity.Card;
import com.seltarel.app.makeachoice.entity.Plate;
import com.seltarel.app.makeachoice.utils.Tools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class PlateService {
    /**
     * This stays null when getDao throws in the constructor, because that exception is only
     * printed.
     */
    private Dao<Plate, UUID> plateDao;
    public static final String TAG = PlateService.class.getSimpleName();
    private static PlateService inst = null;
    /**
     * The instance is created on the first call and reused after that. The constructor is public,
     * so separate instances can still be made.
     */
    public static PlateService getInstance(){
        if(inst == null){
            inst = new PlateService();
        }
        return inst;
    }
    public PlateService(){
        try {
            plateDao = DBHelper.getInstance().getDao(Plate.class);
            Log.i(TAG, "Dao实例化..");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only these four columns are selected, so other fields of the returned plates are left unset.
     * The result is null on a SQLException and a possibly empty list otherwise.
     */
    public List<Plate> getPlates(){
        List<Plate> plates = null;
        try {
            plates = plateDao.queryBuilder()
                    .selectColumns("id", "name", "create", "update").query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return plates;
    }

    /**
     * The result is null both when no row has this id and when the query fails.
     */
    public Plate findById(UUID id){
        Plate pe = null;
        try {
            pe = plateDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return pe;
    }

    public Bitmap createPlatePicture(Plate plate) {
        Log.i(TAG, "创建转盘图片>>");
        int bgColor = Color.parseColor("#ececec");
        List<Bitmap> pictures = new ArrayList<Bitmap>();//保存所有图片
        List<Card> cards = CardService.getInstance().getByPlate(plate);
        // A null or empty card list gets the placeholder wheel instead of an empty canvas.
        if( cards == null || cards.size() == 0){
            return createDefaultBitmap();
        }
        for (Card card : cards){
            pictures.add(CardService.getInstance().getImage(card));
        }
        // Integer division drops a pixel on odd screen widths, so w and h are always even.
        int rad = Tools.getScreenWidth()/2;//半径
        int w = rad*2;
        int h = rad*2;
        //创建一个等宽等高的Bitmap画布
        Bitmap finalBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        //将背景的画布设置为透明
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //画大圆背景
        drawCircleBackground(canvas, rad, bgColor);

        if(pictures.size() > 1){//count of backgrounds > 1
            int bitmapCount = pictures.size();//bitmap count
            //画小圆，控制小圆的比例
            int smallRadius = (int) (0.03*pictures.size()*rad);
            // With 6 cards each sector spans 60°, starting at 0°, the 3 o'clock direction, and
            // running clockwise.
            float perDegree = 360f / bitmapCount;
            float startDegree = 0;
            for (int i = 0; i < bitmapCount; i++) {
                drawSector(canvas, pictures.get(i), rad, rad, rad, startDegree, perDegree, smallRadius);
                try {
                    // Each card image is recycled as soon as its sector is painted, so the Bitmap
                    // objects from getImage can't be used again after this call.
                    pictures.get(i).recycle();
                }catch (Exception x){
                    x.printStackTrace();
                }

                startDegree += perDegree;
            }
            //画小圓背景
            drawCircleBackground(canvas, smallRadius, bgColor);
            //画小圆的环
            drawCircleRing(canvas, smallRadius);
        } else if (pictures.size() == 1) {
            //画一块儿的比较特殊
            drawSector(canvas, null, rad, rad, rad, 180, 360, 0);
            // One card splits the wheel in halves: a bare white outline of the full circle, a "?"
            // in the upper half, and the image in the 0–180° half, which is the lower half in
            // canvas angles. The final half turn swaps them, putting the image on top.
            drawText(canvas,"?",rad, rad/2,0, (int) (rad*0.8));
            drawSector(canvas, pictures.get(0), rad, rad, rad, 0, 180, 0);
        }

        //再整体旋转180度
        Matrix matrix = new Matrix();
        // After this turn, the sector drawn from 0° starts at 9 o'clock instead of 3 o'clock.
        matrix.postRotate(-180);
        // The rotation is about the origin. The result keeps the same w × h size; finalBitmap is
        // then recycled and only the rotated copy is returned.
        Bitmap rotated = Bitmap.createBitmap(finalBitmap, 0, 0, finalBitmap.getWidth(), finalBitmap.getHeight(), matrix,true);
        finalBitmap.recycle();
        return rotated;
    }

    /**
     * The placeholder is a light gray disk with a white rim, a small white circle in the center
     * and a "?" in the upper half. Unlike the card wheel, it is not rotated.
     */
    private Bitmap createDefaultBitmap() {
        int bgColor = Color.LTGRAY;
        int rad = Tools.getScreenWidth()/2;//半径
        int w = rad*2;
        int h = rad*2;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        //创建一个等宽等高的Bitmap画布
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawCircleBackground(canvas, rad, bgColor);

        //画小圆的环
        drawCircleRing(canvas, rad);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(App.strokeWidth);
        paint.setColor(Color.WHITE);
        // The 15 here is raw pixels, not converted from dp.
        canvas.drawCircle(rad, rad, 15, paint);
        //添加文字
        drawText(canvas,"?",rad, rad/2,0, (int) (rad*0.8));
        return bitmap;
    }

    //画文字
    private void drawText(Canvas canvas, String text, float x, float y, float degrees,int textSize) {
        // Saving and restoring keeps the translate and rotate calls from leaking into later
        // drawing on the shared canvas.
        canvas.save();
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);

        canvas.translate(x, y);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Text is drawn from its baseline, so bounds.top is negative. For bounds from −100 to 0,
        // centerY is −50, and shifting by +50 puts the glyph's visual center at (x, y).
        canvas.translate(-bounds.centerX(), -bounds.centerY());
        // Every call here passes 0 degrees, so this rotation has no effect on the drawn text.
        canvas.rotate(degrees, bounds.centerX(), bounds.centerY());
        canvas.drawText(text, 0, 0, textPaint);

        canvas.restore();
    }

    //画一个圆环
    private void drawCircleRing(Canvas canvas, int rad) {
        canvas.save();
        Paint ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);

        int ringW =App.strokeWidth/2+1;
        // The ring is centered on half the screen width, not on a passed center, which only
        // matches canvases sized from the screen width as in this class.
        canvas.translate(Tools.getScreenWidth()/2, Tools.getScreenWidth()/2);
        ringPaint.setStrokeWidth(ringW*2-2);

        // The oval is inset by ringW so the stroke stays inside rad. With strokeWidth 6, ringW is
        // 4 and the stroke is 6, so the outer edge of the stroke sits at rad − 4 + 3 = rad − 1.
        RectF oval = new RectF(-rad + ringW, -rad + ringW, rad - ringW, rad - ringW);
        canvas.drawOval(oval, ringPaint);

        canvas.restore();

    }

    //画一个圆做背景
    private void drawCircleBackground(Canvas canvas, int rad,int bgColor) {
        canvas.save();

        Paint bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(bgColor);
        bgPaint.setStyle(Paint.Style.FILL);
        // The fill is inset by 3 dp from rad, so the white ring and sector outlines drawn later
        // cover its edge.
        canvas.drawCircle(Tools.getScreenWidth()/2, Tools.getScreenWidth()/2, rad - Tools.dip2px(3), bgPaint);

        canvas.restore();
    }

    //在原图上画扇型
    private void drawSector(Canvas canvas, Bitmap drawBitmap, int centerX, int centerY, int radius,
                                   float startDegree, float perDegree, int smallRadius) {
        canvas.save();
        int ringW = App.strokeWidth;//圆环的宽度
        // Pulling the radius in by half the stroke keeps the white outline inside the bitmap
        // instead of clipped at its edge.
        radius = radius - ringW/2;
        //移动到扇形外接矩形的左上角
        canvas.translate(centerX-radius,centerY-radius);
        RectF rect = new RectF(0, 0, radius * 2, radius * 2);

        Paint ringPaint = new Paint();
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(ringW);

        if(drawBitmap!=null) {
            //计算需要使用的参数
            float angle = (float) ((startDegree + perDegree / 2.0f) * Math.PI / 180);
            float angle2 = (float) ((startDegree) * Math.PI / 180);
            // The picture's anchor sits 60% of the way from the hub edge to the rim. With
            // smallRadius 97 and radius 537, that is 97 + 440 × 0.6 = 361.
            float perRadius = (float) (smallRadius + (radius - smallRadius)*0.6);//每份扇子的半径
            // x and y are measured from centerX and centerY, while the shader matrix works in the
            // translated canvas coordinates, whose origin is at centerX − radius.
            int x = (int) (perRadius * Math.cos(angle) + centerX);
            int y = (int) (perRadius * Math.sin(angle) + centerY);
            int x2 = (int) (perRadius * Math.cos(angle2) + centerX);
            int y2 = (int) (perRadius * Math.sin(angle2) + centerY);
            // This is twice the chord from the middle angle to the start edge, and the picture
            // width becomes 80% of it. With 4 cards (90° each) and perRadius 300, the chord is
            // about 230, distance about 459 and the width about 367.
            float distance = Tools.distance(x2, y2, x, y) * 2;

            int sw = drawBitmap.getWidth();
            int sh = drawBitmap.getHeight();

            Paint bmpP = new Paint();
            BitmapShader shader = new BitmapShader(drawBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            //创建绘制的矩阵
            Matrix mtrxL = new Matrix();
            // The scale is uniform, so the picture keeps its aspect ratio while its width is tied
            // to the sector's size.
            float wf = distance / sw * 0.8f;
            float hf = wf;
            //将bitmap等比例放大或者缩小
            mtrxL.postScale(wf, hf);
            int wmWidth = (int)(wf * sw);
            int wmHeight = (int)(hf * sh);
            //再根据图片中心和控件中心重叠进行平移
            mtrxL.postTranslate(x - wmWidth / 2, y - wmHeight / 2);
            // Turning by the middle angle plus 90° makes the picture's top edge point along the
            // sector's middle direction, toward the rim.
            mtrxL.postRotate(startDegree + perDegree / 2.0f + 90, x, y);
            shader.setLocalMatrix(mtrxL);

            bmpP.setShader(shader);

            ringPaint.setStyle(Paint.Style.FILL);
            // Passing useCenter true fills a pie slice, so the shader shows the picture only
            // inside this sector. CLAMP stretches the edge pixels into the rest of the slice.
            canvas.drawArc(rect, startDegree, perDegree, true, bmpP);
        }

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        // The white outline is drawn even when drawBitmap is null. The one-card layout relies on
        // this for its full-circle border.
        canvas.drawArc(rect, startDegree, perDegree, true, ringPaint);


        canvas.restore();
    }

    /**
     * This changes one column of the row whose id matches the plate. colName must be the stored
     * column name, and if no row matches, nothing changes.
     */
    public void updatePlate(Plate plate,String colName,Object value){
        try {
            UpdateBuilder<Plate, UUID> ub = plateDao.updateBuilder();
            ub.updateColumnValue(colName, value);
            ub.where().eq("id", plate.getId());
            ub.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void delete(Plate plate){
        try {
            // Only the plate row is removed here; this method makes no CardService call.
            plateDao.deleteById(plate.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void savePlate(Plate plate) {
        try {
            // createOrUpdate inserts when no row has the plate's id and updates the row otherwise.
            plateDao.createOrUpdate(plate);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the zero-based step index, a label and the total before each starter plate is
     * built.
     */
    public interface InitHandler{
        public void progress(int progress,String name,int total);
    }
    public void initializePlates(InitHandler callback){
        Log.i(TAG,"initializePlates");
        int[] colors = App.app.getResources().getIntArray(R.array.card_colors);
        // One seeded Random is shared by every createCards call in this order, so each run
        // produces the same sequence. Reordering or adding plates changes what the later plates
        // draw from it.
        Random random = new Random(39771119L);
        int i = 0;
        // This must match the number of progress calls below. The index passed runs from 0 to 7,
        // and 8 is never reported.
        int total = 8;
        //1.家务
        callback.progress(i++,"家务",total);
        String[]cards = {
                "洗碗",
                "做饭",
                "呆着",
                "洗衣",
                "擦地",
                "买菜"
        };
        Plate plate = createPlate("做家务");
        CardService.getInstance().createCards(plate,cards, colors, random);
        Log.i(TAG, "做家务转盘创建完毕");
        //2.抽奖
        callback.progress(i++,"抽奖",total);
        // Repeated labels are kept: each repeat becomes its own card and its own sector.
        String[] cards1 = {
                "幸运奖",
                "三等奖",
                "幸运奖",
                "二等奖",
                "幸运奖",
                "三等奖",
                "幸运奖",
                "三等奖",
                "幸运奖",
                "一等奖",
                "幸运奖",
                "二等奖"
        };
        plate = createPlate("抽奖");
        CardService.getInstance().createCards(plate,cards1, colors, random);
        Log.i(TAG, "抽奖转盘创建完毕");

        //3.娱乐
        callback.progress(i++,"娱乐",total);
         String[] cards4 = {
                 "大家干杯",
                 "倒满两杯",
                 "喝半杯",
                 "自己喝光",
                 "喝一瓶",
                 "找人PK",
                 "左右喝",
                 "PASS",
                 "喝一杯",
                 "男士喝",
                 "女式喝",
                 "交杯酒",
                 "再转一次",
                 "指定三人喝",
                 "对家唱",
                 "PASS"
        };
        plate = createPlate("娱乐");
        CardService.getInstance().createCards(plate,cards4, colors, random);
        Log.i(TAG, "娱乐转盘创建完毕");

        //4.字母
        callback.progress(i++,"字母",total);
        // With 26 cards, the hub radius in createPlatePicture grows to 0.78 × rad.
        String[] cards2 = {
                "A",
                "B",
                "C",
                "D",
                "E",
                "F",
                "G",
                "H",
                "I",
                "J",
                "K",
                "L",
                "M",
                "N",
                "O",
                "P",
                "Q",
                "R",
                "S",
                "T",
                "U",
                "V",
                "W",
                "X",
                "Y",
                "Z",
        };
        plate = createPlate("选字母");
        CardService.getInstance().createCards(plate,cards2, colors, random);
        Log.i(TAG, "字母转盘创建完毕");

        //5.数字
        callback.progress(i++,"数字",total);
        String[] cards3 = {
                "0",
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",

        };
        plate = createPlate("选数字");
        CardService.getInstance().createCards(plate,cards3, colors, random);
        Log.i(TAG, "数字转盘创建完毕");
        //6.月份
        callback.progress(i++,"月份",total);
        String[] cards5 = {
                "一月",
                "二月",
                "三月",
                "四月",
                "五月",
                "六月",
                "七月",
                "八月",
                "九月",
                "十月",
                "十一月",
                "十二月"
        };
        plate = createPlate("选月份");
        CardService.getInstance().createCards(plate,cards5, colors, random);
        Log.i(TAG, "月份转盘创建完毕");

        //7.星期

        callback.progress(i++,"星期",total);
        String[] cards6 = {
                "星期日",
                "星期一",
                "星期二",
                "星期三",
                "星期四",
                "星期五",
                "星期六"
        };
        plate = createPlate("星期几");
        CardService.getInstance().createCards(plate,cards6, colors, random);
        Log.i(TAG, "星期转盘创建完毕");

        //8.日子
        callback.progress(i++,"日子",total);
        String[]cards7 = {
                "大前天",
                "前天",
                "昨天",
                "今天",
                "明天",
                "后天",
                "大后天"
        };
        plate = createPlate("定日子");
        CardService.getInstance().createCards(plate,cards7, colors, random);
        Log.i(TAG, "定日子转盘创建完毕");


    }


    /**
     * The returned object is the one passed to createOrUpdate, which createCards then uses as the
     * owning plate. It is returned even when saving failed.
     */
    public  Plate createPlate(String title) {
        Plate plate = new Plate();
        plate.setCreate(new Date());
        plate.setUpdate(new Date());
        plate.setName(title);
        savePlate(plate);
        return plate;
    }

}
