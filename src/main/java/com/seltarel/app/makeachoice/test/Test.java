/*
 * Activity that draws the characters of a fixed string in a white vertical column on a blue square
 * half the screen wide. It round-trips that bitmap through ImageTool's base64 encoding and shows
 * the decoded copy in an ImageView. testDB saves a Plate and a Card through ORMLite DAOs, prints
 * every row of both tables, and deletes the plate.
 */
package com.seltarel.app.makeachoice.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.j256.ormlite.dao.Dao;
import com.seltarel.app.makeachoice.App;
import com.seltarel.app.makeachoice.db.DBHelper;
import com.seltarel.app.makeachoice.entity.Card;
import com.seltarel.app.makeachoice.entity.Card.Type;
import com.seltarel.app.makeachoice.entity.Plate;
import com.seltarel.app.makeachoice.utils.ImageTool;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Test extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ImageView img = new ImageView(this);
		// For a 1080 px wide screen, size is 540.
		int size = App.app.getResources().getDisplayMetrics().widthPixels / 2;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLUE);
		
		char[] chars = "再来一杯".toCharArray();

		// One cell per character: 540 / 4 = 135, with text size 135 * 0.8 = 108.
		float charSize = (float) size / chars.length;
		
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextSize((float) (charSize * 0.8));
		for (int i = 0; i < chars.length; i++) {
			// x centres a cell: 540 / 2 - 67.5 = 202.5. The baseline steps by the text size: i = 0
			// gives 135 and i = 3 gives 3 * 108 + 135 = 459.
			canvas.drawText(chars[i] + "", size / 2 - charSize / 2, i * charSize * 0.8f + charSize, paint);
		}
		
		// The view shows the decoded copy, not the bitmap drawn above.
		String bms = ImageTool.encodeBase64(bitmap);
		img.setImageBitmap(ImageTool.decodeBase64(bms));
		
		img.setScaleType(ScaleType.CENTER_INSIDE);
		setContentView(img);
	}
	
	/**
	 * Saves the card before the plate, prints both tables and deletes only the plate, so the card
	 * row remains. A SQLException is printed and not rethrown.
	 */
	private void testDB() {
		try {
			Dao<Plate, UUID> plateDao = DBHelper.getInstance().getDao(Plate.class);
			Dao<Card, UUID> cardDao = DBHelper.getInstance().getDao(Card.class);
			
			System.out.println(">1");
			Plate plate 	=	new Plate();
			plate.setCreate(new Date());
			plate.setUpdate(new Date());
			plate.setName("家务");
			
			Card card = new Card();
			card.setColor(Color.BLUE);
			card.setText("蓝色");
			card.setType(Type.Text);
			card.setWeight(1);
			card.setPlateId(plate.getId());
			// create or update
			cardDao.createOrUpdate(card);

			// create or update
			plateDao.createOrUpdate(plate);
			
			System.out.println(">2");
			List<Plate> data = plateDao.queryForAll();
			for (Plate p : data) {
				System.out.println(">plate = " + p);
			}
			
			List<Card> cards = cardDao.queryForAll();
			for (Card c : cards) {
				System.out.println(">card = " + c);
			}
			
			plateDao.delete(plate);
			
		} 
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
