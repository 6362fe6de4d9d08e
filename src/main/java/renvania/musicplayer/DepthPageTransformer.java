/*
 * Shrinks and fades ViewPager pages by their offset from center; pages more than one width away
 * are hidden.
 */
package renvania.musicplayer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {

        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();

        if (position < -1) {
            page.setAlpha(0);
        }
        else if (position <= 1) {
            // Scale falls with distance but never below 0.85, and alpha maps 0.85..1 onto 0.5..1.
            // For example, position 0.1 gives scale 0.9 and alpha 0.5 + (0.05 / 0.15) * 0.5 ≈
            // 0.67.
            float scaleFactor = Math.max(0.85f, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            if (position < 0) {
                page.setTranslationX(horzMargin - vertMargin / 2);
            }
            else {
                page.setTranslationX(-horzMargin + vertMargin / 2);
            }
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            page.setAlpha(0.5f + ((scaleFactor - 0.85f) / (1 - 0.85f)) * (1 - 0.5f));
        }
        else {
            page.setAlpha(0);
        }
    }
}
