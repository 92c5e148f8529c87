/*
 * Builds one journal page as absolutely placed child views over a pre-rendered background. The
 * constructor converts grid units to pixels and reads the completion indicator. It then paints the
 * page background into an off-screen bitmap that onDraw copies, and adds an ImageView per page
 * element, plus a scrolling TextView for text elements. Subclasses hook in through init, postInit,
 * createView, setListener and isCompletable. When a page calls completed, the indicator element
 * swaps its image and gains a page jump, progress is updated and sounds play. Element bitmaps are
 * cached by file name and freed together by recycleBitmaps.
 */
package com.meldaro.kids.journal.viewer.page;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldaro.kids.journal.config.Config;
import com.meldaro.kids.journal.entity.JournalPage;
import com.meldaro.kids.journal.entity.PageElement;
import com.meldaro.kids.journal.entity.PageTextAndSound;
import com.meldaro.kids.journal.entity.enums.ElementAlign;
import com.meldaro.kids.journal.sound.players.AudioPlayer;
import com.meldaro.kids.journal.utils.FileUtils;
import com.meldaro.kids.journal.utils.IBitmapProvider;
import com.meldaro.kids.journal.utils.ScaleUtils;
import com.meldaro.kids.journal.utils.TextUtils;
import com.meldaro.kids.journal.utils.UIUtils;
import com.meldaro.kids.journal.viewer.BlockableViewPager;
import com.meldaro.kids.journal.viewer.JournalActivity;
import com.meldaro.kids.journal.viewer.page.animation.AnimationsMananager;
import com.meldaro.kids.journal.viewer.page.animation.ClickAnimation;
import com.meldaro.kids.journal.viewer.page.click.ElementClickListener;
import com.meldaro.kids.journal.viewer.page.click.PlaySoundClickListener;
import com.meldaro.library.common.animation.AbstractAnimation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JournalPageView extends CustomAbsoluteLayout implements ICompletable {

    protected Context context;
    protected JournalPage page;
    protected BlockableViewPager pager;
    protected int width, height;
    /**
     * Pixels per grid cell on each axis; an element at x 3 with xPix 40.0 starts at 120 px.
     */
    protected float xPix = -1, yPix = -1;
    public static boolean VIEWS_DEBUG = false;

    private final Paint gridPaint;
    private final Paint framePaint;

    private final int debugColor = Color.argb(100, 75, 154, 233);
    /**
     * Position of the element that acts as the completion indicator, or -1 when the page defines
     * none.
     */
    protected Integer completionElementPosition;

    /**
     * Element bitmaps cached by archive file name; they stay alive until recycleBitmaps.
     */
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Views whose click action swaps in a new image, mapped to their first bitmap so playAgain can
     * put it back.
     */
    private final Map<ImageView, Bitmap> originalImageViews = new HashMap<>();
    private ImageView completionImageView;
    /**
     * Pre-rendered page background, or null if it could not be allocated.
     */
    private Bitmap mBitmap;

    public JournalPageView(Context context, JournalPage page, BlockableViewPager pager, int width, int height) {
        super(context);
        this.pager = pager;
        // A ViewGroup skips onDraw by default; without this call the background bitmap would never
        // show.
        setWillNotDraw(false);
        this.context = context;
        this.page = page;
        this.width = width;
        this.height = height;
        // page layout grid is 25 x 15 cells
        xPix = width * 1.0f / Config.PageSize.WIDTH;
        yPix = height * 1.0f / Config.PageSize.HEIGHT;
        gridPaint = new Paint();
        gridPaint.setARGB(100, 0, 0, 0);
        framePaint = new Paint();
        framePaint.setARGB(50, 75, 154, 233);
        // Order matters: doInit must set completionElementPosition before addElementViews unboxes
        // it. Also, init is called from this superclass constructor, so it runs before any
        // subclass field initializers have assigned their values.
        doInit();
        drawBackground();
        addElementViews(page.getElements());
        postInit();
    }


    private void doInit() {
        completionElementPosition = (Integer) page.getProperty("commonProperties_COMPLETION_INDICATOR");
        // A missing property becomes -1 so the int comparison in addElementViews never unboxes
        // null.
        if (completionElementPosition == null) {
            completionElementPosition = -1;
        }
        init();
    }

    @Override
    public void completed() {
        // Nothing happens to the indicator unless addElementViews found a non-text element whose
        // position equals completionElementPosition.
        if (completionImageView != null) {
            // The element is looked up with one less than the stored position.
            final PageElement completionElement = page.getElementAtPosition(completionElementPosition - 1);
            if (completionElement.clickAction != null) {
                completionImageView.setImageBitmap(getBitmap(completionElement.clickAction.newImage));
                completionImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // goToPage is 1-based: a value of 3 opens pager item 2, and values outside
                        // the adapter's range are ignored.
                        int newPage = completionElement.clickAction.goToPage - 1;
                        if (newPage >= 0 && newPage < (pager.getAdapter().getCount())) {
                            pager.setCurrentItem(newPage, true);
                        }
                    }
                });
                AbstractAnimation animationByType = ClickAnimation.getAnimationByType(completionElement.clickAction.animation, context, completionImageView);
                if (animationByType != null) {
                    animationByType.play();
                }
            }
        }
        // After 200 ms the hosting JournalActivity refreshes progress (the context must be one,
        // given this cast), then AudioPlayer.playNext is handed a callback that calls playCorrect.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ((JournalActivity) context).updateProgress();
                AudioPlayer.getInstance(context).playNext(new Runnable() {
                    @Override
                    public void run() {
                        AudioPlayer.getInstance(context).playCorrect();
                    }
                });
            }
        }, 200);
    }

    /**
     * Override this method to init page view
     */
    protected void init() {

    }

    /**
     * Override this method to do some action after pagview init
     */
    protected void postInit() {

    }

    /**
     * If page view can be marked as successful
     */
    @Override
    public boolean isCompletable() {
        return false;
    }

    private void drawBackground() {
        // When no bitmap can be made, mBitmap stays null and onDraw paints no background.
        Bitmap newBitmap = createNewBitmap();
        if (newBitmap == null) {
            return;
        }
        Canvas canvas = new Canvas();
        canvas.setBitmap(newBitmap);
        // White is drawn first, so COLOR pages without a color and unmatched background types
        // still show white.
        canvas.drawColor(Color.WHITE);
        drawBackground(canvas);
        mBitmap = newBitmap;
    }

    private Bitmap createNewBitmap() {
        return FileUtils.tryCatchOutOfMemory( new IBitmapProvider() {
            @Override
            public Bitmap getBitmap() {
                // RGB_565 uses two bytes per pixel and has no alpha, which is enough for an opaque
                // background.
                return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            }
        });
    }

    protected void addElementViews(List<PageElement> elements) {
        for (PageElement element : elements) {
            // Width and height are rounded here; x and y stay fractional until the params round
            // them.
            int w = Math.round(element.width * xPix);
            int h = Math.round(element.height * yPix);
            float x = element.x * xPix;
            float y = element.y * yPix;
            LayoutParams params = new LayoutParams(Math.round(w), Math.round(h), Math.round(x), Math.round(y));
            ImageView imgView = createView(element);

            Bitmap bitmap = getBitmap(element.image);
            imgView.setImageBitmap(bitmap);

            // A stretched element fills its box ignoring aspect ratio; otherwise only a
            // non-default align changes ImageView's default FIT_CENTER.
            if (Boolean.TRUE.equals(element.stretch) && bitmap != null) {
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else if (element.align != null && element.align != ElementAlign.DEFAULT && bitmap != null) {
                // Compares box and bitmap aspect ratios: a 200x100 box (2.0) holding a 100x100
                // bitmap (1.0) counts as wider, so the image fills the height and horizontal
                // alignment decides its place.
                boolean isWider = w * 1.0f / h > bitmap.getWidth() * 1.0f / bitmap.getHeight();
                imgView.setScaleType(getScaleType(isWider, element));
            }
            if (element.clickAction != null && TextUtils.isNotEmpty(element.clickAction.newImage)) {
                // Only the first bitmap is kept; playAgain restores it after a click has replaced
                // it.
                originalImageViews.put(imgView, bitmap);
            }
            imgView.setLayoutParams(params);
            if (VIEWS_DEBUG) {
                imgView.setBackgroundColor(debugColor);
            }
            if (TextUtils.isNotEmpty(element.textBackgroundColor)) {
                imgView.setBackgroundColor(Color.parseColor("#" + element.textBackgroundColor));
            }
            UIUtils.setImageViewAlpha(element.alpha, imgView);
            // The image view is added before any text, so the text scroll view, added next with
            // the same params, draws on top of it.
            addView(imgView);

            if (!element.getTextAndSounds().isEmpty()) {
                // Only the first text-and-sound entry is shown.
                String text = ((PageTextAndSound) element.getTextAndSounds().get(0)).getText();
                if (!TextUtils.isEmpty(text)) {
                    TextView textView = new TextView(context);
                    textView.setMovementMethod(ScrollingMovementMethod.getInstance());
                    textView.setText(text);
                    int fontSizeInt = (element.fontSize == null) ? Config.FontSize.DEFAULT : element.fontSize;
                    textView.setPadding(0, 0, 10, 0);
                    float fontCoef = context.getResources().getDisplayMetrics().density;
                    float tabletCoef = isTablet(context) ? 1.5f : 1.2f;
                    // The size in pixels is fontSize times 1.5 on tablets (1.2 otherwise) times
                    // screen density; fontSize 20 on a tablet with density 2.0 gives 60 px.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeInt * tabletCoef * fontCoef);
                    textView.setTextColor(TextUtils.isEmpty(element.fontColor) ? Color.BLACK : Color.parseColor("#" + element.fontColor));
                    if (VIEWS_DEBUG) {
                        textView.setBackgroundColor(debugColor);
                    }
                    ScrollView scrollView = new ScrollView(context);
                    scrollView.setScrollbarFadingEnabled(false);
                    scrollView.addView(textView);
                    scrollView.setLayoutParams(params);
                    addView(scrollView);
                    // For text elements, the text view plays the click sound; the image view
                    // underneath gets no element listener.
                    if (element.clickAction != null && TextUtils.isNotEmpty(element.clickAction.sound)) {
                        textView.setOnClickListener(new PlaySoundClickListener(context, element.clickAction.sound));
                    }
                }
            } else if (completionElementPosition.intValue() != element.position) {
                setListener(element, imgView);
            } else {
                completionImageView = imgView;
            }

            if (element.frameAnimation != null) {
                // Frame animations are attached to any element, text or not.
                AnimationsMananager.createAnimation(context, imgView, element.frameAnimation, page.position);
            }
        }
    }

    public boolean isTablet(Context context) {
        // Screen size bucket 4, held in xlarge, and the large bucket both count as tablet, which
        // raises the text scale in addElementViews.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    private ImageView.ScaleType getScaleType(boolean widther, PageElement element) {
        // With a wider box the free space is horizontal, so only left and right aligns matter;
        // otherwise only top and bottom aligns matter. Centered aligns fall through to FIT_CENTER.
        if (widther) {
            if (element.align == ElementAlign.TOP_LEFT || element.align == ElementAlign.LEFT || element.align == ElementAlign.BOTTOM_LEFT) {
                return ImageView.ScaleType.FIT_START;
            } else if (element.align == ElementAlign.TOP_RIGHT || element.align == ElementAlign.RIGHT || element.align == ElementAlign.BOTTOM_RIGHT) {
                return ImageView.ScaleType.FIT_END;
            }
        } else {
            if (element.align == ElementAlign.TOP_LEFT || element.align == ElementAlign.TOP || element.align == ElementAlign.TOP_RIGHT) {
                return ImageView.ScaleType.FIT_START;
            } else if (element.align == ElementAlign.BOTTOM_LEFT || element.align == ElementAlign.BOTTOM || element.align == ElementAlign.BOTTOM_RIGHT) {
                return ImageView.ScaleType.FIT_END;
            }
        }
        return ImageView.ScaleType.FIT_CENTER;
    }

    /**
     * Subclasses can supply their own ImageView type; the caller sets image, size and listener
     * afterwards.
     */
    protected ImageView createView(PageElement element) {
        return new ImageView(context);
    }

    protected void setListener(PageElement element, ImageView imgView) {
        imgView.setOnClickListener(new ElementClickListener(context, element, pager));
    }

    private void drawGrid(Canvas canvas) {
        // Lines start one cell in, so no line lies on the left or top edge.
        for (float x = xPix; x < width; x += xPix) {
            canvas.drawLine(x, 0, x, height, gridPaint);
        }
        for (float y = yPix; y < height; y += yPix) {
            canvas.drawLine(0, y, width, y, gridPaint);
        }
    }

    private void drawBackground(Canvas canvas) {
        switch (page.backgroundType) {
            case COLOR:
                if (!TextUtils.isEmpty(page.color)) {
                    // The color is stored without the leading #, for example FF8800.
                    canvas.drawColor(Color.parseColor("#" + page.color));
                }
                break;
            case IMAGE:
                if (!TextUtils.isEmpty(page.background)) {
                    Bitmap backImage = getBitmap((page.background), false);
                    if (backImage != null) {
                        // Fill mode: ScaleUtils picks a source rectangle so the image covers the
                        // whole page, and only that part is scaled into dst.
                        ScaleUtils.ElementDrawDimensions drawDimensions = ScaleUtils.calculateElementDrawDimensionsFill(backImage.getWidth(), backImage.getHeight(), width, height);
                        Rect src = new Rect(drawDimensions.offsetX, drawDimensions.offsetY, drawDimensions.offsetX + drawDimensions.width, drawDimensions.offsetY + drawDimensions.height);
                        Rect dst = new Rect(0, 0, width, height);
                        canvas.drawBitmap(backImage, src, dst, null);
                    }
                    // Background bitmaps are loaded uncached and recycled at once, since they now
                    // live only in the pre-rendered bitmap.
                    recycle(backImage);
                }
                break;
            case IMAGE_STRETCH:
                if (!TextUtils.isEmpty(page.background)) {
                    Bitmap backImage = getBitmap((page.background), false);
                    if (backImage != null) {
                        canvas.drawBitmap(backImage, null, new Rect(0, 0, width, height), null);
                    }
                    recycle(backImage);
                }
                break;
            case TILE:
                drawTiledBackground(canvas);
                break;
        }
    }

    private void drawTiledBackground(Canvas canvas) {
        if (TextUtils.isEmpty(page.background)) {
            return;
        }
        // Not cached, as the other backgrounds: it is recycled below, and elements may show it.
        Bitmap tile = getBitmap(page.background, false);
        int wid = tile.getWidth();
        int hgt = tile.getHeight();
        // Inclusive bounds draw one extra tile for the remainder: width 1000 with 300 px tiles
        // gives left edges 0, 300, 600 and 900, and the canvas cuts off the last one.
        for (int i = 0; i <= width / wid; i++) {
            for (int j = 0; j <= height / hgt; j++) {
                canvas.drawBitmap(tile, i * wid, j * hgt, null);
            }
        }
        recycle(tile);
    }

    protected void recycle(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    public Bitmap getBitmap(String fileName) {
        // Public loads are cached, so callers must not recycle the result; recycleBitmaps frees
        // it.
        return getBitmap(fileName, true);
    }

    private Bitmap getBitmap(String fileName, boolean cacheable) {
        // Only non-null results of cacheable loads are stored, so a missing file is reread on
        // every request.
        if (bitmaps.containsKey(fileName)) {
            return bitmaps.get(fileName);
        } else {
            Bitmap bitmapFromZip = FileUtils.getBitmapFromZip(fileName, JournalActivity.projectId);
            if (bitmapFromZip != null && cacheable) {
                bitmaps.put(fileName, bitmapFromZip);
            }
            return bitmapFromZip;
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            // Children are drawn after onDraw, so they sit over this background.
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    @Override
    public void playAgain() {
        // Restores each swapped image and stops running animations; click listeners and the
        // indicator are left as they are.
        for (Map.Entry<ImageView, Bitmap> imageViewBitmapEntry : originalImageViews.entrySet()) {
            ImageView imageView = imageViewBitmapEntry.getKey();
            imageView.clearAnimation();
            imageView.setImageBitmap(imageViewBitmapEntry.getValue());
        }
    }

    public void recycleBitmaps() {
        // Views still point at these bitmaps afterwards, so call this only once the page is no
        // longer shown. Clearing originalImageViews keeps playAgain from putting back recycled
        // bitmaps.
        originalImageViews.clear();
        recycle(mBitmap);
        for (Bitmap bitmap : bitmaps.values()) {
            recycle(bitmap);
        }
        bitmaps.clear();
    }
}
