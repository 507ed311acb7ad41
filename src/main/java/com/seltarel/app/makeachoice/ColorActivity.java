/*
 * Shows colour swatches laid out in six row groups, coloured from the card_colors array. A tap
 * returns that colour to the caller as the int extra COLOR with RESULT_OK and finishes the screen.
 */
package com.seltarel.app.makeachoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * 选择文字卡片的背景色, 返回 card_colors 中的一个
 */
public class ColorActivity extends Activity {
    static final String COLOR = "color";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color);
        int[] colors = getResources().getIntArray(R.array.card_colors);
        int[] rows = { R.id.ani1, R.id.ani2, R.id.ani3, R.id.ani4, R.id.ani5, R.id.ani6 };
        // k runs on across all rows, so swatches take colours in layout order. card_colors needs
        // at least as many entries as there are swatches, or colors[k++] goes out of bounds.
        int k = 0;
        for (int row : rows) {
            ViewGroup group = findViewById(row);
            for (int i = 0; i < group.getChildCount(); i++) {
                // Copied into a final local so that each listener keeps its own colour.
                final int color = colors[k++];
                View swatch = group.getChildAt(i);
                swatch.setBackgroundColor(color);
                swatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_OK, new Intent().putExtra(COLOR, color));
                        finish();
                    }
                });
            }
        }
    }
}
