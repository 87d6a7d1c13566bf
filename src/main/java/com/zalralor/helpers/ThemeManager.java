/*
 * Builds the drawables and ColorStateLists that give list rows, navigation tabs, buttons, bubbles,
 * dividers and the media player their themed look. Colors come from a ConfigurationManager held in
 * a static field, and resources come from the application context held in another. Most builders
 * return a fresh object on each call. State-dependent looks are assembled as StateListDrawable or
 * ColorStateList entries, where the first matching entry wins, so entry order decides what is
 * shown. Lightness shifts go through getHsvChange, which keeps a color's alpha, and alpha-mask
 * recoloring tints bitmap resources with a theme color.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.WindowManager;

import com.zalralor.NinjaTune.R;
import com.zalralor.framework.AbstractHome;
import com.zalralor.models.DataRow;

public class ThemeManager {

    /**
     * Boolean arguments for the list and navigation builders; STATE_ENABLED is an alias of
     * STATE_PRESSED, so both are true and STATE_DISABLED equals STATE_NORMAL.
     */
    public static final boolean LIST_WITH_STROKE = true;
    public static final boolean LIST_NO_STROKE = !LIST_WITH_STROKE;
    public static final int LIST_BG_ALPHA = 170;
    public static final int LIST_ODD = 1;
    public static final int LIST_EVEN = LIST_ODD - 1;
    public static final int FULL_TRANSPARENT_ALPHA = 0;
    /**
     * 255 is a fully opaque alpha; the alpha-taking builders treat any value below it as a request
     * to apply transparency.
     */
    public static final int NO_ALPHA = 255;
    public static final boolean STATE_PRESSED = true;
    public static final boolean STATE_NORMAL = !STATE_PRESSED;
    public static final boolean STATE_ENABLED = STATE_PRESSED;
    public static final boolean STATE_DISABLED = !STATE_ENABLED;

    public static final int TAB_ACTIVE = 0;
    public static final int TAB_INACTIVE = TAB_ACTIVE + 1;

    public static final int BUBBLE_TYPE_ADD_COMMENT = 0;
    public static final int BUBBLE_TYPE_NUMBER_OF_COMMENTS = BUBBLE_TYPE_ADD_COMMENT + 1;

    public static final int NO_GRADIENT = -1;
    public static final String TAG = ThemeManager.class.getName();

    /**
     * Read once, when the class is initialized, and never refreshed, so
     * AbstractHome.APPLICATION_CONTEXT must already be set before ThemeManager is first touched;
     * every resource lookup below goes through this reference.
     */
    private static Context context = AbstractHome.APPLICATION_CONTEXT;
    /**
     * Source of every theme color used here; it is obtained once from the context above at class
     * initialization.
     */
    private static ConfigurationManager confMan = ConfigurationManager.getConfig(context);


    /**
     * An 85 by 85 transparent placeholder (color 0 has zero alpha) with corners of radius 7 and a
     * dashed white 3-pixel border made of 7-pixel dashes and 4-pixel gaps.
     */
    public static GradientDrawable  getDefaultImage(){
        GradientDrawable defaultThumb = new GradientDrawable();
        defaultThumb.setColor(0);
        defaultThumb.setShape(GradientDrawable.RECTANGLE);
        defaultThumb.setSize(85, 85);
        defaultThumb.setCornerRadius(7f);
        defaultThumb.setStroke(3, Color.WHITE, 7.0f, 4.0f);

        return defaultThumb;
    }


    /**
     * Shows the plain white arrow when pressed or active and the shadowed arrow when selected or
     * in any other state; if a view is both pressed and selected, pressed is checked first and
     * wins.
     */
    public static StateListDrawable getArrowRight(){
        StateListDrawable states = new StateListDrawable();
        int pressed = android.R.attr.state_pressed;
        int active = android.R.attr.state_active;
        int selected = android.R.attr.state_selected;
        // A state spec holding only 0 matches any state set, so it acts as the default entry and
        // must be added last or it would hide every entry after it.
        int passive = 0;

        Drawable arrowRight = context.getResources().getDrawable(R.drawable.arrow_right_white2x);
        Drawable arrowRightShadow = context.getResources().getDrawable(R.drawable.arrow_right_shadowed2x);

        states.addState(new int[] { pressed }, arrowRight);
        states.addState(new int[] { selected }, arrowRightShadow);
        states.addState(new int[] { active }, arrowRight);
        states.addState(new int[] { passive }, arrowRightShadow);

        return states;
    }

    /**
     * The resource must be a bitmap, because the cast to BitmapDrawable throws ClassCastException
     * otherwise; alpha 140 lets the content behind it show through.
     */
    public static Drawable getTransparentTitleBackground(){
        BitmapDrawable titleBg = (BitmapDrawable)context.getResources().getDrawable(R.drawable.transparent_title_bg);
        titleBg.setAlpha(140);
        return titleBg;
    }

    /**
     * Layers the navigation tab color at alpha 165 beneath the header bitmap at alpha 150;
     * LayerDrawable draws the array in order, so the color is the bottom layer.
     */
    public static Drawable getSectionHeaderBackground(){
        BitmapDrawable bitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.section_header_bg);
        bitmapDrawable.setAlpha(150);
        ColorDrawable colorDrawable = new ColorDrawable(confMan.getNavigationTabColor());
        colorDrawable.setAlpha(165);
        return new LayerDrawable(new Drawable[]{colorDrawable, bitmapDrawable});
    }

    /**
     * The nullable parameters switch optional features on: no corner radius leaves square corners,
     * no border color leaves no stroke, and no gradient change gives a flat fill because both
     * stops are the same color.
     */
    public static GradientDrawable getRoundedBackgroundWithColorAndBorder(int fillColor, Integer borderColor, Float cornerRadius, Float gradientHsvChange) {
        int endColor;
        // With a change given, the fill runs top to bottom from fillColor to fillColor with its
        // lightness shifted by that amount through GraphicsHelper.changeLightness.
        if (gradientHsvChange != null) {
            endColor = GraphicsHelper.changeLightness(fillColor, gradientHsvChange);
        } else {
            endColor = fillColor;
        }
        GradientDrawable mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{fillColor, endColor});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        if (cornerRadius != null) {
            mDrawable.setCornerRadius(cornerRadius);
        }
        if (borderColor != null) {
            mDrawable.setStroke(1, borderColor.intValue());
        }
        return mDrawable;
    }

    /**
     * A top-to-bottom two-color rectangle with rounded corners and a stroke; alpha is applied to
     * the whole drawable, so it fades the fill and the stroke together.
     */
    public static GradientDrawable getDrawableWithRoundCorners( int startColor, int endColor, float radius, int strokeColor, int strokeSize, int alpha){
        GradientDrawable mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{startColor,
                endColor});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        // The gradient radius only matters for a radial gradient; here the gradient type is left
        // at its linear default.
        mDrawable.setGradientRadius((float)(Math.sqrt(2.0) * 60));
        mDrawable.setCornerRadius(radius);
        mDrawable.setStroke(strokeSize, strokeColor);
        mDrawable.setAlpha(alpha);
        return mDrawable;
    }

    /**
     * Sets the alpha of both gradient colors to 'transparancy'
     * @param startColor gradient start color
     * @param endColor gradient end color
     * @param radius of the edge corners
     * @param strokeColor stroke color
     * @param strokeSize stroke thickness
     * @param transparancy alpha int
     * @return GradientDrawable
     */
    public static GradientDrawable getTransparentDrawableWithRoundCorners( int startColor, int endColor, float radius, int strokeColor, int strokeSize, int transparancy){
        // Unlike getDrawableWithRoundCorners, the alpha replaces the alpha of the two gradient
        // colors only, so the stroke keeps strokeColor's own alpha and stays as opaque as it was
        // given.
        int lstartColor = GraphicsHelper.changeAlpha(startColor,  transparancy);
        int lendColor = GraphicsHelper.changeAlpha(endColor,  transparancy);
        GradientDrawable mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{lstartColor,
                lendColor});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        mDrawable.setGradientRadius((float)(Math.sqrt(2.0) * 60));
        mDrawable.setCornerRadius(radius);
        mDrawable.setStroke(strokeSize, strokeColor);
        return mDrawable;
    }

    /**
     * A faint rounded plate, tinted with the list body text color at alpha 40 and corner radius
     * 15, sits underneath the mediabox resource, which is drawn on top.
     */
    public static LayerDrawable getMediaBoxBackground(){
        GradientDrawable mediaBoxBase = new GradientDrawable();
        mediaBoxBase.setColor(confMan.getListColorTextBody());
        mediaBoxBase.setShape(GradientDrawable.RECTANGLE);
        mediaBoxBase.setCornerRadius(15f);
        mediaBoxBase.setAlpha(40);

        Drawable mediaBoxPatchDrawable =  context.getResources().getDrawable(R.drawable.mediabox);

        Drawable drawables[] = {
                mediaBoxBase,
                mediaBoxPatchDrawable
        };

        return new LayerDrawable(drawables);
    }

    /**
     * Wraps the overlay in a one-layer LayerDrawable; the tint is supplied separately by
     * getCalendarBoxBackgroundColor.
     */
    public static LayerDrawable getCalendarBoxBackground(){
        Drawable calendarBoxPatchOverlay =  context.getResources().getDrawable(R.drawable.calendar_box_overlay2x);

        Drawable drawables[] = {
                calendarBoxPatchOverlay
        };

        return new LayerDrawable(drawables);
    }

    public static GradientDrawable getCalendarBoxBackgroundColor(){
        GradientDrawable calendarBoxBase = new GradientDrawable();
        calendarBoxBase.setColor(confMan.getListColorTextBody());
        calendarBoxBase.setShape(GradientDrawable.RECTANGLE);
        // The radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // this rounds only the two bottom corners by 15.
        calendarBoxBase.setCornerRadii(new float[]{0f,0f,0f,0f,15f,15f,15f,15f});
        calendarBoxBase.setAlpha(40);

        return calendarBoxBase;
    }

    /**
     * When top is true, only the top corners are rounded; otherwise only the bottom ones are.
     * Stacking a top box above a bottom box forms one rounded box.
     */
    public static GradientDrawable getTwoToneBoxBackgroundColor(boolean top){
        GradientDrawable boxBase = new GradientDrawable();
        boxBase.setColor(confMan.getListColorTextBody());
        boxBase.setShape(GradientDrawable.RECTANGLE);
        if(top) {
            boxBase.setCornerRadii(new float[]{15f, 15f, 15f, 15f, 0f, 0f, 0f, 0f});
        }else{
            boxBase.setCornerRadii(new float[]{0f, 0f, 0f, 0f, 15f, 15f, 15f, 15f});
        }
        boxBase.setAlpha(40);

        return boxBase;
    }

    /**
     * The bubble shape is recolored twice, with the button color for the normal look and the list
     * info color for the pressed and selected look. The same gloss bitmap lies on top in both.
     */
    public static StateListDrawable getCommentBubbleDrawable(){


        BitmapDrawable gloss = (BitmapDrawable)context.getResources().getDrawable(R.drawable.comment_bubble_overlay2x);

        //recolor image per provided color
        Bitmap bubbleColorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.comment_bubble_color2x);
        // extractAlpha keeps only the alpha mask, and an alpha-only bitmap is drawn with its
        // paint's color, so the color set on the paint below becomes the bubble's fill.
        bubbleColorBitmap = bubbleColorBitmap.extractAlpha();

        BitmapDrawable bubbleColor = new BitmapDrawable(bubbleColorBitmap);
        bubbleColor.getPaint().setColor(confMan.getButtonColor());

        Drawable drawablesNorm[] = {
                bubbleColor,
                gloss,
        };

        LayerDrawable bgNormal = new LayerDrawable(drawablesNorm);

        // The bitmap is decoded again so the pressed look gets its own BitmapDrawable and Paint;
        // reusing the first one would recolor the normal look too.
        bubbleColorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.comment_bubble_color2x);
        bubbleColorBitmap = bubbleColorBitmap.extractAlpha();

        bubbleColor = new BitmapDrawable(bubbleColorBitmap);
        bubbleColor.getPaint().setColor(confMan.getListColorTextInfo());

        Drawable drawablesPressed[] = {
                bubbleColor,
                gloss,
        };

        LayerDrawable bgPressed = new LayerDrawable(drawablesPressed);

        StateListDrawable states = new StateListDrawable();
        int pressed = android.R.attr.state_pressed;
        int active = android.R.attr.state_active;
        int selected = android.R.attr.state_selected;
        int passive = 0;

        // Pressed and selected map to the pressed look, and active and the catch-all 0 entry map
        // to the normal look; the catch-all is added last so it does not shadow the others.
        states.addState(new int[] { pressed }, bgPressed);
        states.addState(new int[] { active }, bgNormal);
        states.addState(new int[] { selected }, bgPressed);
        states.addState(new int[] { passive }, bgNormal);

        return states;
    }

    /**
     * Tints a bitmap resource with the list info color when useAltColor is true and with the list
     * title color otherwise.
     */
    public static BitmapDrawable getColoredBitmap(int id, boolean useAltColor){

        //recolor image per provided color
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        // id must name a bitmap that BitmapFactory can decode, since decodeResource returns null
        // for anything else and extractAlpha would then fail.
        bitmap = bitmap.extractAlpha();

        BitmapDrawable iconColor = new BitmapDrawable(bitmap);

        int alphaColor;
        if (useAltColor){
            alphaColor = confMan.getListColorTextInfo();
        }else{
            alphaColor = confMan.getListColorTextTitle();
        }
        iconColor.getPaint().setColor(alphaColor);

        return iconColor;
    }

    /**
     * Same alpha-mask tint as above, but with a caller-chosen color; for example, Color.RED makes
     * every visible pixel of the icon red at the icon's own opacity.
     */
    public static BitmapDrawable getColoredBitmap(int id, int color){

        //recolor image per provided color
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), id);
        bmp = bmp.extractAlpha();

        BitmapDrawable bd = new BitmapDrawable(bmp);

        bd.getPaint().setColor(color);

        return bd;
    }

    public static GradientDrawable getListBackground(int position, boolean withStroke){
        int color = confMan.getListColorEven();

        // Even positions take the "odd" color and all other positions the "even" one: position 0
        // gets getListColorOdd and position 1 gets getListColorEven. A negative odd position such
        // as -1 leaves a remainder of -1, so it also takes the "even" color.
        if (position % 2 == 0) {
            color = confMan.getListColorOdd();
        }

        GradientDrawable mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{color,
                color});
        mDrawable.setShape(GradientDrawable.RECTANGLE);

        if (withStroke) {
            // The 1-pixel stroke is the odd row color with 3.0 added to its HSV brightness, with
            // alpha kept.
            mDrawable.setStroke(1, getHsvChange(confMan.getListColorOdd(), 3.0f));
        }

        return mDrawable;
    }

    /**
     * The pressed entry must come first, because the empty spec that follows matches every state;
     * pressed text turns white, and other text uses the configured title color.
     */
    public static ColorStateList getListTextColorTitle(){
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{}
            },new int[] { Color.WHITE, confMan.getListColorTextTitle()});
    }

    public static ColorStateList getListTextColorBody(){
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        },new int[] { Color.WHITE, confMan.getListColorTextBody()});
    }

    public static ColorStateList getListTextColorInfo(){
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        },new int[] { Color.WHITE, confMan.getListColorTextInfo()});
    }

    /**
     * returns drawable used as background for the list items.
     * @param position current index
     * @param alpha of the drawables
     * @param selectionHighlight use highlight color as pressed and selected state color
     * @return state list of list item backgrounds
     */
    public static StateListDrawable getListColorStates(int position, int alpha, boolean selectionHighlight){

        // Builds the row background from getListBackgroundSelected, so alpha is applied only to
        // row colors that are fully opaque in the configuration.
        StateListDrawable states = new StateListDrawable();
        int pressed = android.R.attr.state_pressed;
        int active = android.R.attr.state_active;
        int selected = android.R.attr.state_selected;
        int passive = 0;

        // With highlight on, pressed and selected share the single highlight ColorDrawable created
        // just above, and active rows show the opposite parity's color.
        if (selectionHighlight) {
            ColorDrawable highlight = getHighlightDrawable();
            states.addState(new int[]{pressed}, highlight);
            // position + 1 flips the parity, so an active row shows the other row color: for
            // position 2, the passive look is the "even" color and the active look is the "odd"
            // one.
            states.addState(new int[]{active}, getListBackgroundSelected(position + 1, alpha));
            states.addState(new int[]{selected}, highlight);
            states.addState(new int[]{passive}, getListBackgroundSelected(position, alpha));
        }else{
            states.addState(new int[]{active}, getListBackgroundSelected(position + 1, alpha));
            states.addState(new int[]{passive}, getListBackgroundSelected(position, alpha));
        }

        return states;
    }

    /**
     * Same state layout as the alpha variant, but the row colors keep whatever alpha the
     * configuration gives them.
     */
    public static StateListDrawable getListColorStates(int position, boolean selectionHighlight){

        StateListDrawable states = new StateListDrawable();
        int pressed = android.R.attr.state_pressed;
        int active = android.R.attr.state_active;
        int selected = android.R.attr.state_selected;
        int passive = 0;

        if (selectionHighlight) {
            ColorDrawable highlight = getHighlightDrawable();
            states.addState(new int[]{pressed}, highlight);
            states.addState(new int[]{active}, getListBackgroundSelected(position + 1));
            states.addState(new int[]{selected}, highlight);
            states.addState(new int[]{passive}, getListBackgroundSelected(position));
        }else{
            states.addState(new int[]{active}, getListBackgroundSelected(position + 1));
            states.addState(new int[]{passive}, getListBackgroundSelected(position));
        }

        return states;
    }

    public static ColorStateList getListGroupTextColor(){
        int colors[] = {confMan.getListGroupTextColor(),
                confMan.getListGroupColor()};
        // Both specs are empty and an empty spec matches every state, so the first color, the
        // group text color, is always the one used.
        int states[][] = {{}, {}};

        return new ColorStateList(states, colors);
    }

    /**
     * A 2-pixel-high divider made of three layers: the odd row color at the base, a black layer at
     * alpha 75, and a white layer at alpha 75 on top.
     */
    public static LayerDrawable getDivider(){
        GradientDrawable baseDrawable = new GradientDrawable();
        baseDrawable.setColor(confMan.getListColorOdd());
        baseDrawable.setShape(GradientDrawable.RECTANGLE);
        baseDrawable.setSize(100, 2);

        GradientDrawable darkDrawable = new GradientDrawable();
        darkDrawable.setColor(0xff000000);
        darkDrawable.setShape(GradientDrawable.RECTANGLE);
        darkDrawable.setSize(100, 1);
        darkDrawable.setAlpha(75);

        GradientDrawable lightDrawable = new GradientDrawable();
        lightDrawable.setColor(0xffffffff);
        lightDrawable.setShape(GradientDrawable.RECTANGLE);
        lightDrawable.setSize(100, 1);
        lightDrawable.setAlpha(75);

        Drawable drawables[] = {
                baseDrawable,
                darkDrawable,
                lightDrawable
        };

        LayerDrawable listSeparator = new LayerDrawable(drawables);
        // Insets layer 2, the white one, by 1 pixel from the top. At the 2-pixel intrinsic height,
        // the black layer shows in the top row and the white layer covers the bottom row.
        listSeparator.setLayerInset(2, 0, 1, 0, 0);

        return listSeparator;
    }

    public static ColorDrawable getWindowBackground(){
        int bgColor = confMan.getWindowBackground();
        return new ColorDrawable(bgColor);
    }

    public static ColorDrawable getHighlightDrawable(){
        int bgColor = confMan.getHighlightColor();
        return new ColorDrawable(bgColor);
    }

    public static GradientDrawable getNavigationBarTilePlain(){

        // A flat tile whose color is the navigation tab color with 0.3 taken off its HSV
        // brightness, with alpha kept.
        int stopColor = getHsvChange(confMan.getNavigationTabColor(), -0.3f);
        GradientDrawable mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{stopColor, stopColor});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        mDrawable.setStroke(1, -0xeeeeef);

        return mDrawable;
    }

    public static GradientDrawable getNavigationBackground(boolean pressed){
        int navColor = confMan.getNavigationTabColor();
        // All four shades derive from the tab color: with a brightness of 0.8, pressed is 0.6,
        // normal and light are both 0.7, and light-normal is 0.9. Not-pressed runs 0.6 to 0.7 from
        // bottom to top, and pressed runs 0.7 to 0.9.
        int navColorPressed = getHsvChange(navColor, -0.2f);
        int navColorNormal = getHsvChange(navColorPressed, 0.1f);
        int lightColor = getHsvChange(navColorPressed, 0.1f);
        int lightColorNormal = getHsvChange(lightColor, 0.2f);

        GradientDrawable mDrawable;

        if(!pressed) {
            mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{navColorPressed, navColorNormal});
        }else{
            mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{lightColor, lightColorNormal});
        }
        mDrawable.setGradientRadius(0.8f);
        mDrawable.setCornerRadius(2f);
        mDrawable.setStroke(1, -0xddddde);

        return mDrawable;
    }

    public static GradientDrawable getNavigationBackground(boolean pressed, int transparency){
        int navColor = confMan.getNavigationTabColor();

        //apply global transparency if below 255
        if (transparency < NO_ALPHA) {
            navColor = GraphicsHelper.changeAlpha(navColor, transparency);
        }

        int navColorPressed = getHsvChange(navColor, -0.2f);
        int navColorNormal = getHsvChange(navColorPressed, 0.1f);
        int lightColor = getHsvChange(navColorPressed, 0.1f);
        int lightColorNormal = getHsvChange(lightColor, 0.2f);

        GradientDrawable mDrawable;

        if(!pressed) {
            mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{navColorPressed, navColorNormal});
        }else{
            mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{lightColor, lightColorNormal});
        }
        mDrawable.setGradientRadius(0.8f);
        mDrawable.setCornerRadius(2f);
        mDrawable.setStroke(1, -14540254);

        return mDrawable;
    }

    /**
     * Both entries use the same tab text color, so navigation text does not change with state.
     */
    public static ColorStateList getNavigationTextColor(){

        int[] colors = {confMan.getNavigationTabTextColor(),
                confMan.getNavigationTabTextColor()};
        int[][] states = {{}, {}};

        return new ColorStateList(states, colors);
    }

    /**
     * A flat fill in the active tab color when pressed and the inactive tab color otherwise.
     * invertCorners rounds only the top two corners by 7, and otherwise the corners stay square.
     */
    public static GradientDrawable getTabBackground(boolean pressed, boolean invertCorners)
    {
        GradientDrawable mDrawable;
        if(pressed){
            int color = confMan.getTabBackground();
            mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{color,
                    color});
        }else{
            int color = confMan.getTabBackgroundIntactive();
            mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{color,
                    color});
        }

        mDrawable.setShape(GradientDrawable.RECTANGLE);

        if (invertCorners){
            mDrawable.setCornerRadii(new float[]{7f,7f,7f,7f,0,0,0,0});
        }

        return mDrawable;
    }

    /**
     * The fill is always the window background; only the pressed look adds corners of radius 5 and
     * a 2-pixel stroke in the list separator color.
     */
    public static GradientDrawable getGalleryTabBackground(boolean pressed)
    {
        int hilite = confMan.getListSeparatorColor();
        int bgColor = confMan.getWindowBackground();

        GradientDrawable mDrawable = new GradientDrawable();
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        mDrawable.setColor(bgColor);

        if (pressed){
            mDrawable.setCornerRadius(5f);
            mDrawable.setStroke(2, hilite);
        }

        return mDrawable;
    }

    /**
     * The parity rule is the reverse of getListBackground: odd positions take the "odd" color and
     * even ones the "even" color, so position 3 gets getListColorOdd and position 0 gets
     * getListColorEven.
     */
    public static GradientDrawable getListBackgroundSelected(int position){
        GradientDrawable mDrawable;
        int grayColor = confMan.getListColorOdd();
        int lightGrayColor = confMan.getListColorEven();
        int color = lightGrayColor;

        if (position % 2 != 0) {
            color = grayColor;
        }

        mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{color,
                color});
        mDrawable.setShape(GradientDrawable.RECTANGLE);

        return mDrawable;
    }

    public static GradientDrawable getListBackgroundSelected(int position, int alpha){
        GradientDrawable mDrawable;
        int lightGrayColor = confMan.getListColorEven();
        int grayColor = confMan.getListColorOdd();

        int lightGrayAlpha = GraphicsHelper.getAlpha(lightGrayColor);
        int grayAlpha = GraphicsHelper.getAlpha(grayColor);

        int color = lightGrayColor;

        if (position % 2 != 0) {
            // The requested alpha replaces the color's alpha only when it is below 255 and the
            // configured color is fully opaque. For example, alpha 170 on an opaque odd color
            // gives it alpha 170, while a configured color that already has alpha 200 keeps 200.
            if (alpha < NO_ALPHA && grayAlpha == NO_ALPHA) {
                grayColor = GraphicsHelper.changeAlpha(grayColor, alpha);
            }
            color = grayColor;
        }else{
            if (alpha < NO_ALPHA && lightGrayAlpha == NO_ALPHA) {
                lightGrayColor = GraphicsHelper.changeAlpha(lightGrayColor, alpha);
            }
            color = lightGrayColor;
        }

        mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{color,
                color});

        mDrawable.setShape(GradientDrawable.RECTANGLE);

        return mDrawable;
    }

    /**
     * Returns null when the context is missing, so callers must check the result; otherwise the
     * handle bitmap is drawn at alpha 170.
     */
    public static BitmapDrawable getMediaPlayerHandleBackground(){

        BitmapDrawable mpHandle = null;
        if(context != null) {
            mpHandle = (BitmapDrawable) context.getResources().getDrawable(R.drawable.mp_playnub2x);
            mpHandle.setAlpha(170);
        }
        return mpHandle;
    }

    public static ShapeDrawable getProMediaPlayerButtonBackground(){
        // The launcher data's "footer_rgba" value must be a decimal integer string, because
        // Integer.parseInt throws NumberFormatException otherwise; that integer is used directly
        // as an ARGB color.
        DataRow data = confMan.getLauncherData();


        Path p = new Path();

        p.moveTo(0, 0);

        // The second moveTo replaces the first, so the outline starts at (35, 0) and traces an
        // arrow-tipped tab through (48, 21), (35, 42) and (0, 42) before closing at the origin.
        p.moveTo(35, 0);
        p.lineTo(48, 21);
        p.lineTo(35, 42);
        p.lineTo(0, 42);
        p.lineTo(0, 0);

        p.close();

        // The path is laid out in a 50 by 42 space, and PathShape scales it to whatever bounds the
        // drawable receives.
        ShapeDrawable s = new ShapeDrawable(new PathShape(p, 50, 42));

        int bgColor = getHsvChange(Integer.parseInt(data.getValue("footer_rgba")), 0.3f);

        // A vertical gradient from the brightened footer color down to a shade 0.3 darker,
        // spanning 50 units of the 42-unit shape and mirroring beyond that; the shader supplies
        // the fill colors, not the paint color.
        LinearGradient grad = new LinearGradient(25, 0, 25, 50, new int[] {bgColor,
                getHsvChange(bgColor, -0.3f)}, null, TileMode.MIRROR);

        s.getPaint().setColor(bgColor);
        s.getPaint().setShader(grad);

        return s;
    }

    public static ShapeDrawable getProMediaPlayerTexturedBackground(){

        // textured media player bg
        WindowManager winMan = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
        // The shape is sized to the full width of the default display in pixels, so its 35-unit
        // height is the only fixed dimension.
        int screenWidth = winMan.getDefaultDisplay().getWidth();

        DataRow data = confMan.getLauncherData();

        int bgColor = getHsvChange(Integer.parseInt(data.getValue("footer_rgba")), -0.1f);

        // The tile is a 4 by 4 bitmap of the footer color made 0.1 darker; repeating it in both
        // directions covers the bar with a dot texture.
        Bitmap tile = makeBitmap(bgColor);
        Shader texture = new BitmapShader(tile, TileMode.REPEAT, TileMode.REPEAT);

        Path p = new Path();

        p.moveTo(0, 0);
        p.moveTo(screenWidth, 0);
        p.lineTo(screenWidth, 35);
        p.lineTo(0, 35);
        p.lineTo(0, 0);

        p.close();

        ShapeDrawable s = new ShapeDrawable(new PathShape(p, screenWidth, 35));

        s.getPaint().setColor(bgColor);
        s.getPaint().setShader(texture);

        return s;
    }

    public static ShapeDrawable getProMediaPlayerButtonBackgroundPlain(){
        // The same footer color and gradient as getProMediaPlayerButtonBackground, on a plain 45
        // by 35 rectangle; because the gradient spans 50 units, only its upper 35 units show.
        DataRow data = confMan.getLauncherData();
        //player play button
        Path p = new Path();

        p.moveTo(0, 0);
        p.lineTo(45, 0);
        p.lineTo(45, 35);
        p.lineTo(0, 35);
        p.lineTo(0, 0);

        p.close();

        ShapeDrawable s = new ShapeDrawable(new PathShape(p, 45, 35));

        int bgColor = getHsvChange(Integer.parseInt(data.getValue("footer_rgba")), 0.3f);

        LinearGradient grad = new LinearGradient(25, 0, 25, 50, new int[] {bgColor,
                getHsvChange(bgColor, -0.3f)}, null, TileMode.MIRROR);

        s.getPaint().setColor(bgColor);
        s.getPaint().setShader(grad);

        return s;
    }

    /**
     * These three getters pass player colors straight through from the configuration.
     */
    public static int getPlayerMainLabelColor(){
        return confMan.getPlayerMainLabelColor();
    }

    public static int getPlayerTimeLabelColor(){
        return confMan.getPlayerTimeLabelColor();
    }

    public static int getPlayerProgressColor(){
        return confMan.getPlayerProgressColor();
    }

    /**
     * Pressed, active and selected all show the pressed navigation look, and each state gets its
     * own drawable instance built with the same alpha.
     */
    public static StateListDrawable getNavigationColorStates(int alpha){

        StateListDrawable states = new StateListDrawable();
        int pressed = android.R.attr.state_pressed;
        int active = android.R.attr.state_active;
        int selected = android.R.attr.state_selected;
        int passive = 0;
        states.addState(new int[] { pressed }, getNavigationBackground(STATE_PRESSED, alpha));
        states.addState(new int[] { active }, getNavigationBackground(STATE_PRESSED, alpha));
        states.addState(new int[] { selected }, getNavigationBackground(STATE_PRESSED, alpha));

        // The catch-all entry comes last so it only applies when none of the three states above is
        // set.
        states.addState(new int[] { passive }, getNavigationBackground(STATE_NORMAL, alpha));

        return states;
    }

    /**
     * A rounded panel (radius 10) in the window background color.
     */
    public static GradientDrawable getProgressViewBackground(){
        GradientDrawable progressViewBackground = new GradientDrawable();
        progressViewBackground.setColor(confMan.getWindowBackground());
        progressViewBackground.setShape(GradientDrawable.RECTANGLE);
        progressViewBackground.setCornerRadius(10f);
        return progressViewBackground;
    }

    /**
     * Both stops are fully transparent, so the drawable takes up space but paints nothing.
     */
    public static GradientDrawable getTransparentDrawable(){

        int startColor = 0x00000000;
        GradientDrawable mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{startColor,
                startColor});
        mDrawable.setShape(GradientDrawable.RECTANGLE);

        return mDrawable;
    }

    /**
     * Alpha 190 is applied to the whole drawable on top of whatever alpha the color already
     * carries.
     */
    public static GradientDrawable getSemiTransparentDrawable(final int color) {
        GradientDrawable mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{color,
                color});
        mDrawable.setAlpha(190);
        mDrawable.setShape(GradientDrawable.RECTANGLE);

        return mDrawable;
    }

    /**
     * Shifts only the HSV brightness: for an RGB of 128,128,128 (brightness about 0.5) with alpha
     * 0x80, a change of -0.2 gives brightness about 0.3, roughly 77,77,77, and still alpha 0x80.
     */
    public static int getHsvChange(final int startColor, final float change) {
        int R = Color.red(startColor);
        int G = Color.green(startColor);
        int B = Color.blue(startColor);
        final int A = Color.alpha(startColor); //preserve alpha
        float[] hsv = new float[3];
        Color.RGBToHSV(R, G, B, hsv);
        hsv[2] += change;
        // HSVToColor returns an opaque color, which is why the original alpha is put back in the
        // next step.
        final int preAlpha = Color.HSVToColor(hsv);

        return GraphicsHelper.changeAlpha(preAlpha, A);
    }

    /**
     * Fills the tile with the color and lightens two diagonal pixels, (0,0) and (2,2), by 0.05 in
     * brightness; tiled, these pixels form a regular dot grid.
     */
    private static Bitmap makeBitmap(final int color) {
        final int color2 = getHsvChange(color, 0.05f);
        // RGB_565 stores no alpha, so any transparency in the color is dropped from the tile.
        final Bitmap bm = Bitmap.createBitmap(4, 4, Config.RGB_565);
        final Canvas c = new Canvas(bm);
        c.drawColor(color);
        final Paint p = new Paint();
        p.setColor(color2);
        c.drawPoint(0, 0, p);
        c.drawPoint(2, 2, p);

        return bm;
    }

    /**
     * Returns null when the configuration or the context is missing; otherwise it layers the
     * tab_background_active resource over a flat navigation tab color.
     */
    public static LayerDrawable getTabLayoutBackground(final boolean isActive){

        LayerDrawable tabLayered = null;
        Drawable drawables[];
        ColorDrawable tabColor;
        if(confMan != null && context != null) {

            tabColor = new ColorDrawable(confMan.getNavigationTabColor());

            Drawable tabGloss;
            if (isActive) {
                tabGloss = context.getResources().getDrawable(R.drawable.tab_background_active);
            } else {
                tabGloss = context.getResources().getDrawable(R.drawable.tab_background_active);
            }

            drawables = new Drawable[]{
                    tabColor,
                    tabGloss
            };

            tabLayered = new LayerDrawable(drawables);
        }
        return tabLayered;
    }

    public static LayerDrawable getGlossyTabBackground(final boolean isActive){
        LayerDrawable tabLayered = null;
        GradientDrawable tabColor;
        Drawable tabGloss;
        // Inactive tabs get null, meaning no background; only the active tab gets a color plate
        // with its top corners rounded by 10, under the tab_overlay resource.
        if (!isActive){
            return tabLayered;
        }else{
            int color = confMan.getNavigationTabColor();

            tabColor = new GradientDrawable();
            tabColor.setColor(color);
            tabColor.setShape(GradientDrawable.RECTANGLE);
            tabColor.setCornerRadii(new float[]{10f,10f,10f,10f,0f,0f,0f,0f});

            tabGloss = context.getResources().getDrawable(R.drawable.tab_overlay);
        }

        Drawable tabDrawables[] = new Drawable[]{
                tabColor,
                tabGloss
        };

        tabLayered = new LayerDrawable(tabDrawables);

        return tabLayered;
    }

    /**
     * A 2 by 10 base in the odd row color at alpha 170, covered by a black strip and a white
     * strip, each at paint alpha 80.
     */
    public static LayerDrawable getVerticalDivider(){
        GradientDrawable baseDrawable = new GradientDrawable();
        baseDrawable.setColor(confMan.getListColorOdd());
        baseDrawable.setShape(GradientDrawable.RECTANGLE);
        baseDrawable.setSize(2, 10);
        baseDrawable.setAlpha(170);

        Path lightShadow = new Path();
        RectF lightR = new RectF(0, 0, 2, 10);
        lightShadow.addRect(lightR, Path.Direction.CW);
        // The black rectangle fills its whole 2 by 10 space, so once scaled it covers the full
        // width of the bounds.
        ShapeDrawable lightShape = new ShapeDrawable(new PathShape(lightShadow, 2, 10));
        lightShape.getPaint().setColor(0xff000000);
        lightShape.getPaint().setAlpha(80);

        Path darkShadow = new Path();
        RectF  shadowR = new RectF(2, 0, 4, 10);
        darkShadow.addRect(shadowR, Path.Direction.CW);
        // The white rectangle occupies x from 2 to 4 in a 4 by 10 space, so once scaled it covers
        // only the right half of the bounds.
        ShapeDrawable darkShape = new ShapeDrawable(new PathShape(darkShadow, 4, 10));
        darkShape.getPaint().setColor(0xffffffff);
        darkShape.getPaint().setAlpha(80);

        Drawable drawables[] = new Drawable[]{
                baseDrawable,
                lightShape,
                darkShape
        };

        return new LayerDrawable(drawables);
    }

    /**
     * The utility bar base color lies under the action bar gloss resource, drawn at alpha 180.
     */
    public static LayerDrawable getUtilityBarBackground(){

        int baseColor = confMan.getUtilityBarBaseColor();
        GradientDrawable bgColor = new GradientDrawable();
        bgColor.setColor(baseColor);
        bgColor.setShape(GradientDrawable.RECTANGLE);

        Drawable bgGloss = context.getResources().getDrawable(R.drawable.action_bar_gloss);
        bgGloss.setAlpha(180);


        Drawable[] drawables = new Drawable[]{
                bgColor,
                bgGloss
        };

        return new LayerDrawable(drawables);
    }

    /**
     * Colors and shapes for speech-bubble list items. The text colors are fixed except the info
     * color, which is a lightened dark gray, and the pressed look uses the list info color.
     */
    public static class ListBubble{

        private static ColorStateList listBubbleTextColorTitle;
        private static ColorStateList listBubbleTextColorInfo;
        private static ColorStateList listBubbleTextColorBody;
        public static final int ARROW_WIDTH = 15;
        public static final int ARROW_HEIGHT = 30;

        public static ColorStateList textColorTitle(){
            // Built on the first call and stored in the static field; every later call returns
            // that same instance.
            if (listBubbleTextColorTitle == null) {
                listBubbleTextColorTitle = new ColorStateList(new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                }, new int[]{Color.WHITE, Color.DKGRAY});
            }
            return listBubbleTextColorTitle;
        }

        public static ColorStateList textColorInfo(){
            if (listBubbleTextColorInfo == null) {
                listBubbleTextColorInfo = new ColorStateList(new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                }, new int[]{Color.WHITE, GraphicsHelper.changeLightness(Color.DKGRAY, 0.3f)});
            }
            return listBubbleTextColorInfo;
        }

        public static ColorStateList textColorBody(){
            if (listBubbleTextColorBody == null) {
                listBubbleTextColorBody = new ColorStateList(new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                }, new int[]{Color.WHITE, Color.BLACK});
            }

            return listBubbleTextColorBody;
        }

        /**
         * A white bubble with corners of radius 12 and a zero-width stroke for the normal state,
         * and a bubble in the list info color for pressed and selected.
         */
        public static StateListDrawable backgroundColorStates(){

            StateListDrawable states = new StateListDrawable();
            int pressed = android.R.attr.state_pressed;
            int active = android.R.attr.state_active;
            int selected = android.R.attr.state_selected;
            int passive = 0;

            GradientDrawable regularBubble = ThemeManager.getDrawableWithRoundCorners(Color.WHITE, Color.WHITE,
                    12f, Color.TRANSPARENT, 0, 255);
            int infoColor = confMan.getListColorTextInfo();
            GradientDrawable selectedBubble = ThemeManager.getDrawableWithRoundCorners(infoColor, infoColor,
                    12f, infoColor, 0, 255);

            states.addState(new int[]{pressed}, selectedBubble);
            states.addState(new int[]{active}, regularBubble);
            states.addState(new int[]{selected}, selectedBubble);
            states.addState(new int[]{passive}, regularBubble);

            return states;
        }

        /**
         * A 15 by 30 triangle whose tip sits at half height (30 / 2 = 15); it points right from
         * (0,0) through (15,15) to (0,30), or left from (15,0) through (15,30) to (0,15).
         */
        public static StateListDrawable arrowColorStates(boolean pointingRight){

            Path arrowPath = new Path();

            if(pointingRight) {
                arrowPath.moveTo(0, 0);
                arrowPath.lineTo(ARROW_WIDTH, ARROW_HEIGHT / 2);
                arrowPath.lineTo(0, ARROW_HEIGHT);
                arrowPath.lineTo(0, 0);
                arrowPath.close();
            }else{
                arrowPath.moveTo(ARROW_WIDTH, 0);
                arrowPath.lineTo(ARROW_WIDTH, ARROW_HEIGHT);
                arrowPath.lineTo(0, ARROW_HEIGHT / 2);
                arrowPath.lineTo(ARROW_WIDTH, 0);
                arrowPath.close();
            }
            ShapeDrawable regular = new ShapeDrawable(new PathShape(arrowPath, ARROW_WIDTH, ARROW_HEIGHT));
            regular.getPaint().setColor(Color.WHITE);

            // Both shapes wrap the same Path instance but carry their own Paint, white for the
            // normal look and the list info color for the selected look.
            ShapeDrawable selectedShape = new ShapeDrawable(new PathShape(arrowPath, ARROW_WIDTH, ARROW_HEIGHT));
            selectedShape.getPaint().setColor(confMan.getListColorTextInfo());

            StateListDrawable states = new StateListDrawable();
            int pressed = android.R.attr.state_pressed;
            int active = android.R.attr.state_active;
            int selected = android.R.attr.state_selected;
            int passive = 0;

            states.addState(new int[]{pressed}, selectedShape);
            states.addState(new int[]{active}, regular);
            states.addState(new int[]{selected}, selectedShape);
            states.addState(new int[]{passive}, regular);

            return states;
        }
    }

    public static class Button{
        /**
         * The matte overlay drawable is shared by the normal and pressed layers; the color plate
         * underneath is the button color with radius 8, or the list info color with radius 7 when
         * pressed.
         */
        public static StateListDrawable background(){

            Drawable buttonOverlayFinish = context.getResources().getDrawable(R.drawable.button_overlay_matte);

            GradientDrawable buttonBGNormal = new GradientDrawable();
            buttonBGNormal.setColor(confMan.getButtonColor());
            buttonBGNormal.setShape(GradientDrawable.RECTANGLE);
            buttonBGNormal.setCornerRadius(8f);

            Drawable buttonDrawablesNormal[] = {
                    buttonBGNormal,
                    buttonOverlayFinish
            };

            LayerDrawable bgNormal = new LayerDrawable(buttonDrawablesNormal);
            // Insets only layer 0, the color plate, by 2 on the left and right and 3 at the
            // bottom, so the overlay reaches past the plate on those sides.
            bgNormal.setLayerInset(0, 2, 0, 2, 3);

            GradientDrawable buttonBGPressed = new GradientDrawable();
            buttonBGPressed.setShape(GradientDrawable.RECTANGLE);
            buttonBGPressed.setColor(confMan.getListColorTextInfo());
            buttonBGPressed.setCornerRadius(7f);

            Drawable buttonDrawablesPressed[] = {
                    buttonBGPressed,
                    buttonOverlayFinish
            };

            LayerDrawable bgPressed = new LayerDrawable(buttonDrawablesPressed);
            bgPressed.setLayerInset(0, 2, 0, 2, 3);

            StateListDrawable states = new StateListDrawable();
            int pressed = android.R.attr.state_pressed;
            int active = android.R.attr.state_active;
            int selected = android.R.attr.state_selected;
            int passive = 0;

            // Pressed and selected show the pressed look, and active and the catch-all show the
            // normal one; the catch-all is added last so it cannot hide the others.
            states.addState(new int[] { pressed }, bgPressed);
            states.addState(new int[] { active }, bgNormal);
            states.addState(new int[] { selected }, bgPressed);
            states.addState(new int[] { passive }, bgNormal);

            return states;
        }

        /**
         * Both entries use the configured button text color, so the text color stays the same when
         * pressed.
         */
        public static ColorStateList textColor(){
            return new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{}
            },new int[] { confMan.getButtonTextColor(), confMan.getButtonTextColor()});
        }
    }
}
