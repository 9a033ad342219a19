/*
 * Checks that each ApiModelHelper method passes its arguments, unchanged, to the matching method
 * on the view it is given. Framework and library views are Mockito mocks, so `verify` confirms the
 * forwarded call and its exact arguments. For the getters, `doReturn` stubs the mock and
 * `assertSame` confirms the helper hands back that same instance. The last check confirms that
 * `createResourcesLoader` builds a new non-null object on every call rather than reusing one.
 */
package androidx.tracing

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import android.widget.FrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner

/**
 * Runs on Robolectric so that framework types such as `Rect` and `WindowInsets.CONSUMED` can be
 * built and used on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ApiModelHelperTest {

    /**
     * All helpers are checked in one test: each block builds its own mocks, calls one helper, then
     * verifies the single call it forwarded.
     */
    @Test fun eachMethodForwardsItsCallToTheGivenView() {
        val rects = listOf(Rect(0, 0, 4, 4))
        val timeBar = mock(DefaultTimeBar::class.java)
        ApiModelHelper.setTimeBarSystemGestureExclusionRects(timeBar, rects)
        verify(timeBar).setSystemGestureExclusionRects(rects)

        val pager = mock(ViewPager2::class.java)
        val context = mock(Context::class.java)
        val attrs = intArrayOf(1, 2)
        val set = mock(AttributeSet::class.java)
        val typed = mock(TypedArray::class.java)
        ApiModelHelper.saveViewPagerStyleableAttributeData(pager, context, attrs, set, typed, 3, 4)
        verify(pager).saveAttributeDataForStyleable(context, attrs, set, typed, 3, 4)

        val input = mock(TextInputLayout::class.java)
        val id = mock(AutofillId::class.java)
        // The `doReturn(...).when(mock)` form stubs the getter without calling it on the mock
        // during stubbing.
        doReturn(id).`when`(input).autofillId
        assertSame(id, ApiModelHelper.getTextInputAutofillId(input))
        val structure = mock(ViewStructure::class.java)
        ApiModelHelper.provideTextInputAutofillStructure(input, structure, 5)
        verify(input).onProvideAutofillStructure(structure, 5)
        ApiModelHelper.provideTextInputAutofillVirtualStructure(input, structure, 6)
        verify(input).onProvideAutofillVirtualStructure(structure, 6)

        val snackbarLayout = mock(FrameLayout::class.java)
        // `WindowInsets.CONSUMED` is a shared constant, so `assertSame` proves the helper returned
        // the stubbed object and not a copy.
        doReturn(WindowInsets.CONSUMED).`when`(snackbarLayout).rootWindowInsets
        assertSame(WindowInsets.CONSUMED, ApiModelHelper.getSnackbarRootWindowInsets(snackbarLayout))

        val appBar = mock(AppBarLayout::class.java)
        ApiModelHelper.setAppBarKeyboardNavigationCluster(appBar, true)
        verify(appBar).setKeyboardNavigationCluster(true)

        val bottomAppBar = mock(BottomAppBar::class.java)
        ApiModelHelper.setBottomAppBarAmbientShadowColor(bottomAppBar, 7)
        verify(bottomAppBar).setOutlineAmbientShadowColor(7)
        ApiModelHelper.setBottomAppBarSpotShadowColor(bottomAppBar, 8)
        verify(bottomAppBar).setOutlineSpotShadowColor(8)

        val item = mock(NavigationBarItemView::class.java)
        ApiModelHelper.setNavigationBarItemDefaultFocusHighlightEnabled(item, false)
        verify(item).setDefaultFocusHighlightEnabled(false)

        // Two further calls must produce distinct instances, so a cached loader would fail
        // `assertNotSame`.
        assertNotNull(ApiModelHelper.createResourcesLoader())
        assertNotSame(ApiModelHelper.createResourcesLoader(), ApiModelHelper.createResourcesLoader())
    }
}
