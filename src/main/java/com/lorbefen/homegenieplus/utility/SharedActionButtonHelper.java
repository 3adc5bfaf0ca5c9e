/*
 * Wraps one shared FloatingActionButton. It tracks whether the button is showing behind an enabled
 * gate, re-skins it, shows or hides it as an AppBarLayout scrolls, and drives an optional popup
 * menu overlay. On open, the overlay fades in while its enabled items slide in with staggered
 * delays; on close they slide out in reverse before the overlay fades. popupMenuOpen changes only
 * when the overlay fade ends, so closeFabMenu does nothing until an open has fully finished.
 */
package com.lorbefen.homegenieplus.utility;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import com.lorbefen.homegenieplus.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SharedActionButtonHelper {
    private FloatingActionButton floatingActionButton;
    private ViewGroup fabPopupMenuOverlay;
    private ViewGroup fabPopupItemsContainer;
    /**
     * Starts at -1 as a sentinel, so the first offset the app bar reports differs from it and
     * triggers a show or hide.
     */
    private int coordinatorOffset = -1;
    private Context context;
    private boolean popupMenuOpen;
    /**
     * Records what this helper last asked the button to do. changeSkin calls show() directly and
     * does not touch this flag.
     */
    private boolean fabShowing;
    /**
     * While false, showFloatingButton, hideFloatingButton and the app bar listener do nothing.
     */
    private boolean enabled = true;
    private OnMenuItemSelectedListener menuListener;
    /**
     * The button starts hidden, and fabShowing starts false, so nothing appears until
     * showFloatingButton is called.
     */
    public SharedActionButtonHelper(FloatingActionButton fab)
    {
        context = fab.getContext();
        floatingActionButton = fab;
        floatingActionButton.hide();

        initSharedButton();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        floatingActionButton.setOnClickListener(listener);
    }

    public void setOnMenuItemSelected(OnMenuItemSelectedListener listener) {
        menuListener = listener;
    }

    public interface OnMenuItemSelectedListener {
        void onItemSelected(View v, int menuId);
    }

    @SuppressWarnings("deprecation")
    public void changeSkin(@DrawableRes int resIcon, @ColorRes int resColor) {
        floatingActionButton.hide();
        floatingActionButton.setImageResource(resIcon);
        floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(Util.getThemedColor(floatingActionButton.getContext(), resColor)));
        floatingActionButton.show();
    }

    private void initSharedButton() {

    }

    public void disable() {
        // Must run before enabled is cleared, because hideFloatingButton is a no-op once enabled
        // is false.
        hideFloatingButton();
        enabled = false;
    }
    public void enable() {
        // Only reopens the gate. The button stays hidden until showFloatingButton is called.
        enabled = true;
    }

    public boolean isShowing() {
        return fabShowing;
    }
    public SharedActionButtonHelper showFloatingButton() {
        // The fabShowing check avoids calling show() again on a button already shown through this
        // helper.
        if (enabled && fabShowing == false) {
            fabShowing = true;
            floatingActionButton.show();
        }
        return this;
    }
    public SharedActionButtonHelper hideFloatingButton() {
        if (enabled && fabShowing == true) {
            fabShowing = false;
            floatingActionButton.hide();
        }
        return this;
    }

    public boolean isPopupMenuOpen() {
        return this.popupMenuOpen;
    }

    public FloatingActionButton getFloatingButton() {
        return this.floatingActionButton;
    }

    /**
     * Passing null detaches the current menu. A non-null popupMenu must contain a child with id
     * shared_fab_popup_items, since the container is used without a null check.
     */
    public void setUpWithMenu(ViewGroup popupMenu)
    {
        // Hides the previous overlay and removes its listener so it no longer closes the menu.
        if (fabPopupMenuOverlay != null) {
            fabPopupMenuOverlay.setVisibility(View.GONE);
            fabPopupMenuOverlay.setOnClickListener(null);
            fabPopupItemsContainer = null;
        }
        if (popupMenu != null) {
            popupMenu.setVisibility(View.GONE);
            // Taps on the overlay background close the menu through the shared listener.
            popupMenu.setOnClickListener(fabPopupOnClickListener);
            fabPopupItemsContainer = popupMenu.findViewById(R.id.shared_fab_popup_items);
            fabPopupItemsContainer.setOnClickListener(fabPopupOnClickListener);
        }
        fabPopupMenuOverlay = popupMenu;
    }

    public void openFabMenu() {
        if (popupMenuOpen == false && fabPopupMenuOverlay != null) {

            // Kept GONE until the fade actually starts, when onAnimationStart makes it visible.
            fabPopupMenuOverlay.setVisibility(View.GONE);
            for (int i = 0; i < fabPopupItemsContainer.getChildCount(); i++) {

                final View v = fabPopupItemsContainer.getChildAt(i);
                // Disabled items are hidden and skipped, but they still count in the index passed
                // to the listener.
                if (v.isEnabled() == false) {
                    v.setVisibility(View.GONE);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
                    animation.setFillAfter(true);
                    // Staggers the items: item i starts after 50 + 20i ms, so the third item (i =
                    // 2) starts at 90 ms.
                    animation.setStartOffset(50 + (i * 20));
                    v.clearAnimation();
                    v.startAnimation(animation);
                    // The value reported as menuId is the child's position in the container, not a
                    // view id.
                    final int menuItemIndex = i;
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View noV) {
                            closeFabMenu();
                            if (menuListener != null) {
                                menuListener.onItemSelected(v, menuItemIndex);
                            }
                        }
                    });

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationEnd(Animation animation) {
                            // Once an item has slid in, its parent ScrollView is scrolled to the
                            // bottom 50 ms later, keeping the lowest items in view.
                            final ViewGroup scrollView = (ViewGroup) fabPopupItemsContainer.getParent();
                            if (scrollView instanceof ScrollView) {
                                ((ScrollView) scrollView).postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ((ScrollView) scrollView).fullScroll(View.FOCUS_DOWN);
                                    }
                                }, 50L);
                            }
                        }
                        @Override public void onAnimationRepeat(Animation animation) {}
                        @Override public void onAnimationStart(Animation animation) {
                            v.setVisibility(View.VISIBLE);
                        }
                    });
                    animation.start();
                }
            }

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                // The flag is set only when the fade ends, so closeFabMenu ignores calls made
                // while the menu is still opening.
                @Override public void onAnimationEnd(Animation animation) { popupMenuOpen = true; }
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationStart(Animation animation) {
                    fabPopupMenuOverlay.setVisibility(View.VISIBLE);
                }
            });
            fabPopupMenuOverlay.clearAnimation();
            fabPopupMenuOverlay.startAnimation(animation);
        }
    }

    public void closeFabMenu() {
        if (popupMenuOpen && fabPopupMenuOverlay != null) {

            // Iterates in reverse so the last item leaves first. Its offset is (count − 1 − i) ×
            // 20 ms, so with four items child 0 starts at 60 ms.
            for (int i = fabPopupItemsContainer.getChildCount() - 1; i >= 0; i--) {
                final View v = fabPopupItemsContainer.getChildAt(i);
                if (v.isEnabled() == false) {
                    v.setVisibility(View.GONE);
                } else {
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_down);
                    animation.setFillAfter(true);
                    animation.setStartOffset((fabPopupItemsContainer.getChildCount() - 1 - i) * 20);
                    v.clearAnimation();
                    v.startAnimation(animation);
                    // Replaces the selecting listener, so an item tapped during closing reports
                    // nothing to menuListener.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View noV) {
                            closeFabMenu();
                        }
                    });

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationEnd(Animation animation) {
                            // INVISIBLE rather than GONE keeps each item's layout space until the
                            // overlay itself is set to GONE.
                            v.setVisibility(View.INVISIBLE);
                        }
                        @Override public void onAnimationRepeat(Animation animation) {}
                        @Override public void onAnimationStart(Animation animation) {
                            v.setVisibility(View.VISIBLE);
                        }
                    });
                    animation.start();
                }
            }

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            // The overlay waits 200 ms, letting the items slide out before it fades.
            animation.setStartOffset(200);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationEnd(Animation animation) {
                    fabPopupMenuOverlay.clearAnimation();
                    fabPopupMenuOverlay.setVisibility(View.GONE);
                    // Cleared only after the fade, which is why openFabMenu cannot reopen the menu
                    // mid-close.
                    popupMenuOpen = false;
                }
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationStart(Animation animation) {
                }
            });

            fabPopupMenuOverlay.clearAnimation();
            fabPopupMenuOverlay.startAnimation(animation);
        }
    }

    /**
     * Initialised with the instance fields before the constructor body runs, so it is ready by the
     * time setUpWithMenu uses it. It closes the menu only when it is fully open.
     */
    private View.OnClickListener fabPopupOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isPopupMenuOpen()) closeFabMenu();
        }
    };

    /**
     * Each call adds another listener. A falling offset (collapsing bar, e.g. 0 to −50) hides the
     * button, and a rising one (−50 to −20) shows it.
     */
    public void setUpWithAppBar(AppBarLayout appBar)
    {
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (enabled && coordinatorOffset != offset) {
                    if (offset < coordinatorOffset) {
                        hideFloatingButton();
                    } else {
                        showFloatingButton();
                    }
                    coordinatorOffset = offset;
                }
            }
        });
    }
}
