/*
 * Shows the bitmap in the static MakeAChoiceActivity.result, which must be set before this screen
 * starts; a tap on the image closes it.
 */
package com.seltarel.app.makeachoice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * 显示转盘选中的卡片, 点一下返回
 */
public class ImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ImageView image = findViewById(R.id.image);
        image.setImageBitmap(MakeAChoiceActivity.result);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
