/*
 * Measures and lays out the app's custom views inside a plain activity built by Robolectric. The
 * aspect-ratio image view gets a 200 by 100 drawable, a 2:1 ratio, so each expected size follows
 * from the width it is given and from any ancestor cap. A three-row RecyclerView, laid out 100 by
 * 500, supplies real children for the detaching list and the divider decoration to be checked
 * against. The sliding panel's hide listener is called directly rather than through a running
 * animation.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every view made here names android's content id as its ratio parent, so a cap applies only
     * under an ancestor with that id.
     */
    private AspectRatioImageView imageView(String fit, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFit, fit)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.ratioParent, "@android:id/content")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        // 200 by 100 makes the height half the width: 300 wide gives 150.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // The width is exact and the height only an upper limit, so the view is free to choose a
        // height from the width.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewFollowsTheDrawable() {
        AspectRatioImageView width = imageView("width", "1");
        measure(width, 300, 1000);
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView both = imageView("width|height", "1");
        measure(both, 300, 300);
        // With both fits, 300 by 300 still ends at 300 by 150, because 150 is within the height
        // limit.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // an unspecified height, as in a vertical scroll, leaves the width to decide
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, both.getMeasuredHeight());

        // half of a 400 px wide ancestor caps the space the height is derived from
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // widthRatio 0.5 of a 400 px ancestor caps the width at 200, even against an exact 300
        // spec, and the 2:1 ratio then gives 100.
        AspectRatioImageView capped = imageView("width", "0.5");
        ancestor.addView(capped);
        measure(capped, 300, 1000);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // no ancestor carries the id: the walk ends at the window's root and nothing is capped
        FrameLayout root = new FrameLayout(activity);
        // Attaching to the window gives the walk a real root to stop at.
        activity.getWindowManager().addView(root, new WindowManager.LayoutParams());
        AspectRatioImageView uncapped = imageView("width", "0.5");
        root.addView(uncapped);
        measure(uncapped, 300, 1000);
        // No cap applies, so the exact 300 width gives 150.
        assertEquals(150, uncapped.getMeasuredHeight());
    }

    @Test
    public void slidingPanelHidesAfterItsFade() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "500").build());
        // The listener is called with a null animation, so it must not depend on its argument.
        panel.hideListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());

    }

    /** Rows whose holder accepts a divider. */
    static class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        /**
         * accept() returning true makes every row eligible for a divider.
         */
        static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
            Holder(View view) {
                super(view);
            }

            @Override
            public boolean accept() {
                return true;
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            View row = new View(parent.getContext());
            // Fixed 100 by 10 rows, so all three fit inside the 500 px list.
            row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
            return new Holder(row);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    /**
     * Measuring and laying out the list creates its three children, which the divider test passes
     * to getItemOffsets.
     */
    private RecyclerView list(RecyclerView list) {
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Adapter());
        activity.setContentView(list);
        list.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 500);
        return list;
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        RecyclerView list = list(new DetachingRecyclerView(activity));
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void dividerDecorationSpacesTheAcceptedRows() {
        RecyclerView list = list(new RecyclerView(activity));
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayout.VERTICAL);
        // Both the padding and the divider height come from the resources and theme, so the
        // expectations hold whatever their values are.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        android.content.res.TypedArray a = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();

        Rect first = new Rect();
        decoration.getItemOffsets(first, list.getChildAt(0), list, null);
        // The first row gets no offset at all.
        assertEquals(new Rect(0, 0, 0, 0), first);
        Rect second = new Rect();
        decoration.getItemOffsets(second, list.getChildAt(1), list, null);
        // A middle row gets the divider with padding on both sides of it above.
        assertEquals(new Rect(0, divider + 2 * padding, 0, 0), second);
        Rect last = new Rect();
        decoration.getItemOffsets(last, list.getChildAt(2), list, null);
        // The last row gets the divider and one padding above, and one padding below.
        assertEquals(new Rect(0, divider + padding, 0, padding), last);
    }

    @Test(expected = IllegalArgumentException.class)
    public void dividerDecorationRefusesAnUnknownOrientation() {
        // 5 is neither HORIZONTAL nor VERTICAL.
        new SelectiveDividerItemDecoration(activity, null, 5);
    }
}
