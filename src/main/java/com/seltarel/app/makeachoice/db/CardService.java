/*
 * Stores and reads Card rows through an ORMLite DAO taken from the DBHelper singleton. Picture
 * cards keep a screen-width image and a thumbnail as Base64 text columns. Creation and list
 * queries leave those columns out of the cards they return, and getThumb and getImage fetch one
 * column on demand. Text cards store no image; a square bitmap is drawn from their text and color
 * instead. SQL errors are printed and swallowed, so failures show up only as null results or
 * unchanged rows.
 */
package com.seltarel.app.makeachoice.db;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.seltarel.app.makeachoice.App;
import com.seltarel.app.makeachoice.entity.Card;
import com.seltarel.app.makeachoice.entity.Plate;
import com.seltarel.app.makeachoice.utils.ImageTool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class CardService {
	public static final String TAG = CardService.class.getSimpleName();
	private Dao<Card, UUID> cardDao;
	private static CardService inst;

	public static CardService getInstance() {
		if (inst == null)
			inst = new CardService();
		return inst;
	}

	/**
	 * Obtaining the DAO also creates the DBHelper singleton on first use.
	 */
	public CardService() {
		try {
			cardDao = DBHelper.getInstance().getDao(Card.class);
			Log.i(TAG, "Dao实例化..");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs createCard on a new thread and posts the card as msg.obj. With a null handler the
	 * result is dropped.
	 */
	public void createCardAsync(final Plate plate, final String bmpFile, final int thumbWidth, final Handler handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Card card = createCard(plate, bmpFile, thumbWidth);
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.obj = card;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	public void deleteCard(Card card) {
		try {
			cardDao.deleteById(card.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the file twice: once scaled to the screen width for the image, once to thumbWidth
	 * for the thumbnail. Each bitmap is recycled right after encoding, which frees its pixels
	 * before the next decode. Both columns are cleared on the returned card after saving, so it
	 * carries the same fields as cards from getByPlate.
	 */
	public Card createCard(Plate plate, String bmpFile, int thumbWidth) {
		Card card = new Card();
		card.setType(Card.Type.Picture);
		card.setPlateId(plate.getId());

		Bitmap bitmap = ImageTool.readBitmap(bmpFile, App.app.getResources().getDisplayMetrics().widthPixels);
		card.setImage(ImageTool.encodeBase64(bitmap));
		bitmap.recycle();

		bitmap = ImageTool.readBitmap(bmpFile, thumbWidth);
		card.setThumb(ImageTool.encodeBase64(bitmap));
		bitmap.recycle();

		card.setWeight(1);

		save(card);

		card.setThumb(null);
		card.setImage(null);
		return card;
	}

	public Card getById(UUID id) {
		Card card = null;
		try {
			card = cardDao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return card;
	}

	public List<Card> getByPlate(Plate plate) {
		List<Card> list = null;
		try {
			QueryBuilder<Card, UUID> qb = cardDao.queryBuilder();
			// Leaves out the image and thumb columns, so listed cards do not load their Base64
			// data.
			qb.selectColumns("id", "color", "plateId", "text", "type", "weight");
			qb.where().eq("plateId", plate.getId());
			list = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public Bitmap getThumb(Card card) {
		Bitmap bitmap = null;
		if (card.getType() == Card.Type.Text) {
			return createTextBitmap(card);
		}
		try {
			QueryBuilder<Card, UUID> qb = cardDao.queryBuilder();
			qb.selectColumns("thumb");
			qb.where().eq("id", card.getId());
			Card temp = qb.queryForFirst();
			// Only the thumb column was selected, so temp holds nothing else.
			bitmap = ImageTool.decodeBase64(temp.getThumb());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public Bitmap getImage(Card card) {
		Bitmap bitmap = null;
		if (card.getType() == Card.Type.Text) {
			return createTextBitmap(card);
		}
		try {
			QueryBuilder<Card, UUID> qb = cardDao.queryBuilder();
			qb.selectColumns("image");
			qb.where().eq("id", card.getId());
			Card temp = qb.queryForFirst();
			bitmap = ImageTool.decodeBase64(temp.getImage());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public Bitmap createTextBitmap(Card card) {
		// The bitmap is a square half the screen width, for example 540 px on a 1080 px screen.
		int side = App.app.getResources().getDisplayMetrics().widthPixels / 2;
		Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(card.getColor());
		char[] words = card.getText().toCharArray();
		// Characters are stacked one per row, with the text size sized so the rows fit the square.
		// For example, side 540 and 4 characters give h = 121.5. The baselines y*h*1.06 + h are
		// then about 121.5, 250.3, 379.1 and 507.9, all inside 540. The x position centres a glyph
		// about h wide.
		float h = ((float) side / words.length) * 0.9f;
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextSize(h);
		for (int y = 0; y < words.length; y++) {
			canvas.drawText(words[y] + "", (side / 2) - (h / 2), (y * h * 1.06f) + h, paint);
		}
		return bitmap;
	}

	public void saveThumb(Card card, Bitmap bitmap) {
		try {
			UpdateBuilder<Card, UUID> ub = cardDao.updateBuilder();
			ub.updateColumnValue("thumb", ImageTool.encodeBase64(bitmap));
			ub.where().eq("id", card.getId());
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void saveImage(Card card, Bitmap bitmap) {
		try {
			UpdateBuilder<Card, UUID> ub = cardDao.updateBuilder();
			ub.updateColumnValue("image", ImageTool.encodeBase64(bitmap));
			ub.where().eq("id", card.getId());
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * colName must be the database column name. Only the row with this card's id is changed; the
	 * card object itself is not.
	 */
	public void update(Card card, String colName, Object value) {
		try {
			UpdateBuilder<Card, UUID> ub = cardDao.updateBuilder();
			ub.updateColumnValue(colName, value);
			ub.where().eq("id", card.getId());
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each card gets a color picked at random from colors and is saved at once. When random is
	 * null, a fixed-seed Random is used, so the same inputs give the same colors on every run.
	 */
	public List<Card> createCards(Plate plate, String[] names, int[] colors, Random random) {
		if (random == null)
			random = new Random(39771119);
		List<Card> cards = new ArrayList<Card>();
		for (int i = 0; i < names.length; i++) {
			Card card = new Card();
			card.setType(Card.Type.Text);
			card.setText(names[i]);
			card.setPlateId(plate.getId());
			card.setColor(colors[random.nextInt(colors.length)]);
			save(card);
			cards.add(card);
		}
		return cards;
	}

	/**
	 * Inserts the row when its id is not yet stored and updates it otherwise.
	 */
	public void save(Card card) {
		try {
			cardDao.createOrUpdate(card);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
