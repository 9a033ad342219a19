/*
 * Static one-call wrappers that each invoke a single framework API on the media3, ViewPager2 or
 * Material widget passed first, plus a ResourcesLoader factory and an empty method. Arguments pass
 * through unchanged and getters return the framework result directly. No state is shared, so calls
 * may come in any order; no method checks the device API level itself.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.loader.ResourcesLoader;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;
import android.widget.FrameLayout;

import androidx.media3.ui.DefaultTimeBar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

/**
 * Final and stateless, holding only static methods.
 */
public final class ApiModelHelper {

    /**
     * setSystemGestureExclusionRects requires API 29; the rects are in the time bar's own
     * coordinates.
     */
    public static void setTimeBarSystemGestureExclusionRects(DefaultTimeBar timeBar, List<Rect> rects) {
        timeBar.setSystemGestureExclusionRects(rects);
    }

    /**
     * Requires API 29; typedArray is only passed through, not recycled here, so recycling stays
     * with the caller.
     */
    public static void saveViewPagerStyleableAttributeData(
            ViewPager2 viewPager2, Context context, int[] attrs, AttributeSet attributeSet,
            TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray,
                defStyleAttr, defStyleRes);
    }

    /**
     * Requires API 26 and returns the id of the layout view itself, not of its inner EditText.
     */
    public static AutofillId getTextInputAutofillId(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * Requires API 26; flags reach the framework autofill callback as given.
     */
    public static void provideTextInputAutofillStructure(
            TextInputLayout textInputLayout, ViewStructure structure, int flags) {
        textInputLayout.onProvideAutofillStructure(structure, flags);
    }

    /**
     * Like the method above but for the virtual-structure callback, also API 26.
     */
    public static void provideTextInputAutofillVirtualStructure(
            TextInputLayout textInputLayout, ViewStructure structure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(structure, flags);
    }

    /**
     * getRootWindowInsets requires API 23 and returns null while the view is detached. Takes the
     * snackbar's layout as FrameLayout, its nearest public supertype (SnackbarBaseLayout is protected).
     */
    public static WindowInsets getSnackbarRootWindowInsets(FrameLayout snackbarBaseLayout) {
        return snackbarBaseLayout.getRootWindowInsets();
    }

    /**
     * Requires API 26.
     */
    public static void setAppBarKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean value) {
        appBarLayout.setKeyboardNavigationCluster(value);
    }

    /**
     * Outline shadow colors require API 28; value is an ARGB color int.
     */
    public static void setBottomAppBarAmbientShadowColor(BottomAppBar bottomAppBar, int value) {
        bottomAppBar.setOutlineAmbientShadowColor(value);
    }

    public static void setBottomAppBarSpotShadowColor(BottomAppBar bottomAppBar, int value) {
        bottomAppBar.setOutlineSpotShadowColor(value);
    }

    /**
     * Requires API 26.
     */
    public static void setNavigationBarItemDefaultFocusHighlightEnabled(
            NavigationBarItemView navigationBarItemView, boolean value) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(value);
    }

    /**
     * ResourcesLoader requires API 30; each call returns a new, empty loader.
     */
    public static ResourcesLoader createResourcesLoader() {
        return new ResourcesLoader();
    }

    // Intentionally empty.
    public static void noOp() { }
}
